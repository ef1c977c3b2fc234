/*
 * On quit, ProtectionManager.handleQuit runs first, and then the DamageListener given at
 * construction forgets the player's last blocked-message time, so a rejoin starts with a fresh
 * one-second throttle.
 */
package com.example.newbieguard.listeners;

import com.example.newbieguard.managers.ProtectionManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class QuitListener implements Listener {

    private final ProtectionManager protectionManager;
    private final DamageListener damageListener;

    public QuitListener(ProtectionManager protectionManager, DamageListener damageListener) {
        this.protectionManager = protectionManager;
        this.damageListener = damageListener;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        protectionManager.handleQuit(event.getPlayer());
        damageListener.forget(event.getPlayer());
    }
}
