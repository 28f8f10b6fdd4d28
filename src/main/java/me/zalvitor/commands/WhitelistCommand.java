/*
 * Handles the /whitelist admin command (alias wl) and its tab completion. execute branches on the
 * first argument to list, toggle or edit per-server player and group whitelists kept by WLManager.
 * When the server argument is left out, StaticNames.GLOBAL_NAME is used. Every reply text is read
 * from a messages.* key in the config, and MCStrings fills in its placeholders. Group subcommands
 * and group listing run only when Main.isLuckPermsPresent is set, and LuckPerms prefixes and
 * suffixes decorate player messages. onTabComplete picks suggestions by argument position from the
 * command names, proxy servers, online players, LuckPerms groups or whitelist contents, then
 * narrows them with MCStrings.getFilterValues against the text typed so far.
 */
package me.zalvitor.commands;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.zalvitor.Main;
import me.zalvitor.dependencies.LuckPermsAPI;
import me.zalvitor.managers.ConfigurationManager;
import me.zalvitor.managers.WLManager;
import me.zalvitor.utils.MCStrings;
import me.zalvitor.utils.Messages;
import me.zalvitor.utils.StaticNames;

import net.luckperms.api.model.group.Group;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class WhitelistCommand extends Command implements TabExecutor {
    /**
     * Read once when the command object is created, so Main.setInstance must already have run by
     * then.
     */
    private Main pl = Main.getInstance();
    /**
     * Same manager object that Main caches, so changes made here are what the connect listener
     * sees through Main.
     */
    private WLManager wlm = WLManager.getWlm();

    public WhitelistCommand() {
        // Arguments are the command name, the permission it requires and one alias.
        super("whitelist", "bungeelist.admin", "wl");
    }

    /**
     * args holds the words after the command name. Each branch checks its own argument count and
     * sends the matching use_* message when the count is wrong.
     */
    public void execute(CommandSender cs, String[] args) {
        // The permission is checked here as well; a sender without it gets only the
        // not_permissions message.
        if (cs.hasPermission("bungeelist.admin")) {
            if (args.length == 0) { // command without args
                // The help entry is a list in the config, and multiLinesConverter turns it into
                // one message.
                Messages.sendMessage(cs, MCStrings.multiLinesConverter(ConfigurationManager
                        .getConfig().getList("messages.help")));
            } else if (args[0].equalsIgnoreCase("list")) {
                // command: whitelist list
                Messages.sendMessage(cs, ConfigurationManager
                        .getConfig().getString("messages.list_whitelist"));

                // Maps server name to whether that server's whitelist is on; it is read for every
                // server listed below.
                HashMap<String, Boolean> serversStatus = wlm.getServersStatus();

                // Only servers that are keys of the player whitelist map get listed, and for each
                // one its groups are shown before its players.
                for (Map.Entry<String, List<String>> wl : wlm.getPlayersWhitelist().entrySet()) {
                    String server_name = wl.getKey();
                    // The status text is picked from the map: true gives messages.on_status and
                    // false gives messages.off_status.
                    String serverStatus = (serversStatus.get(server_name)) ? ConfigurationManager.getConfig().getString("messages.on_status") : ConfigurationManager.getConfig().getString("messages.off_status");

                    Messages.sendMessage(cs, "  &7- &a"+server_name+" &7("+serverStatus+"&7)");

                    List<String> playerList = wl.getValue();

                    // groups (luckperms plugin)
                    if (Main.isLuckPermsPresent) {
                        Messages.sendMessage(cs, ConfigurationManager.getConfig().getString("messages.list_groups"));

                        // The group list is looked up under the same server key as the player list
                        // being shown.
                        List<String> groups = wlm.getGroupsWhitelist().get(server_name);
                        for (String group : groups) {
                            // Null group entries are skipped rather than printed.
                            if (group != null) {
                                Messages.sendMessage(cs, "      &7  + " + group);
                            }
                        }
                    }

                    // players
                    Messages.sendMessage(cs, ConfigurationManager.getConfig().getString("messages.list_players"));

                    for (String playerName : playerList) {
                        // Both values start empty, so without LuckPerms the prefix and suffix
                        // placeholders are replaced with nothing.
                        String lp_prefix = "";
                        String lp_suffix = "";

                        if (Main.isLuckPermsPresent) {
                            lp_prefix = LuckPermsAPI.getPlayerPrefix(playerName);
                            lp_suffix = LuckPermsAPI.getPlayerSuffix(playerName);
                        }

                        // Placeholders and values are matched by index: %player% takes playerName,
                        // and so on.
                        List<String> placeholders = Lists.newArrayList("%player%", "%luckperms_prefix%", "%luckperms_suffix%");
                        List<String> values = Lists.newArrayList(playerName, lp_prefix, lp_suffix);

                        Messages.sendMessage(cs, MCStrings.placeholdersConverter(ConfigurationManager
                                .getConfig().getString("messages.list_player"), placeholders, values));
                    }
                }
            } else if (args[0].equalsIgnoreCase("on")) {
                // command: whitelist on (server)
                if (args.length <= 2) {
                    // With "whitelist on lobby" args.length is 2 and server is "lobby". With plain
                    // "whitelist on" the global name is used. Three or more words fall through to
                    // messages.use_on.
                    String server;

                    // if server name isn't defined
                    if (args.length == 2) {
                        server = args[1];
                    } else {
                        server = StaticNames.GLOBAL_NAME;
                    }

                    // The status is changed only when it differs, so a second "on" for the same
                    // server reports on_already instead.
                    if (!wlm.isWhitelistActive(server)) {
                        wlm.toggleServerWhitelistStatus(server, true);
                        Messages.sendMessage(cs, ConfigurationManager
                                .getConfig().getString("messages.whitelist_on").replace("%server%", server));
                    } else {
                        Messages.sendMessage(cs, ConfigurationManager
                                .getConfig().getString("messages.on_already").replace("%server%", server));
                    }
                } else {
                    Messages.sendMessage(cs, ConfigurationManager
                            .getConfig().getString("messages.use_on"));
                }
            } else if (args[0].equalsIgnoreCase("off")) {
                // command: whitelist turn off (server)
                if (args.length <= 2) {
                    // The server is chosen the same way as for "on": args[1] when given, otherwise
                    // the global name.
                    String server;

                    // if server name isn't defined
                    if (args.length == 2) {
                        server = args[1];
                    } else {
                        server = StaticNames.GLOBAL_NAME;
                    }
                    // The mirror of "on": the toggle to false happens only when the whitelist is
                    // currently active, otherwise off_already is sent.
                    if (wlm.isWhitelistActive(server)) {
                        wlm.toggleServerWhitelistStatus(server, false);
                        Messages.sendMessage(cs, ConfigurationManager
                                .getConfig().getString("messages.whitelist_off").replace("%server%", server));
                    } else {
                        Messages.sendMessage(cs, ConfigurationManager
                                .getConfig().getString("messages.off_already").replace("%server%", server));
                    }
                } else {
                    Messages.sendMessage(cs, ConfigurationManager
                            .getConfig().getString("messages.use_off"));
                }
            } else if (args[0].equalsIgnoreCase("add")) {
                // command: whitelist add (player) (server)
                if (args.length >= 2 && args.length <= 3) {
                    // The syntax is add <player> [server], so the player is always args[1] and the
                    // optional server is args[2].
                    String playerName = args[1];
                    String server;

                    // if server name isn't defined
                    if (args.length == 3) {
                        server = args[2];
                    } else {
                        server = StaticNames.GLOBAL_NAME;
                    }

                    String lp_prefix = "";
                    String lp_suffix = ""; // Inicializamos las variables

                    if (Main.isLuckPermsPresent) {
                        // The prefix and suffix are fetched before the whitelist check so both
                        // reply messages can show them.
                        lp_prefix = LuckPermsAPI.getPlayerPrefix(playerName);
                        lp_suffix = LuckPermsAPI.getPlayerSuffix(playerName);
                    }

                    // Four placeholders are matched by index with playerName, server, lp_prefix
                    // and lp_suffix.
                    List<String> placeholers = Lists.newArrayList("%player%", "%server%", "%luckperms_prefix%", "%luckperms_suffix%");
                    List<String> values = Lists.newArrayList(playerName, server, lp_prefix, lp_suffix);

                    // WLManager's player methods take the server first and the player second. The
                    // membership check keeps a name from being added twice to the same server.
                    if (!wlm.isOnWhitelist(server, playerName)) {
                        wlm.addPlayerToWhitelist(server, playerName);
                        Messages.sendMessage(cs, MCStrings.placeholdersConverter(ConfigurationManager
                                .getConfig().getString("messages.add"), placeholers, values));
                    } else {
                        Messages.sendMessage(cs, MCStrings.placeholdersConverter(ConfigurationManager
                                .getConfig().getString("messages.add_already_on_whitelist"), placeholers, values));
                    }
                } else {
                    Messages.sendMessage(cs, ConfigurationManager
                            .getConfig().getString("messages.use_add"));
                }
            } else if (args[0].equalsIgnoreCase("remove")) {
                // command: whitelist remove (player) (server)
                if (args.length >= 2 && args.length <= 3) {
                    // Same argument layout as add: player in args[1], optional server in args[2],
                    // and the global name when it is left out.
                    String playerName = args[1];
                    String server;

                    // if server name isn't defined
                    if (args.length == 3) {
                        server = args[2];
                    } else {
                        server = StaticNames.GLOBAL_NAME;
                    }

                    String lp_prefix = "";
                    String lp_suffix = ""; // Inicializamos las variables

                    if (Main.isLuckPermsPresent) {
                        lp_prefix = LuckPermsAPI.getPlayerPrefix(playerName);
                        lp_suffix = LuckPermsAPI.getPlayerSuffix(playerName);
                    }

                    // The same placeholder layout as add, so the remove messages can use the same
                    // four placeholders.
                    List<String> placeholers = Lists.newArrayList("%player%", "%server%", "%luckperms_prefix%", "%luckperms_suffix%");
                    List<String> values = Lists.newArrayList(playerName, server, lp_prefix, lp_suffix);

                    // The player is removed only if currently listed for that server; otherwise
                    // remove_not_on_whitelist is sent with the same placeholders.
                    if (wlm.isOnWhitelist(server, playerName)) {
                        wlm.removePlayerFromWhitelist(server, playerName);
                        Messages.sendMessage(cs, MCStrings.placeholdersConverter(ConfigurationManager
                                .getConfig().getString("messages.remove"), placeholers, values));
                    } else {
                        Messages.sendMessage(cs, MCStrings.placeholdersConverter(ConfigurationManager
                                .getConfig().getString("messages.remove_not_on_whitelist"), placeholers, values));
                    }
                } else {
                    Messages.sendMessage(cs, ConfigurationManager
                            .getConfig().getString("messages.use_remove"));
                }
            } else if (args[0].equalsIgnoreCase("add-group")) {
                // command: whitelist add-group (group) (server)
                if (Main.isLuckPermsPresent) {

                    if (args.length >= 2 && args.length <= 3) {
                        // The syntax is add-group <group> [server]. Unlike the player methods,
                        // WLManager's group methods take the group first and the server second.
                        String group_name = args[1];
                        String server_name;

                        if (args.length == 3) {
                            server_name = args[2];
                        } else {
                            server_name = StaticNames.GLOBAL_NAME;
                        }

                        // Only groups that LuckPerms reports as existing can be added; any other
                        // name gets luckperms_group_not_exists.
                        if (LuckPermsAPI.groupExists(group_name)) {
                            List<String> placeholers = Lists.newArrayList("%luckperms_group%", "%server%");
                            List<String> values = Lists.newArrayList(group_name, server_name);

                            // The duplicate check keeps a group from being listed twice for one
                            // server.
                            if (!wlm.isGroupOnWhitelist(group_name, server_name)) {
                                wlm.addGroupToWhitelist(group_name, server_name);
                                Messages.sendMessage(cs, MCStrings.placeholdersConverter(ConfigurationManager
                                        .getConfig().getString("messages.group_add"), placeholers, values));
                            } else {
                                Messages.sendMessage(cs, MCStrings.placeholdersConverter(ConfigurationManager
                                        .getConfig().getString("messages.group_add_already_on_whitelist"), placeholers, values));
                            }
                        } else {
                            Messages.sendMessage(cs, ConfigurationManager
                                    .getConfig().getString("messages.luckperms_group_not_exists").replace("%luckperms_group%", group_name));
                        }
                    } else {
                        Messages.sendMessage(cs, ConfigurationManager
                                .getConfig().getString("messages.use_group_add"));
                    }
                } else {
                    Messages.sendMessage(cs, ConfigurationManager
                            .getConfig().getString("messages.luckperms_is_not_installed"));
                }
            } else if (args[0].equalsIgnoreCase("remove-group")) {
                // command: whitelist remove-group (group) (server)
                if (Main.isLuckPermsPresent) {

                    if (args.length >= 2 && args.length <= 3) {
                        // Removal does not check that the group still exists in LuckPerms; it only
                        // checks whether the name is on the server's group whitelist.
                        String group_name = args[1];
                        String server_name;

                        if (args.length == 3) {
                            server_name = args[2];
                        } else {
                            server_name = StaticNames.GLOBAL_NAME;
                        }

                        List<String> placeholers = Lists.newArrayList("%luckperms_group%", "%server%");
                        List<String> values = Lists.newArrayList(group_name, server_name);

                        // The same argument order as add-group: group first, then server.
                        if (wlm.isGroupOnWhitelist(group_name, server_name)) {
                            wlm.removeGroupFromWhitelist(group_name, server_name);
                            Messages.sendMessage(cs, MCStrings.placeholdersConverter(ConfigurationManager
                                    .getConfig().getString("messages.group_remove"), placeholers, values));
                        } else {
                            Messages.sendMessage(cs, MCStrings.placeholdersConverter(ConfigurationManager
                                    .getConfig().getString("messages.group_remove_not_on_whitelist"), placeholers, values));
                        }

                    } else {
                        Messages.sendMessage(cs, ConfigurationManager
                                .getConfig().getString("messages.use_group_remove"));
                    }
                } else {
                    Messages.sendMessage(cs, ConfigurationManager
                            .getConfig().getString("messages.luckperms_is_not_installed"));
                }
            } else if (args[0].equalsIgnoreCase("clear")) {
                // command: whitelist clear (server) "group"|"players"
                if (args.length == 3) {
                    // The syntax is clear <server> groups|players. Here the server comes before
                    // the option, the reverse of add and remove, and this branch is entered only
                    // with exactly three arguments.
                    String server_name;

                    // if server name isn't defined
                    if (args.length == 3) {
                        server_name = args[1];
                    } else {
                        server_name = StaticNames.GLOBAL_NAME;
                    }

                    // The third argument is matched ignoring case; anything other than groups or
                    // players gets messages.use_clear.
                    if (args[2].equalsIgnoreCase("groups")) {
                        // Clear the GROUP_WHITELIST of the server

                        // check LuckPerms is installed
                        if (Main.isLuckPermsPresent) {

                            // Clearing needs an entry for the server in the group whitelist map;
                            // otherwise server_not_exist is sent.
                            if (wlm.serverExistsOnGroupWhitelist(server_name)) {
                                wlm.clear_groups_whitelist(server_name);
                                Messages.sendMessage(cs, ConfigurationManager
                                        .getConfig().getString("messages.whitelist_clear_groups").replace("%server%", server_name));
                            } else {
                                Messages.sendMessage(cs, ConfigurationManager
                                        .getConfig().getString("messages.server_not_exist").replace("%server%", server_name));
                            }
                        } else {
                            Messages.sendMessage(cs, ConfigurationManager
                                    .getConfig().getString("messages.luckperms_is_not_installed"));
                        }

                    } else if (args[2].equalsIgnoreCase("players")) {
                        // Clear the PLAYER_WHITELIST of the server

                        if (wlm.serverExistsOnPlayersWhitelist(server_name)) {
                            // The same rule for players: the server must already be a key of the
                            // player whitelist map before its list is cleared.
                            wlm.clear_players_whitelist(server_name);
                            Messages.sendMessage(cs, ConfigurationManager
                                    .getConfig().getString("messages.whitelist_clear_players").replace("%server%", server_name));
                        } else {
                            Messages.sendMessage(cs, ConfigurationManager
                                    .getConfig().getString("messages.server_not_exist").replace("%server%", server_name));
                        }

                    } else {
                        // incorrect usage of "whitelist clear"
                        Messages.sendMessage(cs, ConfigurationManager
                                .getConfig().getString("messages.use_clear"));
                    }
                } else {
                    // incorrect usage of "whitelist clear"
                    Messages.sendMessage(cs, ConfigurationManager
                            .getConfig().getString("messages.use_clear"));
                }
            } else if (args[0].equalsIgnoreCase("help")) {
                Messages.sendMessage(cs, MCStrings.multiLinesConverter(ConfigurationManager
                        .getConfig().getList("messages.help")));
                // Return here ends execute early; no other work follows in this method anyway.
                return;
            } else if (args[0].equalsIgnoreCase("reload")) { // reload config.yml
                // The config is reloaded first, so the reload message below is taken from the new
                // file.
                ConfigurationManager.loadConfig();

                Messages.sendMessage(cs, ConfigurationManager
                        .getConfig().getString("messages.reload"));
                return;
            } else {
                // Any other first word is reported with messages.command_not_exists.
                Messages.sendMessage(cs, ConfigurationManager
                        .getConfig().getString("messages.command_not_exists"));
            }
        } else {
            Messages.sendMessage(cs, ConfigurationManager.
                    getConfig().getString("messages.not_permissions"));
        }
    }

    /**
     * str holds the words typed so far, with the last entry being the one still being typed, so
     * str.length picks which argument to suggest for.
     */
    public Iterable<String> onTabComplete(CommandSender cs, String[] str) {
        if (cs.hasPermission("bungeelist.admin")) {
            if (str.length == 1) {
                // The first-argument suggestions list the subcommands that execute handles.
                String[] commands = {"help", "list", "add", "remove", "add-group", "remove-group", "on", "off", "clear", "reload"};
                return MCStrings.getFilterValues(List.of(commands), str[0]);
            } else if (str.length == 2) {
                if (str[0].equalsIgnoreCase("on") || str[0].equalsIgnoreCase("off")) {
                    // on/off -> manage only the server that you specified
                    List<String> serverNames = ProxyServer.getInstance().getServers().keySet().stream()
                            .collect(Collectors.toList());
                    // The global name is added to the proxy's configured servers so it can also be
                    // completed.
                    serverNames.add(StaticNames.GLOBAL_NAME);

                    return MCStrings.getFilterValues(serverNames, str[1]);
                } else if (str[0].equalsIgnoreCase("add")) {
                    // add a player to the player_whitelist
                    List<String> online_players = ProxyServer.getInstance().getPlayers().stream()
                            .map(CommandSender::getName).collect(Collectors.toList());

                    // Only players connected to the proxy right now are offered, even though any
                    // name can be added.
                    return MCStrings.getFilterValues(online_players, str[1]);
                } else if (str[0].equalsIgnoreCase("remove")) {
                    // remove a player to the player_whitelist
                    List<String> whitelist_players = wlm.getPlayersWhitelist().values().stream()
                            .flatMap(Collection::stream)
                            .distinct()
                            .collect(Collectors.toList());

                    // Names from all servers are merged and duplicates are dropped, so a player
                    // listed on several servers appears once.
                    return MCStrings.getFilterValues(whitelist_players, str[1]);
                } else if (str[0].equalsIgnoreCase("add-group")) {
                    // add a group to the group_whitelist
                    if (Main.isLuckPermsPresent) {
                        // Offers every group LuckPerms knows, the same set that groupExists is
                        // checked against in execute.
                        List<String> groups = LuckPermsAPI.getGroups().stream()
                                .map(Group::getName)
                                .collect(Collectors.toList());

                        return MCStrings.getFilterValues(groups, str[1]);
                    }
                } else if (str[0].equalsIgnoreCase("remove-group")) {
                    // remove a group from group_whitelist
                    if (Main.isLuckPermsPresent) {
                        List<String> whitelist_groups = wlm.getGroupsWhitelist().values().stream()
                                .flatMap(Collection::stream)
                                .distinct()
                                .collect(Collectors.toList());

                        // Groups from every server's group whitelist, with duplicates removed.
                        return MCStrings.getFilterValues(whitelist_groups, str[1]);
                    }
                } else if (str[0].equalsIgnoreCase("clear")) {
                    // manage only the server that you specified
                    List<String> serverNames = ProxyServer.getInstance().getServers().keySet().stream()
                            .collect(Collectors.toList());
                    serverNames.add(StaticNames.GLOBAL_NAME);
                    // For clear, the second word is the server, so server names are suggested
                    // here.
                    return MCStrings.getFilterValues(serverNames, str[1]);
                }
            } else if (str.length == 3) {
                if (str[0].equalsIgnoreCase("add")) {
                    // manage only the server that you specified
                    List<String> serverNames = ProxyServer.getInstance().getServers().keySet().stream()
                            .collect(Collectors.toList());
                    serverNames.add(StaticNames.GLOBAL_NAME);

                    // The third word of add is the server: proxy servers plus the global name.
                    return MCStrings.getFilterValues(serverNames, str[2]);
                } else if (str[0].equalsIgnoreCase("remove")) {

                    // filter server names (for remove command)
                    List<String> serversWithPlayer = wlm.getPlayersWhitelist().entrySet().stream()
                            .filter(entry -> entry.getValue().contains(str[1]))
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());

                    // Offers only servers whose list contains the exact player name typed in
                    // str[1]. With "remove Steve " only servers listing "Steve" show up; if there
                    // are none, control reaches the empty fallback.
                    if (!serversWithPlayer.isEmpty()) {
                        return MCStrings.getFilterValues(serversWithPlayer, str[2]);
                    }
                } else if (str[0].equalsIgnoreCase("add-group")) {
                    if (Main.isLuckPermsPresent) {
                        // manage only the server that you specified
                        List<String> serverNames = ProxyServer.getInstance().getServers().keySet().stream()
                                .collect(Collectors.toList());
                        serverNames.add(StaticNames.GLOBAL_NAME);

                        // Same server list as add, offered only when LuckPerms is present.
                        return MCStrings.getFilterValues(serverNames, str[2]);
                    }
                } else if (str[0].equalsIgnoreCase("remove-group")) {
                    if (Main.isLuckPermsPresent) {
                        // filter server names (for remove-group command)
                        List<String> serversWithGroup = wlm.getGroupsWhitelist().entrySet().stream()
                                .filter(entry -> entry.getValue().contains(str[1]))
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toList());

                        // Like remove, offers only servers whose group list contains the group
                        // typed in str[1].
                        if (!serversWithGroup.isEmpty()) {
                            return MCStrings.getFilterValues(serversWithGroup, str[2]);
                        }
                    }
                } else if (str[0].equalsIgnoreCase("clear")) {
                    // groups or players
                    String[] options = {"groups", "players"};
                    // The third word of clear picks which list to empty.
                    return MCStrings.getFilterValues(List.of(options), str[2]);
                }
            } else if (str.length > 3 && str[0].equalsIgnoreCase("add")) {
                // further arguments: all online players, unfiltered
                return ProxyServer.getInstance().getPlayers().stream()
                        .map(CommandSender::getName).collect(Collectors.toList());
            }
        }
        // Fallback for every case not handled above, including senders without the permission: a
        // single empty suggestion.
        return List.of("");
    }
}
