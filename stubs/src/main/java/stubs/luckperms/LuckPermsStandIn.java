/*
 * Stand-in for the LuckPerms plugin, which no registry here serves (only its API is). It serves
 * the API members other plugins call, from the groups and users in its data.yml (stubs/
 * luckperms.yml): user lookups by name, users' primary group, prefix and suffix, groups by name.
 * It registers its API with LuckPermsProvider when loaded, before any plugin is enabled.
 * Members nothing calls throw.
 */
package stubs.luckperms;

import static stubs.StandInProxy.answering;
import static stubs.StandInProxy.offlineUuid;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class LuckPermsStandIn extends Plugin {
    private Configuration data;
    private final Map<String, Group> groups = new LinkedHashMap<>();

    @Override
    public void onLoad() {
        try {
            data = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "data.yml"));
        } catch (IOException e) {
            throw new IllegalStateException("LuckPerms stand-in needs " + getDataFolder() + "/data.yml", e);
        }
        for (String name : data.getSection("groups").getKeys()) {
            groups.put(name, answering(Group.class, Map.of(
                    "getName", args -> name,
                    "getCachedData", args -> cachedData(name))));
        }
        UserManager users = answering(UserManager.class, Map.of(
                "lookupUniqueId", args -> CompletableFuture.completedFuture(lookup((String) args[0])),
                "loadUser", args -> CompletableFuture.completedFuture(user((UUID) args[0]))));
        GroupManager groupManager = answering(GroupManager.class, Map.of(
                "getGroup", args -> groups.get(((String) args[0]).toLowerCase()),
                "getLoadedGroups", args -> Set.copyOf(groups.values())));
        LuckPerms api = answering(LuckPerms.class, Map.of(
                "getUserManager", args -> users,
                "getGroupManager", args -> groupManager));
        providerCall("register", api);
    }

    @Override
    public void onDisable() {
        providerCall("unregister");
    }

    /** LuckPermsProvider keeps register and unregister for the LuckPerms plugin alone. */
    private static void providerCall(String name, Object... args) {
        try {
            Method method = name.equals("register")
                    ? LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class)
                    : LuckPermsProvider.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The UUID of a known user, by name in any case; null for a name it does not know. */
    private UUID lookup(String name) {
        return data.getSection("users").getKeys().stream()
                .filter(user -> user.equalsIgnoreCase(name))
                .map(user -> offlineUuid(user))
                .findFirst().orElse(null);
    }

    /** A user by UUID; an unknown UUID loads as a new user in "default". */
    private User user(UUID uuid) {
        String group = data.getSection("users").getKeys().stream()
                .filter(name -> offlineUuid(name).equals(uuid))
                .map(name -> data.getString("users." + name))
                .findFirst().orElse("default");
        return answering(User.class, Map.of(
                "getUniqueId", args -> uuid,
                "getPrimaryGroup", args -> group,
                "getCachedData", args -> cachedData(group)));
    }

    /** Meta data of a group, and of a user whose primary group it is: prefix and suffix are the group's. */
    private CachedDataManager cachedData(String group) {
        CachedMetaData meta = answering(CachedMetaData.class, Map.of(
                "getPrimaryGroup", args -> group,
                "getPrefix", args -> data.getString("groups." + group + ".prefix", null),
                "getSuffix", args -> data.getString("groups." + group + ".suffix", null)));
        return answering(CachedDataManager.class, Map.of("getMetaData", args -> meta));
    }
}
