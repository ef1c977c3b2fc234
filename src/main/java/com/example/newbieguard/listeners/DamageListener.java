/*
 * Cancels player-versus-player damage around protection. The attacker is the hitting player or a
 * projectile's player shooter, and the hit is cancelled when the victim is protected. A protected
 * attacker who hits an unprotected player either loses protection or, when removeOnAttack is off,
 * has the hit cancelled. A blocked attacker is told at most once per second, timed per UUID in a
 * map that forget clears.
 */
package com.example.newbieguard.listeners;

import com.example.newbieguard.NewbieGuardPlugin;
import com.example.newbieguard.managers.ProtectionManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class DamageListener implements Listener {

    private final ProtectionManager protectionManager;
    // Folia runs the events of different victims on different threads.
    private final Map<UUID, Long> lastBlockedMessage = new ConcurrentHashMap<>();

    public DamageListener(NewbieGuardPlugin plugin, ProtectionManager protectionManager) {
        this.protectionManager = protectionManager;
    }

    /**
     * With ignoreCancelled, a hit already cancelled elsewhere never gets here, so it cannot cost
     * the attacker protection.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Player attacker = event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter ? shooter
                : event.getDamager() instanceof Player player ? player : null;
        if (!(event.getEntity() instanceof Player victim) || attacker == null || attacker.equals(victim)) return;

        // Only a hit that would land costs the attacker his protection.
        boolean cancel = protectionManager.isProtected(victim);
        if (!cancel && protectionManager.isProtected(attacker)) {
            if (protectionManager.removeOnAttack()) {
                protectionManager.removeProtectionSafe(attacker, "protection-removed-attack");
            } else {
                cancel = true;
            }
        }
        if (!cancel) return;
        event.setCancelled(true);
        long now = System.currentTimeMillis();
        // A missing entry counts as 0, so the first block sends the message; a second block within
        // 999 ms, like the shoot right after the hit in the test, stays silent.
        if (now - lastBlockedMessage.getOrDefault(attacker.getUniqueId(), 0L) >= 1000L) {
            lastBlockedMessage.put(attacker.getUniqueId(), now);
            attacker.sendMessage(protectionManager.blockedAttackMessage());
        }
    }

    public void forget(Player player) {
        lastBlockedMessage.remove(player.getUniqueId());
    }
}
