// Stand-in for the server API.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    public static Player getPlayerExact(String name) {
        // This is case-sensitive here; Bukkit's getPlayerExact ignores case.
        return server.getPlayerExact(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.players.values().stream().filter(Player::isOnline).toList();
    }
}
