package me.zalvitor.managers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.zalvitor.Main;
import me.zalvitor.utils.StaticNames;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Static holder of plugins/BungeeList/config.yml. Each mutation edits the in-memory Configuration
 * and then rewrites the whole file.
 */
public class ConfigurationManager {
    private static File f;
    private static Configuration config;

    private static void setConfig(Configuration cfg) {
        config = cfg;
    }

    /**
     * On first run the bundled /config.yml is copied out, then the file is loaded and pushed into
     * WLManager. An IOException is rethrown unchecked and config keeps its previous value: at start
     * the proxy then does not enable the plugin, and a reload reports the error.
     */
    public static void loadConfig() {
        String pluginPath = ProxyServer.getInstance().getPluginsFolder().getPath() + "/BungeeList/";
        f = new File(pluginPath + "config.yml");
        try {
            if (!f.exists()) {
                InputStream resourceStream = Main.class.getResourceAsStream("/config.yml");
                if(resourceStream != null) {
                    List<String> ymlLines = new BufferedReader(new InputStreamReader(resourceStream)).lines().collect(Collectors.toList());
                    resourceStream.close();
                    Path outputPath = Paths.get(pluginPath + "config.yml");
                    // Creates the plugin folder if missing; does nothing if it already exists.
                    Files.createDirectories(Paths.get(pluginPath));
                    Files.write(outputPath, ymlLines);
                } else {
                    Main.getInstance().getLogger().info("## Bungeelist: Could not find resource: config.yml");
                }
            }
            setConfig(ConfigurationProvider.getProvider(YamlConfiguration.class).load(f));
            Main.getInstance().getLogger().info("## Bungeelist: Configuration was loaded successfully.");
            loadWhitelistFromConfig();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Configuration getConfig() {
        return config;
    }

    public static void addPlayerToConfig(String server_name, String player_name) {
        String key = StaticNames.WHITELIST_PLAYERS_CONFIG_NAME + "." + server_name;
        if(!getConfig().contains(key)) { // In case server isn't on players whitelist yet, create it.
            getConfig().set(key,new ArrayList<>());
        }
        List<String> players_whitelist = getConfig().getStringList(key); // gets the server's players list from the config
        players_whitelist.add(player_name); // add player to list
        // Written back with set so the change is kept whether or not getStringList returns a copy.
        getConfig().set(key, players_whitelist); // updates list on config in memory.
        saveConfig(); // saves into drive
    }

    public static void removePlayerFromConfig(String server_name, String player_name) {
        String key = StaticNames.WHITELIST_PLAYERS_CONFIG_NAME + "." + server_name;
        List<String> players_whitelist = getConfig().getStringList(key); // gets the server's players list from the config
        // List.remove drops only the first match. Add does not check for duplicates, so a name
        // added twice needs two removes.
        players_whitelist.remove(player_name); // remove player from list
        getConfig().set(key, players_whitelist); // updates list on config in memory
        saveConfig(); // saves into drive
    }

    public static void clearServerPlayersFromConfig(String server_name) {
        String key = StaticNames.WHITELIST_PLAYERS_CONFIG_NAME + "." + server_name;
        List<String> players_whitelist = getConfig().getStringList(key); // gets the server's players list from the config
        players_whitelist.clear(); // remove all players from list
        getConfig().set(key, players_whitelist); // updates list on config in memory
        saveConfig(); // saves into drive
    }

    public static void addGroupToConfig(String server_name, String group_name) {
        String key = StaticNames.WHITELIST_GROUPS_CONFIG_NAME + "." + server_name;
        if(!getConfig().contains(key)) { // In case server isn't on groups whitelist yet, create it.
            getConfig().set(key,new ArrayList<>());
        }
        List<String> groups_whitelist = getConfig().getStringList(key); // gets the server's groups list from the config
        groups_whitelist.add(group_name); // add group to list
        getConfig().set(key, groups_whitelist); // updates list on config in memory.
        saveConfig(); // saves into drive
    }

    public static void removeGroupFromConfig(String server_name, String group_name) {
        String key = StaticNames.WHITELIST_GROUPS_CONFIG_NAME + "." + server_name;
        List<String> groups_whitelist = getConfig().getStringList(key); // gets the server's groups list from the config
        groups_whitelist.remove(group_name); // remove group from list
        getConfig().set(key, groups_whitelist); // updates list on config in memory
        saveConfig(); // saves into drive
    }

    public static void clearServerGroupsFromConfig(String server_name) {
        String key = StaticNames.WHITELIST_GROUPS_CONFIG_NAME + "." + server_name;
        List<String> groups_whitelist = getConfig().getStringList(key); // gets the server's groups list from the config
        groups_whitelist.clear(); // remove all groups from list
        getConfig().set(key, groups_whitelist); // updates list on config in memory
        saveConfig(); // saves into drive
    }

    public static void toggleServerWhitelistStatusOnConfig(String server_name, Boolean status) {
        getConfig().set(StaticNames.WHITELIST_SERVERS_STATUS_CONFIG_NAME + "." + server_name, status); // updates status on config in memory
        saveConfig(); // saves into drive
    }

    /**
     * Replaces WLManager's three maps with new ones built from the three config sections, keyed by
     * server name. Then adds entries for proxy servers the config lacks.
     */
    public static void loadWhitelistFromConfig() {
        WLManager wlm = Main.getWLManager();
        Configuration players_whitelist = getConfig().getSection(StaticNames.WHITELIST_PLAYERS_CONFIG_NAME);
        Configuration server_status = getConfig().getSection(StaticNames.WHITELIST_SERVERS_STATUS_CONFIG_NAME);
        Configuration groups_whitelist = getConfig().getSection(StaticNames.WHITELIST_GROUPS_CONFIG_NAME);
        Map<String, List<String>> wl_players_data = players_whitelist.getKeys().stream().collect(Collectors.toMap(serverName -> serverName, serverName -> players_whitelist.getStringList(serverName)));
        wlm.setPlayersWhitelist((HashMap<String, List<String>>) wl_players_data);
        Map<String, List<String>> wl_groups_data = groups_whitelist.getKeys().stream().collect(Collectors.toMap(serverName -> serverName, serverName -> groups_whitelist.getStringList(serverName)));
        wlm.setGroupsWhitelist((HashMap<String, List<String>>) wl_groups_data);
        Map<String, Boolean> wl_server_status = server_status.getKeys().stream().collect(Collectors.toMap(serverName -> serverName, serverName -> server_status.getBoolean(serverName)));
        wlm.setServersStatus((HashMap<String, Boolean>) wl_server_status);
        loadServers();
    }

    /**
     * A missing entry is created by adding and then removing a placeholder, leaving an empty list
     * or a false status in memory and in the file. Each call saves, so a server missing all three
     * entries causes six file writes.
     */
    public static void loadServers() {
        WLManager wlm = Main.getWLManager();
        Map<String, ServerInfo> bungeeInfo = ProxyServer.getInstance().getServers();
        for ( Map.Entry<String, ServerInfo> server : bungeeInfo.entrySet()) {
            String server_name = server.getKey();
            if(!wlm.serverExistsOnGroupWhitelist(server_name)) { // If can't find server on group whitelist, adds it.
                // Argument order differs: group methods take (group, server), player methods take
                // (server, player).
                wlm.addGroupToWhitelist("adding",server_name);
                wlm.removeGroupFromWhitelist("adding",server_name);
            }
            if(!wlm.serverExistsOnStatusWhitelist(server_name)) { // If can't find server on status whitelist,  adds it.
                // True then false, so the stored status ends up false.
                wlm.toggleServerWhitelistStatus(server_name, true);
                wlm.toggleServerWhitelistStatus(server_name, false);
            }
            if(!wlm.serverExistsOnPlayersWhitelist(server_name)) { // If can't find server on players whitelist,  adds it.
                wlm.addPlayerToWhitelist(server_name, "adding");
                wlm.removePlayerFromWhitelist(server_name, "adding");
            }
        }
    }

    /**
     * On failure the error is logged and memory keeps the change, so memory and file can differ
     * until the next successful save.
     */
    public static void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(getConfig(), f);
        } catch (IOException e) {
            Main.getInstance().getLogger().info("## Bungeelist: Something unexpected happened when tried to save the configuration.");
            e.printStackTrace();
        }
    }

}
