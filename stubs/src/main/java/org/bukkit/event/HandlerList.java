// Stand-in for the Paper API type org.bukkit.event.HandlerList: the listeners of one event class (and of its subclasses that declare no list of their own), in priority order.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> allLists = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() { allLists.add(this); }

    /** Kept after those of a lower or the same priority, so each priority runs in registration order. */
    public synchronized void register(RegisteredListener listener) {
        int at = handlers.size();
        while (at > 0 && handlers.get(at - 1).getPriority().getSlot() > listener.getPriority().getSlot()) at--;
        handlers.add(at, listener);
    }
    public RegisteredListener[] getRegisteredListeners() { return handlers.toArray(new RegisteredListener[0]); }

    public static void unregisterAll() {
        for (HandlerList list : allLists) list.handlers.clear();
    }
    /** Listeners are compared by identity. */
    public static void unregisterAll(Listener listener) {
        for (HandlerList list : allLists) list.handlers.removeIf(r -> r.getListener() == listener);
    }
    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : allLists) list.handlers.removeIf(r -> r.getPlugin() == plugin);
    }
}
