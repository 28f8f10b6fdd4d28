/*
 * Stand-in for the BungeeCord proxy, which no registry here serves. It plays the host's part and
 * no more: the API's real PluginManager detects, loads, enables and drives the plugins in
 * ./plugins; backend servers and player permissions come from the stand-in config named as the
 * first argument (stubs/proxy.yml); standard input is the proxy console, with a few more lines
 * that play what Minecraft clients do (type "help"). Members nothing calls throw.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class StandInProxy extends ProxyServer {
    private static final String HELP = String.join("\n",
            "Console lines:",
            "  <command line>              a proxy command, run by the console (e.g. wl list)",
            "  join <player>               the player connects to the proxy (first server)",
            "  server <player> <server>    the player switches server",
            "  leave <player>              the player disconnects",
            "  as <player> <command line>  the player runs a command",
            "  tab <command line>          the completions of a command line",
            "  end                         disables the plugins and stops");

    private final Logger logger = Logger.getLogger("Proxy");
    private final Configuration config;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{CommandSender.class}, new StandInPlayer(this, "CONSOLE", null));
    private final PluginManager pluginManager;
    /** Console lines, events and ping answers run one at a time here, as on a proxy's main loop. */
    final ExecutorService proxyThread = Executors.newSingleThreadExecutor();
    final AtomicInteger pendingPings = new AtomicInteger();

    StandInProxy(File configFile) throws Exception {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] " + getFormatter().formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }
            public void flush() { }
            public void close() { }
        });
        logger.getHandlers()[0].setFormatter(new SimpleFormatter());
        config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        Configuration section = config.getSection("servers");
        for (String name : section.getKeys()) {
            Configuration server = section.getSection(name);
            String[] address = server.getString("address").split(":");
            servers.put(name, new StandInServer(this, name, new InetSocketAddress(address[0], Integer.parseInt(address[1])),
                    server.getString("motd"), server.getBoolean("reachable", true)));
        }
        pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(new File(args[0]));
        ProxyServer.setInstance(proxy);
        proxy.onProxyThread(() -> {
            proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
            proxy.pluginManager.loadPlugins();
            proxy.pluginManager.enablePlugins();
            proxy.print("Proxy started. Type \"help\" for the console lines.");
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("end"); ) {
            String command = line;
            proxy.onProxyThread(() -> proxy.console(command));
        }
        proxy.onProxyThread(() -> {
            for (Plugin plugin : proxy.pluginManager.getPlugins()) {
                // Shutdown only calls each plugin's onDisable; BungeeCord's stop also disconnects
                // the players still online.
                plugin.onDisable();
            }
        });
        System.exit(0);
    }

    /**
     * Runs a task on the proxy thread and waits for it and for the pings it started, so that a
     * line typed next (or piped in) sees their outcome.
     */
    private void onProxyThread(Runnable task) throws Exception {
        proxyThread.submit(task).get();
        do {
            // Plugins start pings from threads of their own: give them a moment to begin.
            Thread.sleep(100);
            proxyThread.submit(() -> { }).get();
        } while (pendingPings.get() > 0);
    }

    private void console(String line) {
        String[] words = line.trim().split(" +");
        ProxiedPlayer player = words.length > 1 ? getPlayer(words[1]) : null;
        try {
            if (words[0].isEmpty()) {
                return;
            } else if (words[0].equals("help") && words.length == 1) {
                print(HELP);
            } else if (line.stripLeading().startsWith("tab ")) {
                List<String> results = new ArrayList<>();
                pluginManager.dispatchCommand(console, line.stripLeading().substring(4), results);
                print("Completions: " + String.join(", ", results));
            } else if (words[0].equals("join") && words.length == 2) {
                if (player != null) {
                    print(player.getName() + " is already online");
                    return;
                }
                player = player(words[1]);
                players.put(words[1].toLowerCase(), player);
                print(words[1] + " joined the proxy");
                ServerInfo first = servers.values().iterator().next();
                if (!connect(player, first, ServerConnectEvent.Reason.JOIN_PROXY)) {
                    player.disconnect("No server to connect to");
                }
            } else if (words[0].matches("server|leave|as") && words.length > 1 && player == null) {
                print(words[1] + " is not online");
            } else if (words[0].equals("server") && words.length == 3) {
                ServerInfo target = getServerInfo(words[2]);
                if (target == null) {
                    print("No server named " + words[2]);
                } else {
                    connect(player, target, ServerConnectEvent.Reason.COMMAND);
                }
            } else if (words[0].equals("leave") && words.length == 2) {
                drop(player, player.getName() + " left the proxy");
            } else if (words[0].equals("as") && words.length > 2) {
                String command = line.trim().split(" +", 3)[2];
                if (!pluginManager.dispatchCommand(player, command)) {
                    print("(" + command + " is no proxy command: it goes to the player's server)");
                }
            } else if (!pluginManager.dispatchCommand(console, line.trim())) {
                print("Command not found. Type \"help\" for the console lines.");
            }
        } catch (RuntimeException e) {
            logger.log(java.util.logging.Level.SEVERE, "Console line failed: " + line, e);
        }
    }

    /** Fires ServerConnectEvent as a proxy does and moves the player when it is not cancelled. */
    boolean connect(ProxiedPlayer player, ServerInfo target, ServerConnectEvent.Reason reason) {
        // BungeeCord opens a connection to the target after this event and fires further events
        // such as ServerConnectedEvent; here only a line is printed, so no backend connection or
        // later event follows.
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, target, reason));
        if (event.isCancelled() || !player.isConnected()) {
            return false;
        }
        print(player.getName() + " is now on " + event.getTarget().getName());
        return true;
    }

    /** Drops a player; PlayerDisconnectEvent follows once the current task is done, as when a connection closes. */
    void drop(ProxiedPlayer player, String message) {
        if (players.remove(player.getName().toLowerCase(), player)) {
            print(message);
            proxyThread.execute(() -> pluginManager.callEvent(new PlayerDisconnectEvent(player)));
        }
    }

    private ProxiedPlayer player(String name) {
        return (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProxiedPlayer.class},
                new StandInPlayer(this, name, config.getStringList("permissions." + name)));
    }

    synchronized void print(String text) {
        System.out.println(ChatColor.stripColor(text));
    }

    /** An interface instance whose members answer from the map by name; any other member throws. */
    public static <T> T answering(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return type.getSimpleName();
            }
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer == null) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
            return answer.apply(args);
        }));
    }

    /** The UUID a proxy without online mode gives a player. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not played by the stand-in proxy");
    }

    public String getName() { return "StandInProxy"; }
    public String getVersion() { return "stand-in"; }
    public String getGameVersion() { return "1.21"; }
    public Logger getLogger() { return logger; }
    public File getPluginsFolder() { return new File("plugins"); }
    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsole() { return console; }
    public Map<String, ServerInfo> getServers() { return servers; }
    public ServerInfo getServerInfo(String name) { return servers.get(name); }
    public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    public ProxiedPlayer getPlayer(String name) { return players.get(name.toLowerCase()); }
    public int getOnlineCount() { return players.size(); }
    /**
     * Always an empty list, so no command is ever disabled; BungeeCord takes these from its own
     * config.
     */
    public Collection<String> getDisabledCommands() { return List.of(); }
    /**
     * Each call builds a new ProxyConfig that answers only isLogCommands, with false, and throws
     * on any other member, whereas BungeeCord returns its one loaded config.
     */
    public ProxyConfig getConfig() { return answering(ProxyConfig.class, Map.of("isLogCommands", args -> false)); }

    public String getTranslation(String name, Object... args) {
        String text = config.getString("translations." + name, name);
        return ChatColor.translateAlternateColorCodes('&', MessageFormat.format(text, args));
    }

    public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
    public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
    public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
    public void stop() { throw unsupported(); }
    public void stop(String reason) { throw unsupported(); }
    public void registerChannel(String channel) { throw unsupported(); }
    public void unregisterChannel(String channel) { throw unsupported(); }
    public Collection<String> getChannels() { throw unsupported(); }
    public int getProtocolVersion() { throw unsupported(); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    public TaskScheduler getScheduler() { throw unsupported(); }
    public void broadcast(String message) { throw unsupported(); }
    public void broadcast(BaseComponent... message) { throw unsupported(); }
    public void broadcast(BaseComponent message) { throw unsupported(); }
    public Collection<ProxiedPlayer> matchPlayer(String match) { throw unsupported(); }
    public Title createTitle() { throw unsupported(); }
    public Unsafe unsafe() { throw unsupported(); }
}
