// Stand-in for the PlaceholderAPI type me.clip.placeholderapi.expansion.manager.LocalExpansionManager: the registry of expansions.
package me.clip.placeholderapi.expansion.manager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public final class LocalExpansionManager {
    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

    public LocalExpansionManager() {}

    public synchronized boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isEmpty() || !expansion.canRegister()) return false;
        // Any expansion already registered under the same identifier is overwritten without
        // notice; PlaceholderAPI fires an ExpansionRegisterEvent on registration, and this stub
        // fires no event.
        expansions.put(id.toLowerCase(Locale.ROOT), expansion);
        return true;
    }
    public synchronized boolean unregister(PlaceholderExpansion expansion) {
        return expansion.getIdentifier() != null && expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }
    public synchronized PlaceholderExpansion getExpansion(String identifier) {
        return identifier == null ? null : expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
    public synchronized Collection<PlaceholderExpansion> getExpansions() { return List.copyOf(expansions.values()); }
}
