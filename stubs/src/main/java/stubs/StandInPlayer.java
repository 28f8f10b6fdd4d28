/*
 * Stand-in for a player connected to the stand-in proxy (a ProxiedPlayer), and for the proxy
 * console when it has no permission list (it then has every permission). Messages print as plain
 * text; members nothing calls throw.
 */
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.event.ServerConnectEvent;

class StandInPlayer implements InvocationHandler {
    private final StandInProxy proxy;
    private final String name;
    private final UUID uuid;
    private final List<String> permissions;

    StandInPlayer(StandInProxy proxy, String name, List<String> permissions) {
        this.proxy = proxy;
        this.name = name;
        this.uuid = StandInProxy.offlineUuid(name);
        this.permissions = permissions;
    }

    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "getName":
            case "toString":
                return name;
            case "getUniqueId":
                return uuid;
            case "hashCode":
                return uuid.hashCode();
            case "equals":
                return self == args[0];
            case "hasPermission":
                return permissions == null || permissions.contains((String) args[0]);
            case "getPermissions":
                return permissions;
            case "isConnected":
                return proxy.getPlayer(name) == self;
            case "sendMessage":
            case "sendMessages":
                proxy.print(permissions == null ? text(args) : "[" + name + "] " + text(args));
                return null;
            case "disconnect":
                proxy.drop((ProxiedPlayer) self, name + " was disconnected: " + text(args));
                return null;
            case "connect":
                // Only connect(ServerInfo) is played; ProxiedPlayer's overloads taking a callback
                // or reason throw here.
                if (args.length == 1 && args[0] instanceof ServerInfo) {
                    proxy.connect((ProxiedPlayer) self, (ServerInfo) args[0], ServerConnectEvent.Reason.PLUGIN);
                    return null;
                }
        }
        throw new UnsupportedOperationException("ProxiedPlayer." + method.getName() + " is not played by the stand-in");
    }

    /** The plain text of a message given as strings or components. */
    private static String text(Object[] args) {
        StringBuilder text = new StringBuilder();
        for (Object arg : args) {
            if (arg instanceof String[]) {
                text.append(String.join("\n", (String[]) arg));
            } else if (arg instanceof BaseComponent[]) {
                text.append(BaseComponent.toPlainText((BaseComponent[]) arg));
            } else if (arg instanceof BaseComponent) {
                text.append(((BaseComponent) arg).toPlainText());
            } else if (arg instanceof String) {
                text.append(arg);
            }
        }
        return text.toString();
    }
}
