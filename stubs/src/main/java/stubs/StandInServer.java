/*
 * Stand-in for a backend server behind the stand-in proxy. Its ping answers on the proxy thread,
 * with the server's motd, or with a connection error when the stand-in config
 * marks the server unreachable. Members nothing calls throw.
 */
package stubs;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

class StandInServer implements ServerInfo {
    private final StandInProxy proxy;
    private final String name;
    private final InetSocketAddress address;
    private final String motd;
    private final boolean reachable;

    StandInServer(StandInProxy proxy, String name, InetSocketAddress address, String motd, boolean reachable) {
        this.proxy = proxy;
        this.name = name;
        this.address = address;
        this.motd = motd;
        this.reachable = reachable;
    }

    public String getName() { return name; }
    public InetSocketAddress getAddress() { return address; }
    public SocketAddress getSocketAddress() { return address; }
    public String getMotd() { return motd; }

    public void ping(Callback<ServerPing> callback) {
        proxy.pendingPings.incrementAndGet();
        proxy.proxyThread.execute(() -> {
            try {
                if (reachable) {
                    // Unlike BungeeCord, which connects to the backend and passes on the status
                    // that server reports, this ping is built locally and carries only the motd as
                    // its description, with no version, player counts or favicon.
                    ServerPing ping = new ServerPing();
                    ping.setDescriptionComponent(new TextComponent(motd));
                    callback.done(ping, null);
                } else {
                    callback.done(null, new ConnectException("Connection refused: " + address));
                }
            } catch (RuntimeException e) {
                proxy.getLogger().log(java.util.logging.Level.SEVERE, "Error in a ping callback of " + name, e);
            } finally {
                proxy.pendingPings.decrementAndGet();
            }
        });
    }

    public Collection<ProxiedPlayer> getPlayers() { throw StandInProxy.unsupported(); }
    public boolean isRestricted() { throw StandInProxy.unsupported(); }
    public String getPermission() { throw StandInProxy.unsupported(); }
    public boolean canAccess(CommandSender sender) { throw StandInProxy.unsupported(); }
    public void sendData(String channel, byte[] data) { throw StandInProxy.unsupported(); }
    public boolean sendData(String channel, byte[] data, boolean queue) { throw StandInProxy.unsupported(); }
}
