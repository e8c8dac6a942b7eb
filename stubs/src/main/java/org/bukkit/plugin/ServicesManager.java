// Stand-in for the Paper API type org.bukkit.plugin.ServicesManager.
package org.bukkit.plugin;

import java.util.Collection;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregister(Class<?> service, Object provider);
    void unregister(Object provider);
    <T> T load(Class<T> service);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    Collection<Class<?>> getKnownServices();
}
