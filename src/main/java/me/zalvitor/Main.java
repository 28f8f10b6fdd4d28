/*
 * Entry point of a BungeeCord proxy plugin that manages server whitelists. On enable it stores
 * itself as a static singleton, caches the whitelist manager, loads config.yml, detects the
 * LuckPerms plugin and keeps its API, then registers the whitelist command and the server-connect
 * listener. Static getters give the other classes access to the instance, the manager and the
 * LuckPerms API. The order matters: the instance is set before the command is built, because the
 * command's field initializer reads it.
 */
package me.zalvitor;

import java.io.File;
import java.util.Optional;

import me.zalvitor.commands.WhitelistCommand;
import me.zalvitor.listeners.onServerConnectEvent;
import me.zalvitor.managers.ConfigurationManager;
import me.zalvitor.managers.WLManager;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin {
    private static Main instance;
    private static File f;
    /**
     * Public flag that the command checks before any LuckPerms lookup. It is set true only in
     * loadDependencies and otherwise stays false.
     */
    public static Boolean isLuckPermsPresent = false;
    private static WLManager wlm;
    /**
     * Assigned only in loadDependencies, when the LuckPerms plugin is found and the provider
     * returns an API; until then the field holds null.
     */
    private static Optional<LuckPerms> LuckPermsApi;

    @Override
    public void onEnable() {
        // Must run before WhitelistCommand is constructed, since that class reads
        // Main.getInstance() in a field initializer.
        setInstance(this);

        // The manager comes from WLManager's own static accessor, so Main and WhitelistCommand
        // hold the same object that getWlm returns.
        setWLManager();

        getLogger().info("## BungeeList | Version 1.0 | By: Example Studio/Sam ##");

        // manage config.yml
        ConfigurationManager.loadConfig();

        // Plugin dependencies
        loadDependencies();

        // Register plugin commands
        this.getProxy().getPluginManager().registerCommand(this, new WhitelistCommand());

        // Register plugin listener(s) events
        this.getProxy().getPluginManager().registerListener(this, new onServerConnectEvent());
    }

    /**
     * Presence is judged by whether the proxy's plugin manager knows a plugin named "LuckPerms".
     */
    private void loadDependencies() {
        // Manage LuckPerms (dependency)
        Plugin luckPermsPlugin = this.getProxy().getPluginManager().getPlugin("LuckPerms");
        if (luckPermsPlugin != null) {
            this.getLogger().info("## Hooks LuckPerms provider registered");
            // The flag is raised before the provider is queried, so it reflects plugin presence
            // alone.
            isLuckPermsPresent = true; // activate boolean

            // register luckperms var
            LuckPerms api = LuckPermsProvider.get();
            if (api != null) {
                LuckPermsApi = Optional.of(api);
            }
        }
    }

    // Utils
    public static Main getInstance() {
        return instance;
    }

    public static Optional<LuckPerms> getLuckPermsApi() {
        return LuckPermsApi;
    }

    private static void setInstance(Main instance) {
        Main.instance = instance;
    }

    private static void setWLManager() {
        wlm = WLManager.getWlm();
    }

    public static WLManager getWLManager() {
        return wlm;
    }
}
