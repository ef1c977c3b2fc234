// Stand-in for the server API.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Long, Long> LONG = new PersistentDataType<>() { };
}
