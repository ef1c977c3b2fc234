// Stand-in for the server API.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    boolean hasPermission(String name);
}
