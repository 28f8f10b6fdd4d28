/*
 * Looks up LuckPerms data by player or group name, for prefixes, suffixes and primary groups. A
 * player name becomes a UUID through the proxy when the player is online, otherwise through
 * LuckPerms. The user is then loaded so its cached meta can be read. Lookups wait on LuckPerms
 * futures, so callers block until storage answers. When no UUID is found, the player methods fall
 * back to the "default" group.
 */
package me.zalvitor.dependencies;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import me.zalvitor.Main;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class LuckPermsAPI {

    private static Main pl = Main.getInstance();
    /**
     * Taken from the plugin when the class is first used; the two meta lookups below read it again
     * if it is still null.
     */
    private static LuckPerms lp_api = pl.getLuckPermsApi().get();

    private static void setLp_api() {
        lp_api = pl.getLuckPermsApi().get();
    }

    /**
     * Returns the user's cached meta, or null when no UUID is known for the name. Interruption or
     * failure of a LuckPerms future is rethrown as a RuntimeException.
     */
    public static CachedMetaData getUserMetaData(String player_name) {
        if(lp_api == null) {
            setLp_api();
        }
        // CachedMetaData is LuckPerms api prefix and suffix grabber.
        try {
            ProxyServer proxy = ProxyServer.getInstance();
            ProxiedPlayer online_player = proxy.getPlayer(player_name);
            UUID player_uuid;
            if(online_player != null && online_player.isConnected()) {
                player_uuid = online_player.getUniqueId();
            } else {
                // The player is not online on this proxy, so the lookup future is waited on and an
                // offline name costs a round trip to storage.
                player_uuid = lp_api.getUserManager().lookupUniqueId(player_name).get();
            }
            if(player_uuid == null) {
                return null;
            }
            // Makes sure to load user's info from database first.
            CachedDataManager player_metadata = lp_api.getUserManager().loadUser(player_uuid).get().getCachedData();
            return player_metadata.getMetaData();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public static CachedMetaData getGroupMetaData(String group_name) {
        if(lp_api == null) {
            setLp_api();
        }
        // CachedMetaData is LuckPerms api prefix and suffix grabber.
        CachedMetaData group_metadata = lp_api.getGroupManager().getGroup(group_name).getCachedData().getMetaData();
        return group_metadata;
    }

    /**
     * Falls back to "default" only when no user is found, e.g. for a name LuckPerms has never
     * seen.
     */
    public static String getPlayerPrimaryGroupName(String player_name) {
        CachedMetaData lp_data = getUserMetaData(player_name);
        if(lp_data != null) {
            return lp_data.getPrimaryGroup();
        } else {
            return "default";
        }
    }

    /**
     * An unknown player gets the "default" group's prefix; getPlayerSuffix does the same for
     * suffixes.
     */
    public static String getPlayerPrefix(String player_name) {
        CachedMetaData lp_data = getUserMetaData(player_name);
        String prefix = "";
        if(lp_data != null) {
            prefix = lp_data.getPrefix();
        } else {
            CachedMetaData default_group = getGroupMetaData("default");
            prefix = default_group.getPrefix();
        }
        return prefix;
    }

    public static String getPlayerSuffix(String player_name) {
        CachedMetaData lp_data = getUserMetaData(player_name);
        String suffix = "";
        if(lp_data != null) {
            suffix = lp_data.getSuffix();
        } else {
            CachedMetaData default_group = getGroupMetaData("default");
            suffix = default_group.getSuffix();
        }
        return suffix;
    }

    /**
     * Checks only groups LuckPerms has already loaded, since getGroup does not fetch from storage.
     */
    public static Boolean groupExists(String group_name) {
        Group group = lp_api.getGroupManager().getGroup(group_name);
        if(group != null) {
            return true;
        } else {
            return false;
        }
    }

    public static Set<Group> getGroups() {
        Set<Group> groups = lp_api.getGroupManager().getLoadedGroups();
        return groups;
    }
}
