/*
 * Boots the plugin by writing the default config, building one ProtectionManager and handing it to
 * the join, quit and damage listeners and the newbie command, so all of them share the same
 * session state. On disable, the manager's shutdown saves leftover time for players it still
 * tracks.
 */
package com.example.newbieguard;

import com.example.newbieguard.commands.NewbieCommand;
import com.example.newbieguard.listeners.DamageListener;
import com.example.newbieguard.listeners.JoinListener;
import com.example.newbieguard.listeners.QuitListener;
import com.example.newbieguard.managers.ProtectionManager;

import org.bukkit.plugin.java.JavaPlugin;

public final class NewbieGuardPlugin extends JavaPlugin {

    private ProtectionManager protectionManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        this.protectionManager = new ProtectionManager(this);

        // The damage listener is built before registration because the quit listener is given this
        // same instance, not a separate one.
        DamageListener damageListener = new DamageListener(this, protectionManager);
        getServer().getPluginManager().registerEvents(new JoinListener(protectionManager), this);
        getServer().getPluginManager().registerEvents(new QuitListener(protectionManager, damageListener), this);
        getServer().getPluginManager().registerEvents(damageListener, this);

        NewbieCommand command = new NewbieCommand(protectionManager);
        getCommand("newbie").setExecutor(command);
        getCommand("newbie").setTabCompleter(command);

        getLogger().info("NewbieGuard enabled (Folia).");
    }

    @Override
    public void onDisable() {
        // Guards the case where onEnable stopped before the manager was assigned.
        if (protectionManager != null) {
            protectionManager.shutdown();
        }
        getLogger().info("NewbieGuard disabled.");
    }

    public ProtectionManager getProtectionManager() {
        return protectionManager;
    }
}
