/*
 * Boots the BungeeList plugin from a jar built out of its compiled classes, on a Mockito
 * ProxyServer driven by BungeeCord's real PluginManager, then checks the whitelist command's
 * replies, the saved config.yml and whether server connects are let through, held or refused. Each
 * test calls start first, which needs the servers already registered by the @BeforeEach method and
 * which also sets or clears the static LuckPermsProvider. Every message a mocked sender gets is
 * stored as plain text in the received map under the sender's name, and run, kicks and the connect
 * helper read it from there. Ping answers release the pings semaphore and awaitPing waits on it,
 * because the plugin's verdict on a held connect comes only after a ping.
 */
package me.zalvitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plugin as a proxy does: its jar is loaded and enabled by the API's PluginManager on
 * a mocked proxy, commands are dispatched by the console and joins, switches and leaves are
 * events. LuckPerms, when present, knows the groups default and vip and the user Jeb (vip).
 */
class BungeeListTest {
    /**
     * The line a kicked player's list gets: the player mock records each disconnect as "kicked: "
     * plus the plain text, so the message's own newline stays in it.
     */
    private static final String NOT_WHITELISTED = "kicked: You are not whitelisted on this network.\nAsk a staff member to add you.";

    /**
     * JUnit gives each test a fresh folder; the plugin's jar and its BungeeList/config.yml both
     * live here, so a second start in one test reads the config the first one saved.
     */
    @TempDir
    Path plugins;
    /**
     * Insertion order is the order the proxy reports servers in: lobby comes first, which join and
     * the tab completion test rely on.
     */
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    /**
     * Read on every ping answer, so a name added after start makes that server's next ping fail
     * with a ConnectException.
     */
    private final Set<String> unreachable = new HashSet<>();
    /**
     * What getPlayer and getPlayers answer from; the connect helper adds a player, and isConnected
     * compares by identity, so a newer mock under the same name replaces the old one.
     */
    private final Map<String, ProxiedPlayer> online = new LinkedHashMap<>();
    /**
     * Keyed by sender name; sender creates each list with computeIfAbsent, so two player mocks
     * with one name share a list and their lines add up, as the rejoin test needs.
     */
    private final Map<String, List<String>> received = new HashMap<>();
    /**
     * Starts with no permits and gains one per answered ping, so each awaitPing consumes one
     * answer.
     */
    private final Semaphore pings = new Semaphore(0);
    /**
     * Built while the test instance is constructed; it must stay declared below received, whose
     * list sender fetches, or that map would still be null at this point.
     */
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", "bungeelist.admin");
    /**
     * Replaced by each start.
     */
    private PluginManager pluginManager;

    /**
     * Runs before each test and so before start, which hands this map to the proxy; lobby is added
     * first so it is the join target.
     */
    @BeforeEach
    void servers() {
        server("lobby");
        server("survival");
    }

    @Test
    void startCopiesTheConfigAndGivesEveryProxyServerItsEntries() throws Exception {
        start(false);
        Configuration config = saved();
        assertTrue(config.contains("messages.help"));
        assertEquals(false, config.get("whitelist_status.survival"));
        assertEquals(List.of(), config.getList("whitelist_players.survival"));
        assertEquals(List.of(), config.getList("whitelist_groups.survival"));

        // A second start on the same folder loads a new plugin instance from the existing file:
        // lobby keeps its saved true, and the newly added creative server gets default entries.
        run("wl on lobby");
        server("creative");
        start(false);
        config = saved();
        assertEquals(true, config.get("whitelist_status.lobby"));
        assertEquals(false, config.get("whitelist_status.creative"));
        assertEquals(List.of(), config.getList("whitelist_players.creative"));
    }

    @Test
    void helpSendsTheHelpLines() throws Exception {
        start(false);
        List<String> help = run("whitelist");
        assertTrue(help.get(0).contains("/whitelist add|remove <player> [server]"), help.toString());
        // The bare command and "wl help" must give the same lines.
        assertEquals(help, run("wl help"));
    }

