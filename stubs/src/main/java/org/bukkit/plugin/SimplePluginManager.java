// Stand-in server implementation of org.bukkit.plugin.PluginManager: plug-in registry and event bus (priority order, ignoreCancelled).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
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
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class SimplePluginManager implements PluginManager {
    private static volatile SimplePluginManager current;

    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    public SimplePluginManager(Server server) {
        this.server = server;
        current = this;
    }

    /** Stand-in helper: the manager created last (HandlerList's static calls reach it). */
    public static SimplePluginManager current() { return current; }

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
    @Override public boolean isPluginEnabled(String name) { return isPluginEnabled(getPlugin(name)); }
    @Override public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.contains(plugin) && plugin.isEnabled(); }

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
        unregisterPlugin(plugin);
    }

    @Override public void callEvent(Event event) {
        List<Registration> due = new ArrayList<>();
        for (Registration r : handlers) if (r.type.isInstance(event)) due.add(r);
        due.sort(Comparator.comparingInt(r -> r.listener.getPriority().getSlot()));
        for (Registration r : due) {
            Plugin plugin = r.listener.getPlugin();
            try {
                r.listener.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                log(plugin, Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + (plugin == null ? "?" : plugin.getName()), cause);
            }
        }
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (listener == null) throw new IllegalArgumentException("Listener cannot be null");
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        Set<String> seen = new HashSet<>();
        List<Method> methods = new ArrayList<>();
        for (Method m : listener.getClass().getMethods()) if (seen.add(signature(m))) methods.add(m);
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
            handlers.add(new Registration(type, new RegisteredListener(listener, executor, eh.priority(), plugin, eh.ignoreCancelled())));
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
        if (event == null || listener == null || priority == null || executor == null || plugin == null)
            throw new IllegalArgumentException("registerEvent arguments cannot be null");
        handlers.add(new Registration(event, new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled)));
    }

    /** Stand-in helper for HandlerList.unregisterAll(Listener). Listeners are compared by identity. */
    public void unregisterListener(Listener listener) {
        handlers.removeIf(r -> r.listener.getListener() == listener);
    }

    /** Stand-in helper for HandlerList.unregisterAll(Plugin). */
    public void unregisterPlugin(Plugin plugin) {
        handlers.removeIf(r -> r.listener.getPlugin() == plugin);
    }

    private static void log(Plugin plugin, Level level, String msg, Throwable ex) {
        Logger log = null;
        try { if (plugin != null) log = plugin.getLogger(); } catch (Throwable ignored) { }
        if (log == null) log = Logger.getLogger("Minecraft");
        log.log(level, msg, ex);
    }

    private record Registration(Class<?> type, RegisteredListener listener) { }
}
