/*
 * Shared string keys for the whitelist config sections, plus the name used for the global scope.
 */
package me.zalvitor.utils;

public class StaticNames {
    public static String WHITELIST_PLAYERS_CONFIG_NAME = "whitelist_players";
    public static String WHITELIST_GROUPS_CONFIG_NAME = "whitelist_groups";
    public static String WHITELIST_SERVERS_STATUS_CONFIG_NAME = "whitelist_status";
    public static String GLOBAL_NAME = "global";
}
