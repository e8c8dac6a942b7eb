// Stand-in for the Paper API type io.papermc.paper.registry.RegistryBuilder (marker for builders of registry values).
package io.papermc.paper.registry;

public interface RegistryBuilder<T> {
}
