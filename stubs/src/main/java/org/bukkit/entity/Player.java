// Stand-in for the server API.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;

public final class Player implements Entity, CommandSender, ProjectileSource {

    private final String name;
    private final Server server;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Set<BossBar> bossBars = new HashSet<>();
    private boolean online;
    private boolean playedBefore;
    private boolean op;

    public Player(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public String getName() {
        return name;
    }

    // As an offline-mode server derives it.
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    public boolean isOnline() {
        return online;
    }

    // Quitting saves his data, so he has played before.
    public void setOnline(boolean online) {
        this.online = online;
        playedBefore |= !online;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * Ignores the name and answers op; Bukkit also weighs attachments and each permission's
     * default.
     */
    @Override
    public boolean hasPermission(String name) {
        return op;
    }

    public EntityScheduler getScheduler() {
        return new EntityScheduler(server);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public Set<BossBar> activeBossBars() {
        return bossBars;
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, message);
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }
}
