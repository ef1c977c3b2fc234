// Stand-in for the server API.
package org.bukkit.persistence;

import java.util.LinkedHashMap;

import org.bukkit.NamespacedKey;

/**
 * Type arguments are ignored here; Bukkit checks stored values against them.
 */
public final class PersistentDataContainer extends LinkedHashMap<NamespacedKey, Object> {

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        put(key, value);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return (C) get(key);
    }

    public boolean has(NamespacedKey key, PersistentDataType<?, ?> type) {
        return containsKey(key);
    }
}
