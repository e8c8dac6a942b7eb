// Stand-in for the Paper API type io.papermc.paper.registry.RegistryBuilderFactory: only empty(), which OmniPanel calls.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {
    B empty();
}
