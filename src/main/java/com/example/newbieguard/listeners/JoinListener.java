/*
 * Hands each player join, whether first or returning, to ProtectionManager.handleJoin; the
 * listener keeps no state and filters nothing.
 */
package com.example.newbieguard.listeners;

import com.example.newbieguard.managers.ProtectionManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class JoinListener implements Listener {

    private final ProtectionManager protectionManager;

    public JoinListener(ProtectionManager protectionManager) {
        this.protectionManager = protectionManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        protectionManager.handleJoin(event.getPlayer());
    }
}