    @Test
    void listShowsEachServersStatusGroupsAndPlayersWithTheirPrefix() throws Exception {
        start(true);
        run("wl add Jeb lobby");
        run("wl add-group vip lobby");
        run("wl on lobby");
        List<String> list = run("wl list");
        // Groups are marked "+" and indented eight spaces, players "-" and six; Jeb's LuckPerms
        // prefix "&6[VIP] " reaches the console as "[VIP] " because plain strips colour codes.
        assertTrue(list.containsAll(List.of("  - lobby (on)", "        + vip", "      - [VIP] Jeb", "  - survival (off)")), list.toString());
    }

    @Test
    void onTurnsAWhitelistOnOnce() throws Exception {
        start(false);
        // Without a server argument the command acts on the global entry.
        assertEquals(List.of("Whitelist of global is now on."), run("wl on"));
        assertEquals(List.of("Whitelist of global is already on."), run("wl on"));
        assertEquals(List.of("Whitelist of lobby is now on."), run("wl on lobby"));
        assertEquals(true, saved().get("whitelist_status.global"));
        assertEquals(true, saved().get("whitelist_status.lobby"));
    }

    @Test
    void offTurnsAWhitelistOffOnce() throws Exception {
        start(false);
        run("wl on survival");
        assertEquals(List.of("Whitelist of survival is now off."), run("wl off survival"));
        assertEquals(List.of("Whitelist of survival is already off."), run("wl off survival"));
        assertEquals(false, saved().get("whitelist_status.survival"));
    }

    @Test
    void addPutsAPlayerOnAWhitelistOnce() throws Exception {
        start(true);
        // The reply carries Jeb's prefix because the LuckPerms mock resolves him to vip; Steve,
        // whom lookupUniqueId does not know, is still added by name.
        assertEquals(List.of("[VIP] Jeb was added to the whitelist of global."), run("wl add Jeb"));
        assertEquals(List.of("Jeb is already on the whitelist of global."), run("wl add Jeb"));
        run("wl add Steve lobby");
        assertEquals(List.of("Jeb"), saved().getList("whitelist_players.global"));
        assertEquals(List.of("Steve"), saved().getList("whitelist_players.lobby"));
    }

    @Test
    void removeTakesAListedPlayerOff() throws Exception {
        start(false);
        run("wl add Steve lobby");
        assertEquals(List.of("Steve was removed from the whitelist of lobby."), run("wl remove Steve lobby"));
        assertEquals(List.of("Steve is not on the whitelist of lobby."), run("wl remove Steve lobby"));
        assertEquals(List.of(), saved().getList("whitelist_players.lobby"));
    }

    @Test
    void addGroupWhitelistsAnExistingLuckPermsGroupOnce() throws Exception {
        start(true);
        assertEquals(List.of("Group vip was added to the whitelist of lobby."), run("wl add-group vip lobby"));
        assertEquals(List.of("Group vip is already on the whitelist of lobby."), run("wl add-group vip lobby"));
        // nosuch is not in the mock's group map, so getGroup gives null for it.
        assertEquals(List.of("LuckPerms group nosuch does not exist."), run("wl add-group nosuch"));
        assertEquals(List.of("vip"), saved().getList("whitelist_groups.lobby"));
    }

    @Test
    void removeGroupTakesAListedGroupOff() throws Exception {
        start(true);
        run("wl add-group vip");
        assertEquals(List.of("Group vip was removed from the whitelist of global."), run("wl remove-group vip"));
        assertEquals(List.of("Group vip is not on the whitelist of global."), run("wl remove-group vip"));
        assertEquals(List.of(), saved().getList("whitelist_groups.global"));
    }

    @Test
    void clearEmptiesTheGroupsOrPlayersOfAServerWithAnEntry() throws Exception {
        start(true);
        run("wl add Steve lobby");
        run("wl add-group vip lobby");
        assertEquals(List.of("Players whitelist of lobby was cleared."), run("wl clear lobby players"));
        assertEquals(List.of("Groups whitelist of lobby was cleared."), run("wl clear lobby groups"));
        // nowhere is neither a proxy server nor a config entry.
        assertEquals(List.of("Server nowhere has no whitelist."), run("wl clear nowhere players"));
        assertEquals(List.of(), saved().getList("whitelist_players.lobby"));
        assertEquals(List.of(), saved().getList("whitelist_groups.lobby"));
    }

