// Stand-in for the server API.
package org.bukkit.configuration.file;

import java.util.Map;
import java.util.Objects;

/**
 * Walks dotted keys through nested maps, returning the default on misses.
 */
public record FileConfiguration(Object root) {

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return node;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public String getString(String path, String def) {
        return Objects.toString(get(path), def);
    }
}
