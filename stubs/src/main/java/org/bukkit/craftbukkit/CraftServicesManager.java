// Stand-in server implementation of org.bukkit.plugin.ServicesManager: providers per service, highest priority first.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public class CraftServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        // No ServiceRegisterEvent is fired here, unlike the server's services manager, which calls
        // one for each new registration.
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        Collections.sort(list);
    }

    @Override public synchronized void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> l = providers.get(service);
        // Removing a provider fires no ServiceUnregisterEvent here, where the server's manager
        // fires one for each registration it removes.
        if (l != null) { l.removeIf(r -> r.getProvider() == provider); if (l.isEmpty()) providers.remove(service); }
    }

    @Override public synchronized void unregister(Object provider) {
        providers.values().forEach(l -> l.removeIf(r -> r.getProvider() == provider));
        providers.values().removeIf(List::isEmpty);
    }

    @Override public synchronized <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    @SuppressWarnings("unchecked")
    @Override public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> l = providers.get(service);
        return l == null || l.isEmpty() ? null : (RegisteredServiceProvider<T>) l.get(0);
    }

    @SuppressWarnings("unchecked")

    @Override public synchronized Collection<Class<?>> getKnownServices() { return new ArrayList<>(providers.keySet()); }
}
