// Stand-in for Paper's RegistryBuilderFactory (not Paper's code): hands out the builder a new entry starts from.
package io.papermc.paper.registry;

@FunctionalInterface
public interface RegistryBuilderFactory<T, B> {
    B empty();
}