    @Test
    void reloadReadsTheFileAsEditedByHand() throws Exception {
        start(false);
        Configuration config = saved();
        // The file is edited and saved behind the plugin's back; the &a colour code in the new
        // reload message is gone from the reply because plain strips colours.
        config.set("whitelist_players.global", List.of("Alex"));
        config.set("messages.reload", "&aRe-read.");
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, configFile());
        assertEquals(List.of("Re-read."), run("wl reload"));
        // Alex being already listed shows that the player lists were re-read too, not only the
        // messages.
        assertEquals(List.of("Alex is already on the whitelist of global."), run("wl add Alex"));
    }

    @Test
    void anUnknownSubcommandIsRefused() throws Exception {
        start(false);
        assertEquals(List.of("Unknown subcommand. Use /whitelist help."), run("wl foo"));
    }

    @Test
    void tabCompletesSubcommandsServersPlayersAndGroups() throws Exception {
        start(true);
        // Steve is put online without a connect, only so that add can offer him.
        online.put("Steve", player("Steve"));
        run("wl add Alex lobby");
        assertEquals(List.of("add", "add-group"), tab("whitelist a"));
        // The trailing space leaves an empty last argument; servers come in the proxy's order,
        // then global.
        assertEquals(List.of("lobby", "survival", "global"), tab("wl on "));
        assertEquals(List.of("Steve"), tab("wl add "));
        assertEquals(List.of("Alex"), tab("wl remove "));
        assertEquals(List.of("lobby"), tab("wl remove Alex "));
        // Groups come from getLoadedGroups, a Set with no fixed order, so they are compared as a
        // set.
        assertEquals(Set.of("default", "vip"), Set.copyOf(tab("wl add-group ")));
        assertEquals(List.of("groups", "players"), tab("wl clear lobby "));
    }

    @Test
    void joinGateKicksAPlayerNotOnTheGlobalWhitelist() throws Exception {
        start(false);
        run("wl on");
        run("wl add Steve");
        join(player("Steve"));
        join(player("Alex"));
        assertEquals(List.of(), kicks("Steve"));
        assertEquals(List.of(NOT_WHITELISTED), kicks("Alex"));
    }

    @Test
    void joinGateLetsInByGroupOrBypassAndChecksTheFirstServersOwnWhitelist() throws Exception {
        start(true);
        run("wl on");
        run("wl add-group vip");
        join(player("Jeb"));
        // Notch is on no list but holds the bypass permission.
        join(player("Notch", "bungeelist.bypass"));
        assertEquals(List.of(), kicks("Jeb"));
        assertEquals(List.of(), kicks("Notch"));

        // With the global whitelist off and lobby's on, the join to lobby is judged by lobby's own
        // list, which lacks Alex.
        run("wl off");
        run("wl on lobby");
        join(player("Alex"));
        assertEquals(List.of(NOT_WHITELISTED), kicks("Alex"));
    }

    @Test
    void switchIsHeldThenRefusedOrLetThroughByTheTargetsWhitelist() throws Exception {
        start(false);
        ProxiedPlayer steve = player("Steve");
        // No whitelist is on yet, so this join gets through with no ping to await, and "on lobby"
        // is recorded.
        connect(steve, servers.get("lobby"), ServerConnectEvent.Reason.JOIN_PROXY);
        run("wl on survival");
        // connect returns true because the switch is cancelled while the plugin pings survival;
        // the refusal arrives later as a message sent from the ping answer.
        assertTrue(connect(steve, servers.get("survival"), ServerConnectEvent.Reason.COMMAND));
        awaitPing();
        assertEquals(List.of("on lobby", "You are not whitelisted on this server."), received.get("Steve"));

        run("wl add Steve survival");
        // Cancelled again while pinging; this time the ping answer has the plugin call
        // player.connect, which the mock routes back through connect with reason PLUGIN, recording
        // "on survival" as the third line.
        assertTrue(connect(steve, servers.get("survival"), ServerConnectEvent.Reason.COMMAND));
        awaitPing();
        assertEquals("on survival", received.get("Steve").get(2));
    }

    @Test
    void aFailedPingKicksAJoiningPlayerAndTellsASwitchingOne() throws Exception {
        start(false);
        ProxiedPlayer steve = player("Steve");
        connect(steve, servers.get("lobby"), ServerConnectEvent.Reason.JOIN_PROXY);
        unreachable.add("survival");
        // The ping fails with the ConnectException whose text the player is then sent.
        connect(steve, servers.get("survival"), ServerConnectEvent.Reason.COMMAND);
        awaitPing();
        assertEquals(List.of("on lobby", "Connection refused"), received.get("Steve"));

        // With lobby unreachable and the global whitelist on, a joining player is kicked with that
        // same text.
        unreachable.add("lobby");
        run("wl on");
        join(player("Alex"));
        assertEquals(List.of("kicked: Connection refused"), kicks("Alex"));
    }

    @Test
    void aPlayerWhoLeftJoinsAfreshNextTime() throws Exception {
        start(false);
        ProxiedPlayer alex = player("Alex");
        connect(alex, servers.get("lobby"), ServerConnectEvent.Reason.JOIN_PROXY);
        run("wl on");
        // The disconnect event is fired directly; online still holds Alex, so isConnected stays
        // true for the rejoin, which the whitelist that is now on turns away.
        pluginManager.callEvent(new PlayerDisconnectEvent(alex));
        join(alex);
        assertEquals(List.of(NOT_WHITELISTED), kicks("Alex"));
    }

    @Test
    void wrongArgumentsGetTheUsageReplies() throws Exception {
        start(true);
        // Map.of has no fixed order, which does not matter, since run clears the console lines
        // before each command and every check stands alone.
        Map.of("wl on a b", "Use: /whitelist on [server]",
                "wl off a b", "Use: /whitelist off [server]",
                "wl add", "Use: /whitelist add <player> [server]",
                "wl remove a b c", "Use: /whitelist remove <player> [server]",
                "wl add-group", "Use: /whitelist add-group <group> [server]",
                "wl remove-group a b c", "Use: /whitelist remove-group <group> [server]",
                "wl clear lobby", "Use: /whitelist clear <server> groups|players",
                "wl clear lobby all", "Use: /whitelist clear <server> groups|players")
                .forEach((line, reply) -> assertEquals(List.of(reply), run(line), line));
    }

    @Test
    void groupCommandsNeedLuckPerms() throws Exception {
        start(false);
        // With no LuckPerms in the plugin map and LuckPermsProvider unregistered, each
        // group-related line gets the same refusal.
        for (String line : List.of("wl add-group vip", "wl remove-group vip", "wl clear lobby groups")) {
            assertEquals(List.of("LuckPerms is not installed on this proxy."), run(line), line);
        }
    }

    // The proxy

    private void start(boolean withLuckPerms) throws Exception {
        // The jar is rewritten on each start, so a second start in a test loads the same classes
        // again.
        jarPluginClasses(plugins.resolve("BungeeList.jar").toFile());
        ProxyServer proxy = mock(ProxyServer.class);
        when(proxy.getLogger()).thenReturn(Logger.getLogger("proxy"));
        when(proxy.getPluginsFolder()).thenReturn(plugins.toFile());
        // getServers hands out the live map, and getServerInfo and getPlayers read their maps per
        // call, so servers and players added after start are seen.
        when(proxy.getServers()).thenReturn(servers);
        when(proxy.getServerInfo(anyString())).thenAnswer(call -> servers.get(call.getArgument(0)));
        when(proxy.getPlayers()).thenAnswer(call -> online.values());
        when(proxy.getPlayer(anyString())).thenAnswer(call -> online.get(call.getArgument(0)));
        // A bare mock: every boolean setting of the proxy config reads false.
        when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
        // The API's own PluginManager, so plugin loading, command dispatch and events run real
        // code; it is stubbed into the proxy only after it exists, since its constructor takes the
        // proxy.
        pluginManager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        // Sets the static ProxyServer instance through reflection, so every start can replace one
        // left by an earlier start in the same JVM.
        Field instance = ProxyServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, proxy);
        if (withLuckPerms) {
            // A mock plugin named LuckPerms goes straight into the manager's private plugins map,
            // so looking it up by name finds it though no LuckPerms jar exists.
            Plugin luckPerms = mock(Plugin.class);
            PluginDescription description = new PluginDescription();
            description.setName("LuckPerms");
            when(luckPerms.getDescription()).thenReturn(description);
            Field loaded = PluginManager.class.getDeclaredField("plugins");
            loaded.setAccessible(true);
            ((Map<String, Plugin>) loaded.get(pluginManager)).put("LuckPerms", luckPerms);
            // LuckPermsProvider is static and outlives a test, so start either registers the mock
            // API or unregisters whatever an earlier test left.
            providerCall("register", luckPermsApi());
        } else {
            providerCall("unregister");
        }
        // Same order as a proxy's startup: detectPlugins reads the jar's plugin description,
        // loadPlugins instantiates the plugin and calls onLoad, enablePlugins calls onEnable.
        pluginManager.detectPlugins(plugins.toFile());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    private static void jarPluginClasses(File jar) throws Exception {
        // The folder of compiled plugin classes comes from the plugin.classes system property,
        // which the build has to set; without it Paths.get gets null and throws.
        Path classes = Paths.get(System.getProperty("plugin.classes"));
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            // The stream is turned into an Iterable so a plain loop can let IOException from the
            // writes escape, which a forEach lambda could not.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the classes folder and use '/', as jar paths must on
                // any platform.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
    }

    private void server(String name) {
        ServerInfo server = mock(ServerInfo.class);
        when(server.getName()).thenReturn(name);
        // The ping answers synchronously on whatever thread called ping, so the plugin's callback
        // has run before ping returns.
        doAnswer(call -> {
            Callback<ServerPing> callback = call.getArgument(0);
            try {
                if (unreachable.contains(name)) {
                    // A failed ping hands the callback no result and an exception whose message
                    // the tests expect players to see.
                    callback.done(null, new ConnectException("Connection refused"));
                } else {
                    callback.done(new ServerPing(), null);
                }
            } finally {
                // Released only after the callback returns, so any connect or kick the plugin does
                // there is recorded before awaitPing wakes; finally keeps the permit coming even
                // when the callback throws.
                pings.release();
            }
            return null;
        }).when(server).ping(any());
        servers.put(name, server);
    }

    private <T extends CommandSender> T sender(Class<T> type, String name, String... permissions) {
        T sender = mock(type);
        List<String> lines = received.computeIfAbsent(name, key -> new ArrayList<>());
        when(sender.getName()).thenReturn(name);
        // A permission counts only if it is in the list given, so CONSOLE holds bungeelist.admin
        // and nothing else.
        when(sender.hasPermission(anyString())).thenAnswer(call -> List.of(permissions).contains(call.getArgument(0)));
        // Only sendMessage(BaseComponent...) is captured; getRawArguments keeps the varargs array
        // as one argument, so index 0 is the whole message.
        doAnswer(call -> lines.add(plain(call.getRawArguments()[0]))).when(sender).sendMessage(any(BaseComponent[].class));
        return sender;
    }

    private ProxiedPlayer player(String name, String... permissions) {
        ProxiedPlayer player = sender(ProxiedPlayer.class, name, permissions);
        // Same UUID formula as uuid below, so Jeb's player mock matches the UUID the LuckPerms
        // mock resolves for him.
        when(player.getUniqueId()).thenReturn(uuid(name));
        // Connected only while online maps the name to this very mock.
        when(player.isConnected()).thenAnswer(call -> online.get(name) == player);
        doAnswer(call -> received.get(name).add("kicked: " + plain(call.getRawArguments()[0])))
                .when(player).disconnect(any(BaseComponent[].class));
        // A plugin's player.connect goes through the same connect helper with reason PLUGIN,
        // firing the event again.
        doAnswer(call -> connect(player, call.getArgument(0), ServerConnectEvent.Reason.PLUGIN))
                .when(player).connect(any(ServerInfo.class));
        return player;
    }

    /** Fires a connect as the proxy does; true when it was cancelled. */
    private boolean connect(ProxiedPlayer player, ServerInfo target, ServerConnectEvent.Reason reason) {
        // Put online before the event fires, so isConnected is already true while the plugin's
        // handlers run.
        online.put(player.getName(), player);
        if (pluginManager.callEvent(new ServerConnectEvent(player, target, reason)).isCancelled()) {
            return true;
        }
        received.get(player.getName()).add("on " + target.getName());
        return false;
    }

    /** A join to the first server while a whitelist is on, which the plugin answers after a ping. */
    private void join(ProxiedPlayer player) throws InterruptedException {
        connect(player, servers.get("lobby"), ServerConnectEvent.Reason.JOIN_PROXY);
        awaitPing();
    }

    private List<String> kicks(String name) {
        // Only the lines the disconnect answer recorded, in the order they came.
        return received.get(name).stream().filter(line -> line.startsWith("kicked: ")).collect(Collectors.toList());
    }

    private void awaitPing() throws InterruptedException {
        // Five seconds without a released permit fails the test; a ping answered but never awaited
        // leaves a spare permit that satisfies the next wait.
        assertTrue(pings.tryAcquire(5, TimeUnit.SECONDS), "no ping answered");
    }

    private List<String> run(String line) {
        // Clears the console's lines first so the returned copy holds only this command's replies;
        // the copy keeps them after a later run clears the list.
        received.get("CONSOLE").clear();
        pluginManager.dispatchCommand(console, line);
        return new ArrayList<>(received.get("CONSOLE"));
    }

    private List<String> tab(String line) {
        List<String> results = new ArrayList<>();
        // Passing a list makes dispatchCommand collect tab completions for the line instead of
        // running the command.
        pluginManager.dispatchCommand(console, line, results);
        return results;
    }

    private static String plain(Object components) {
        // Joins the components' text and strips § colour codes; the cast expects the message to
        // arrive as a BaseComponent array.
        return ChatColor.stripColor(BaseComponent.toPlainText((BaseComponent[]) components));
    }

    private File configFile() {
        // The plugin's data folder is named after the plugin inside the plugins folder.
        return plugins.resolve("BungeeList/config.yml").toFile();
    }

    private Configuration saved() throws Exception {
        // Loads anew from disk on every call, so each check sees what the plugin last saved.
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile());
    }

    // LuckPerms

    private static UUID uuid(String name) {
        // The UUID an offline-mode proxy gives a name; the player mocks and the LuckPerms mock
        // both use it, so their UUIDs agree.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static LuckPerms luckPermsApi() {
        // Deep stubs let whole call chains such as getGroupManager().getGroup be stubbed in one
        // step.
        LuckPerms api = mock(LuckPerms.class, RETURNS_DEEP_STUBS);
        // default has no prefix; vip's prefix carries a colour code.
        Map<String, Group> groups = Map.of("default", group("default", null), "vip", group("vip", "&6[VIP] "));
        when(api.getGroupManager().getGroup(anyString())).thenAnswer(call -> groups.get(call.getArgument(0)));
        when(api.getGroupManager().getLoadedGroups()).thenReturn(Set.copyOf(groups.values()));
        // Only Jeb resolves to a UUID; every other name resolves to null.
        when(api.getUserManager().lookupUniqueId(anyString()))
                .thenAnswer(call -> CompletableFuture.completedFuture(call.getArgument(0).equals("Jeb") ? uuid("Jeb") : null));
        // Each load builds a fresh user mock: Jeb's UUID gives primary group vip with the vip
        // prefix, and any other UUID gives default with no prefix.
        when(api.getUserManager().loadUser(any(UUID.class))).thenAnswer(call -> {
            User user = mock(User.class, RETURNS_DEEP_STUBS);
            boolean jeb = call.getArgument(0).equals(uuid("Jeb"));
            when(user.getCachedData().getMetaData().getPrimaryGroup()).thenReturn(jeb ? "vip" : "default");
            when(user.getCachedData().getMetaData().getPrefix()).thenReturn(jeb ? "&6[VIP] " : null);
            return CompletableFuture.completedFuture(user);
        });
        return api;
    }

    private static Group group(String name, String prefix) {
        Group group = mock(Group.class, RETURNS_DEEP_STUBS);
        when(group.getName()).thenReturn(name);
        when(group.getCachedData().getMetaData().getPrefix()).thenReturn(prefix);
        return group;
    }

    /** LuckPermsProvider keeps register and unregister for the LuckPerms plugin alone. */
    private static void providerCall(String name, Object... args) throws Exception {
        // One argument picks register(LuckPerms) and none picks the no-argument unregister; both
        // are static, so they are invoked with a null target.
        Method method = args.length == 1
                ? LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class)
                : LuckPermsProvider.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null, args);
    }
}
