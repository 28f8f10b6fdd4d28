/*
 * Decides whether a player may join a server, using per-server name lists and, when LuckPerms is
 * present, the player's primary group. Three maps keyed by server name hold player names, group
 * names and on/off status. ConfigurationManager.loadWhitelistFromConfig replaces the maps through
 * the setters, then loadServers gives each proxy server an entry in all three. Mutators change the
 * map first, then call the matching ConfigurationManager method, which edits the YAML and saves
 * the file at once.
 */
package me.zalvitor.managers;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.zalvitor.Main;
import me.zalvitor.dependencies.LuckPermsAPI;

public class WLManager {

    // Whitelist manager: keeps the whitelist data in memory and mirrors every change into the configuration.

    private static WLManager wlm;

    /**
     * Server name to whitelisted player names, compared case-sensitively through List.contains.
     */
    private HashMap<String, List<String>> wl_players = new HashMap<>();

    private HashMap<String, List<String>> wl_groups = new HashMap<>();
    /**
     * Server name to whether its whitelist is on; a server missing here counts as off.
     */
    private HashMap<String, Boolean> wl_servers = new HashMap<>();
    private Main pl = Main.getInstance();

    private String TYPE_ADD = "add";
    private String TYPE_REMOVE = "remove";
    private String TYPE_TOGGLE = "toggle";
    private String TYPE_CLEAR = "clear";

    public static WLManager getWlm() {
        if(wlm == null) {
            wlm = new WLManager();
        }
        return wlm;
    }

