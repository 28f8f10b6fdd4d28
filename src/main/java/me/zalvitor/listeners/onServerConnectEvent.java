/*
 * Gates connections to backend servers by whitelist, pinging the target first so an unreachable
 * server is reported. A player's first connect since login goes ahead and is checked when the ping
 * replies, with a kick if the player is not whitelisted. Later switches are cancelled, checked in
 * the ping callback and then issued again with player.connect. That second connect is recorded in
 * pingToServer so its own event passes straight through. connectedPlayers tells a first connect
 * from a switch until disconnect clears it.
 */
package me.zalvitor.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.zalvitor.Main;
import me.zalvitor.managers.ConfigurationManager;
import me.zalvitor.managers.WLManager;
import me.zalvitor.utils.MCStrings;
import me.zalvitor.utils.Messages;
import me.zalvitor.utils.StaticNames;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class onServerConnectEvent implements Listener {

    private WLManager wlm = WLManager.getWlm();
    private Main pl = Main.getInstance();

    /**
     * UUIDs whose initial join has been handled. Cleared on disconnect so the next login counts as
     * initial again. A concurrent set, as ping callbacks and events add and remove from several
     * threads.
     */
    private Set<UUID> connectedPlayers = ConcurrentHashMap.newKeySet();

    /**
     * Server name to the UUIDs whose next connect to it was issued from the ping callback below.
     * Read and changed only while holding its lock, from event and callback threads alike.
     */
    private static HashMap<String,List<UUID>> pingToServer = new HashMap<>();

    @EventHandler
    public void serverConnectEvent(ServerConnectEvent event) {
        ProxiedPlayer player = event.getPlayer();
        String playerName = player.getName();
        UUID playerUUID = player.getUniqueId();
        String server_name = event.getTarget().getName();
        // Decided before any ping: a UUID absent from connectedPlayers means this is the first
        // server since login.
        Boolean isInitializingConnectionBeforePing = false;
        ServerInfo server_info = ProxyServer.getInstance().getServerInfo(server_name);
        if(!connectedPlayers.contains(playerUUID)) {
            isInitializingConnectionBeforePing = true;
        }
        // A connect issued by the callback's player.connect lands here. Its UUID is removed and
        // the event returns uncancelled, so it is not pinged and issued again. E.g. a player on
        // lobby picks survival: the first event is cancelled, the callback records the UUID under
        // survival and reconnects, and this second event uses up that record.
        synchronized (pingToServer) {
            if(pingToServer.containsKey(server_name)) {
                //server-ping
                List<UUID> players_uuid = pingToServer.get(server_name);
                if(players_uuid.contains(playerUUID)) {
                    players_uuid.remove(playerUUID);

                    return;
                }
            }
        }
        // A ping runs unless this is a first connect with neither the global nor the target
        // whitelist active; in that case the UUID is only marked as connected.
        if(!event.isCancelled() && !(isInitializingConnectionBeforePing & !wlm.isWhitelistActive(StaticNames.GLOBAL_NAME) & !wlm.isWhitelistActive(server_name)) ) {
            CompletableFuture.runAsync(() -> {
                server_info.ping((ServerPing result, Throwable error) -> {
                    Boolean isInitializingConnection = false;
                    // Read again on the callback thread, because connectedPlayers may have changed
                    // while the ping was pending.
                    if(!connectedPlayers.contains(playerUUID)) {
                        isInitializingConnection = true;
                    }
                    if(error == null) {
                        if(isInitializingConnection & wlm.isWhitelistActive(StaticNames.GLOBAL_NAME) & !wlm.isOnWhitelist(StaticNames.GLOBAL_NAME, playerName) & !player.hasPermission("bungeelist.bypass")) {
                            // Marked connected even when kicked, and before the kick, so the
                            // disconnect event removes the UUID again.
                            connectedPlayers.add(playerUUID);
                            player.disconnect(MCStrings.colorize(MCStrings.multiLinesConverter(ConfigurationManager.getConfig().getList("messages.pre_login_kick"))));
                        } else if(isInitializingConnection & wlm.isWhitelistActive(server_name) & !wlm.isOnWhitelist(server_name, playerName) & !player.hasPermission("bungeelist.bypass")){
                            connectedPlayers.add(playerUUID);
                            player.disconnect(MCStrings.colorize(MCStrings.multiLinesConverter(ConfigurationManager.getConfig().getList("messages.pre_login_kick"))));
                        } else if(!wlm.isOnWhitelist(server_name, playerName) & wlm.isWhitelistActive(server_name) & !player.hasPermission("bungeelist.bypass")) {
                            Messages.sendMessage(player, MCStrings.multiLinesConverter(ConfigurationManager.getConfig().getList("messages.server_connect_kick")));
                            event.setCancelled(true);
                        } else {
                            // Allowed. A first connect is only marked, since its event went ahead.
                            // A switch is recorded in pingToServer before player.connect, so the
                            // event that follows is let through by the check above.
                            if(isInitializingConnection) {
                                connectedPlayers.add(playerUUID);
                            } else {
                                //server-ping
                                synchronized (pingToServer) {
                                    if(pingToServer.containsKey(server_name)) {
                                        pingToServer.get(server_name).add(playerUUID);
                                    } else {
                                        List<UUID> players_uuid = new ArrayList<>();
                                        players_uuid.add(playerUUID);
                                        pingToServer.put(server_name, players_uuid);
                                    }
                                }
                                player.connect(server_info);
                            }
                        }
                    } else {
                        // The ping failed. A first connect is dropped with the error text in red;
                        // on a switch the text is only shown and the player keeps the current
                        // server.
                        if(isInitializingConnection) {
                            player.disconnect(MCStrings.colorize("&c" + error.getLocalizedMessage()));
                        } else {
                            player.sendMessage(MCStrings.colorize("&c" + error.getLocalizedMessage()));
                        }
                    }
                });
            });
            // Switches are held back until the callback issues them again; a first connect goes
            // ahead while the ping runs.
            if(!isInitializingConnectionBeforePing) event.setCancelled(true);
        } else {
            connectedPlayers.add(playerUUID);
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        UUID playerUUID = event.getPlayer().getUniqueId();
        connectedPlayers.remove(playerUUID);
    }
}
