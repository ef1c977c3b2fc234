// Stand-in for the server API.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