    /**
     * True when the name is in the server's player list, or the player's primary group is in its
     * group list; false for a null argument. A server with no entry is checked against a fixed
     * one-element list instead of null. E.g. with LuckPerms present and "default" listed for
     * survival, a player LuckPerms has never seen passes, because getPlayerPrimaryGroupName
     * returns "default".
     */
    public boolean isOnWhitelist(String server_name, String player_name) {
        //Verifies if player is on server whitelist, return boolean.
        if(player_name != null && server_name != null) {
            List<String> players = wl_players.get(server_name) != null ? wl_players.get(server_name) : Lists.newArrayList("");
            Boolean isOnGroup = false;
            if(pl.isLuckPermsPresent) {
                isOnGroup = isPlayerGroupOnWhitelist(player_name, server_name);
            }
            if (players.contains(player_name) || isPlayerGroupOnWhitelist(player_name, server_name) || isOnGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false at once without LuckPerms; otherwise only the primary group is compared, so
     * other groups the player has do not count.
     */
    public boolean isPlayerGroupOnWhitelist(String player_name, String server_name) {
        if(!pl.isLuckPermsPresent) {
            return false;
        }
        String player_group = LuckPermsAPI.getPlayerPrimaryGroupName(player_name);
        List<String> groups = wl_groups.get(server_name) != null ? wl_groups.get(server_name) : Lists.newArrayList("");
        if (groups.contains(player_group)) {
            return true;
        }
        return false;
    }

    /**
     * Checks a group name directly, with no LuckPerms lookup, so it works without LuckPerms.
     */
    public boolean isGroupOnWhitelist(String group_name, String server_name) {
        List<String> groups = wl_groups.get(server_name) != null ? wl_groups.get(server_name) : Lists.newArrayList("");
        if (groups.contains(group_name)) {
            return true;
        }
        return false;
    }

    /**
     * Takes the server first, unlike the group methods. Duplicates are kept: adding a name twice
     * stores it twice, in memory and in the YAML. One remove then leaves one copy, since
     * List.remove drops only the first match.
     */
    public void addPlayerToWhitelist(String server_name, String player_name) {
        // Adds player to whitelist
        if(player_name != null && server_name != null) {
            if(wl_players.containsKey(server_name)) {
                List<String> players = wl_players.get(server_name);
                players.add(player_name);
                ConfigurationManager.addPlayerToConfig(server_name, player_name);
            } else {
                List<String> players = new ArrayList<>();
                players.add(player_name);
                wl_players.put(server_name, players);
                ConfigurationManager.addPlayerToConfig(server_name, player_name);
            }
        }
    }

    public void removePlayerFromWhitelist(String server_name, String player_name) {
        //Removes player from whitelist, if player is on list.
        if(player_name != null && server_name != null) {
            // Expects the server to have an entry already; loadServers creates one for each proxy
            // server at load.
            List<String> players = wl_players.get(server_name);
            players.remove(player_name);
            ConfigurationManager.removePlayerFromConfig(server_name, player_name);
        }
    }

    /**
     * The group name comes first here. A server's list is created with its first group, matching
     * the key that ConfigurationManager.addGroupToConfig creates.
     */
    public void addGroupToWhitelist(String group_name, String server_name) {
        // Adds group to whitelist
        if(group_name != null && server_name != null) {
            if(wl_groups.containsKey(server_name)) {
                List<String> groups = wl_groups.get(server_name);
                groups.add(group_name);
                ConfigurationManager.addGroupToConfig(server_name, group_name);
            } else {
                List<String> groups = new ArrayList<>();
                groups.add(group_name);
                wl_groups.put(server_name, groups);
                ConfigurationManager.addGroupToConfig(server_name, group_name);
            }
        }
    }

    public void removeGroupFromWhitelist(String group_name, String server_name) {
        //Removes group from whitelist, if group is on list.
        if(group_name != null && server_name != null) {
            List<String> groups = wl_groups.get(server_name);
            groups.remove(group_name);
            ConfigurationManager.removeGroupFromConfig(server_name, group_name);
        }
    }

    /**
     * Empties the list in place, so the server keeps its entry and serverExistsOnPlayersWhitelist
     * stays true.
     */
    public void clear_players_whitelist(String server_name) {
        //Removes all the players on whitelist.
        if(server_name != null) {
            List<String> playersToRemove = wl_players.get(server_name);
            playersToRemove.clear();
            ConfigurationManager.clearServerPlayersFromConfig(server_name);
        }
    }

    public void clear_groups_whitelist(String server_name) {
        //Removes all the groups on whitelist.
        if(server_name != null) {
            List<String> groupsToRemove = wl_groups.get(server_name);
            groupsToRemove.clear();
            ConfigurationManager.clearServerGroupsFromConfig(server_name);
        }
    }

    /**
     * Sets the given status rather than flipping it; a null status leaves both the map and the
     * YAML unchanged.
     */
    public void toggleServerWhitelistStatus(String server_name, Boolean status) {
        if(server_name != null && status != null) {
            if (wl_servers.containsKey(server_name)) {
                wl_servers.remove(server_name);
            }
            wl_servers.put(server_name, status);
            ConfigurationManager.toggleServerWhitelistStatusOnConfig(server_name, status);
        }
    }

    /**
     * Null and unknown servers count as off.
     */
    public boolean isWhitelistActive(String server) {
        if(server != null & wl_servers.containsKey(server)) {
            return wl_servers.get(server);
        } else {
            return false;
        }
    }

    /**
     * Used by loadServers, with the two checks below, to find proxy servers that still need an
     * entry.
     */
    public Boolean serverExistsOnStatusWhitelist(String servername) {
        if(wl_servers.containsKey(servername)) {
            return true;
        }
        return false;
    }

    public Boolean serverExistsOnGroupWhitelist(String servername) {
        if(wl_groups.containsKey(servername)) {
            return true;
        }
        return false;
    }

    public Boolean serverExistsOnPlayersWhitelist(String server_name) {
        if(wl_players.containsKey(server_name)) {
            return true;
        }
        return false;
    }

    //Getters and setters for the data loaded from the yaml configuration.

    public void setPlayersWhitelist(HashMap<String, List<String>> player_whitelist) {
        // Keeps the given map itself as the live store for player lists.
        wl_players = player_whitelist;
    }

    /**
     * Returns the live map, so changes made through it skip the YAML write that the mutators do.
     */
    public HashMap<String, List<String>> getPlayersWhitelist() {
        return wl_players;
    }

    public void setServersStatus(HashMap<String, Boolean> servers_status) {
        wl_servers = servers_status;
    }

    public HashMap<String, Boolean> getServersStatus() {
        return wl_servers;
    }

    public void setGroupsWhitelist(HashMap<String, List<String>> groups_whitelist) {
        wl_groups = groups_whitelist;
    }

    public HashMap<String, List<String>> getGroupsWhitelist() {
        return wl_groups;
    }
}
