// Stand-in server implementation of org.bukkit.plugin.PluginManager: plug-in registry and event bus. As on Paper, a
// listener goes into the HandlerList of its event class (or of the nearest superclass declaring getHandlerList), and
// callEvent runs the event's own list (priority order, ignoreCancelled).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class SimplePluginManager implements PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

    /** A new server starts with no listeners: the lists are static, as on Paper, and hosts come one after another. */
    public SimplePluginManager(Server server) {
        this.server = server;
        HandlerList.unregisterAll();
    }

    /** Host helper: records a loaded plug-in so getPlugin/getPlugins/isPluginEnabled see it. */
    public void addPlugin(Plugin plugin) {
        if (plugin != null && !plugins.contains(plugin)) plugins.add(plugin);
    }

    @Override public Plugin getPlugin(String name) {
        if (name == null) return null;
        String n = name.replace(' ', '_');
        for (Plugin p : plugins) if (n.equals(p.getName())) return p;
        return null;
    }
    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    /**
     * Neither the plug-in's services nor its messaging channels are unregistered here, although
     * Bukkit's disablePlugin unregisters both.
     */
    @Override public void disablePlugin(Plugin plugin) {
        if (plugin == null || !plugin.isEnabled()) return;
        try {
            if (plugin instanceof JavaPlugin jp) jp.setEnabled(false);
        } catch (Throwable ex) {
            log(plugin, Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
        }
        callEvent(new PluginDisableEvent(plugin));
        try {
            if (server != null && server.getScheduler() != null) server.getScheduler().cancelTasks(plugin);
        } catch (Throwable ignored) {
        }
        HandlerList.unregisterAll(plugin);
    }

    @Override public void callEvent(Event event) {
        // Each listener runs even when its plug-in is disabled, and the event's async flag is
        // never checked against the thread. Bukkit skips listeners of disabled plug-ins and throws
        // IllegalStateException on a thread mismatch.
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            Plugin plugin = r.getPlugin();
            try {
                r.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                log(plugin, Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + (plugin == null ? "?" : plugin.getName()), cause);
            }
        }
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (listener == null) throw new IllegalArgumentException("Listener cannot be null");
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        // A disabled plug-in may register here, whereas Bukkit throws IllegalPluginAccessException
        // for it.
        Set<String> seen = new HashSet<>();
        List<Method> methods = new ArrayList<>();
        for (Method m : listener.getClass().getMethods()) if (seen.add(signature(m))) methods.add(m);
        // The declared methods of superclasses are scanned as well, so a non-public handler in a
        // parent class registers here, while Bukkit reads only the declared methods of the
        // listener's own class.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods()) if (seen.add(signature(m))) methods.add(m);
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                log(plugin, Level.SEVERE, plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method.toGenericString() + "\" in " + listener.getClass(), null);
                continue;
            }
            Class<? extends Event> type = params[0].asSubclass(Event.class);
            try { method.setAccessible(true); } catch (RuntimeException ignored) { }
            EventExecutor executor = (l, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            };
            handlerList(type).register(new RegisteredListener(listener, executor, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    private static String signature(Method m) {
        StringBuilder sb = new StringBuilder(m.getName()).append('(');
        for (Class<?> p : m.getParameterTypes()) sb.append(p.getName()).append(',');
        return sb.append(')').toString();
    }

    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // There is no enabled check here either, unlike Bukkit, which throws
        // IllegalPluginAccessException.
        if (event == null || listener == null || priority == null || executor == null || plugin == null)
            throw new IllegalArgumentException("registerEvent arguments cannot be null");
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** The list of the event class, or of its nearest superclass that declares a static getHandlerList. */
    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && c != Event.class && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException(e.toString());
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    private static void log(Plugin plugin, Level level, String msg, Throwable ex) {
        Logger log = null;
        try { if (plugin != null) log = plugin.getLogger(); } catch (Throwable ignored) { }
        if (log == null) log = Logger.getLogger("Minecraft");
        log.log(level, msg, ex);
    }
}
