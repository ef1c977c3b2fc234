/*
 * Tracks timed PvP protection per player. handleJoin or grantProtection starts a Session that
 * holds a wall-clock deadline and a boss bar. A per-player repeating task then runs every 20
 * ticks, saving remaining and total milliseconds into the player's persistent data and refreshing
 * the bar until expire, removeProtection or handleQuit ends it. The sessions map answers
 * isProtected and the remaining-time queries, while the persistent keys carry leftover time across
 * logouts so handleJoin can resume it. Region-thread methods must run on the player's owning
 * thread, and the Safe variants schedule them there.
 */
package com.example.newbieguard.managers;

import com.example.newbieguard.NewbieGuardPlugin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ProtectionManager {

    private final NewbieGuardPlugin plugin;
    /**
     * Stored values are milliseconds, so a saved remaining time resumes exactly on the next join.
     */
    private final NamespacedKey remainingKey;
    private final NamespacedKey totalKey;

    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacyAmpersand();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Concurrent map because entries are added, read and removed from the tasks and listeners of
     * many players' region threads; keyed by UUID, one Session per player.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public ProtectionManager(NewbieGuardPlugin plugin) {
        this.plugin = plugin;
        this.remainingKey = new NamespacedKey(plugin, "newbie_remaining_millis");
        this.totalKey = new NamespacedKey(plugin, "newbie_total_millis");
    }

    /**
     * deadline is an absolute System.currentTimeMillis value, so remaining time is recomputed on
     * every read rather than decremented; totalMillis is the denominator for bar progress.
     */
    private static final class Session {
        ScheduledTask task;
        BossBar bossBar;
        long deadline;
        long totalMillis;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Config helpers
    // ---------------------------------------------------------------------------------------------------------------

    private long durationMillis() {
        // Config minutes converted to milliseconds; the default 60 gives 3,600,000.
        return plugin.getConfig().getLong("protection-duration-minutes", 60) * 60_000L;
    }

    public long defaultMinutes() {
        return plugin.getConfig().getLong("protection-duration-minutes", 60);
    }

    public boolean removeOnAttack() {
        return plugin.getConfig().getBoolean("remove-on-attack", true);
    }

    /**
     * Remaining time above this is shown green; the default 10 minutes is 600,000 ms.
     */
    private long greenThresholdMillis() {
        return plugin.getConfig().getLong("bossbar.green-threshold-minutes", 10) * 60_000L;
    }

    /**
     * Remaining time above this but not above the green threshold is yellow, and at or below it is
     * red.
     */
    private long yellowThresholdMillis() {
        return plugin.getConfig().getLong("bossbar.yellow-threshold-minutes", 5) * 60_000L;
    }

    /**
     * Reads messages.<path>, falling back to an empty string, replaces each {key} with its value
     * and then parses & color codes; for example, duration 60 puts 60 where {duration} stood.
     */
    private Component msg(String path, Map<String, String> placeholders) {
        String raw = plugin.getConfig().getString("messages." + path, "");
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            raw = raw.replace("{" + e.getKey() + "}", e.getValue());
        }
        return legacy.deserialize(raw);
    }

    private long readLong(Player player, NamespacedKey key) {
        Long v = player.getPersistentDataContainer().get(key, PersistentDataType.LONG);
        // A missing key reads as 0, which handleJoin treats as no saved protection.
        return v == null ? 0L : v;
    }

    private void writeState(Player player, long remainingMillis, long totalMillis) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        pdc.set(remainingKey, PersistentDataType.LONG, remainingMillis);
        pdc.set(totalKey, PersistentDataType.LONG, totalMillis);
    }

    private void clearState(Player player) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        pdc.remove(remainingKey);
        pdc.remove(totalKey);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Join / lifecycle
    // ---------------------------------------------------------------------------------------------------------------

    public void handleJoin(Player player) {
        // A first join gets the full configured duration plus the start announcement.
        if (!player.hasPlayedBefore()) {
            long total = durationMillis();
            startProtection(player, total, total, true);
            return;
        }

        long remaining = readLong(player, remainingKey);
        if (remaining > 0) {
            long total = readLong(player, totalKey);
            // Saved data without a total uses the larger of remaining and the configured duration,
            // so remaining/total stays at most 1; for example, 90 minutes left with the default 60
            // gives a 90-minute total.
            if (total <= 0) total = Math.max(remaining, durationMillis());
            startProtection(player, remaining, total, false);
        } else if (player.getPersistentDataContainer().has(remainingKey, PersistentDataType.LONG)
                || player.getPersistentDataContainer().has(totalKey, PersistentDataType.LONG)) {
            // Zero or negative saved time leaves stale keys behind, so they are removed here.
            clearState(player);
        }
    }

    public void grantProtectionSafe(Player target, long minutes) {
        // Runs on the player's entity scheduler so the region-thread method executes on the thread
        // that owns the player; the null retired callback means nothing runs if the player is gone
        // first.
        target.getScheduler().run(plugin, t -> grantProtection(target, minutes), null);
    }

    public void removeProtectionSafe(Player target, String reasonMessagePath) {
        target.getScheduler().run(plugin, t -> removeProtection(target, reasonMessagePath), null);
    }

    // Region-thread only
    public void grantProtection(Player player, long minutes) {
        // Cancels and hides any running session first so its task stops ticking before the new
        // session starts.
        Session existing = sessions.remove(player.getUniqueId());
        if (existing != null) {
            if (existing.task != null) existing.task.cancel();
            player.hideBossBar(existing.bossBar);
        }
        // The granted time becomes both remaining and total, so the bar restarts full.
        long total = minutes * 60_000L;
        startProtection(player, total, total, true);
    }

    private void startProtection(Player player, long remaining, long total, boolean announce) {
        // Non-positive time starts nothing and leaves the sessions map unchanged.
        if (remaining <= 0) return;

        Session session = new Session();
        session.totalMillis = total;
        // Rebased on the current clock, so offline time is not counted: a player who left with 20
        // minutes resumes with 20.
        session.deadline = System.currentTimeMillis() + remaining;
        session.bossBar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS);
        sessions.put(player.getUniqueId(), session);

        // Saved at once so the persistent values are set before the first tick, 20 ticks later.
        writeState(player, remaining, total);

        player.showBossBar(session.bossBar);
        updateBossBar(player, session);

        if (announce) {
            // Truncated whole minutes, so 90,500 ms announces 1.
            long minutes = remaining / 60_000L;
            player.sendMessage(msg("protection-start", Map.of("duration", String.valueOf(minutes))));
        }

        // Entity-bound tasks run on the player's owning thread (Folia-safe).
        session.task = player.getScheduler().runAtFixedRate(
                plugin, scheduledTask -> tick(player), () -> { }, 20L, 20L);
    }

    private void tick(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;

        // An offline player only has the task stopped; the session stays until handleQuit removes
        // it and saves the remaining time.
        if (!player.isOnline()) {
            if (session.task != null) session.task.cancel();
            return;
        }

        // A passed deadline ends protection through expire; otherwise the remaining time is saved
        // each run so the persistent copy follows the live deadline.
        long remaining = session.deadline - System.currentTimeMillis();
        if (remaining <= 0) {
            expire(player);
            return;
        }

        writeState(player, remaining, session.totalMillis);
        updateBossBar(player, session);
    }

    private void updateBossBar(Player player, Session session) {
        // Clamped at 0 so a call after the deadline never shows negative time.
        long remaining = Math.max(0, session.deadline - System.currentTimeMillis());

        session.bossBar.name(buildBossBarName(remaining));

        long total = session.totalMillis;
        // Fraction of the total left, clamped to 0..1; 15 of 60 minutes gives 0.25, and a total of
        // 0 gives an empty bar.
        float progress = total <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) remaining / total));
        session.bossBar.progress(progress);

        BossBar.Color color;
        // Uses the same thresholds as buildBossBarName so the bar color and text gradient change
        // together; with defaults, over 10 minutes is green, over 5 is yellow and the rest is red.
        if (remaining > greenThresholdMillis()) {
            color = BossBar.Color.GREEN;
        } else if (remaining > yellowThresholdMillis()) {
            color = BossBar.Color.YELLOW;
        } else {
            color = BossBar.Color.RED;
        }
        // The color is set only when it differs, so an unchanged color is not reassigned every
        // second.
        if (session.bossBar.color() != color) {
            session.bossBar.color(color);
        }
    }

    private Component buildBossBarName(long remaining) {
        // Keep stable gradients so only inserted numbers "change color"
        String labelGradient = "#e0eafc:#8ec5fc";

        String timeGradient;
        if (remaining > greenThresholdMillis()) {
            timeGradient = "#a8ff78:#5ef2c0:#78ffd6";
        } else if (remaining > yellowThresholdMillis()) {
            timeGradient = "#f6d365:#fcb583:#fda085";
        } else {
            timeGradient = "#ffb6c1:#ff8a9b:#ff5858";
        }

        // Config template that may contain {time}, {minutes} and {seconds}.
        String raw = plugin.getConfig().getString("messages.bossbar-format", "PvP Protection — Time left {time}");
        // strip legacy & codes because we render via MiniMessage
        raw = raw.replaceAll("&[0-9a-fk-orA-FK-OR]", "");
        // {minutes} is truncated and {seconds} is the remainder within the minute, so 125,400 ms
        // gives 2 and 5.
        raw = raw.replace("{minutes}", String.valueOf(remaining / 60_000L));
        raw = raw.replace("{seconds}", String.valueOf((remaining / 1000L) % 60));

        // Escaping stops config and time text from being read as MiniMessage tags, so only the
        // gradient tags built here take effect.
        String timeText = miniMessage.escapeTags(formatTime(remaining));

        StringBuilder mm = new StringBuilder();
        mm.append("<!bold><!italic>");

        // Only the first {time} is split out: the prefix and suffix get the label gradient, and
        // the time gets the threshold-banded gradient.
        int idx = raw.indexOf("{time}");
        if (idx >= 0) {
            String prefix = raw.substring(0, idx);
            String suffix = raw.substring(idx + "{time}".length());

            prefix = miniMessage.escapeTags(prefix);
            suffix = miniMessage.escapeTags(suffix);

            mm.append("<gradient:").append(labelGradient).append('>').append(prefix).append("</gradient>");
            mm.append("<gradient:").append(timeGradient).append('>').append(timeText).append("</gradient>");
            mm.append("<gradient:").append(labelGradient).append('>').append(suffix).append("</gradient>");
        } else {
            // No placeholder: gradient whole line
            String safe = miniMessage.escapeTags(raw);
            mm.append("<gradient:").append(labelGradient).append('>').append(safe).append("</gradient>");
        }

        return miniMessage.deserialize(mm.toString());
    }

    private String formatTime(long remainingMillis) {
        // Rounds up to whole seconds so the display shows 1s until the very end; 61,001 ms becomes
        // 62 seconds, shown as 1m 2s.
        long totalSeconds = (remainingMillis + 999L) / 1000L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    private void expire(Player player) {
        // On a natural end the state is cleared and the player is told, unlike handleQuit, which
        // keeps leftover time.
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) {
            if (session.task != null) session.task.cancel();
            player.hideBossBar(session.bossBar);
        }
        clearState(player);
        player.sendMessage(msg("protection-expired", Map.of()));
    }

    public void handleQuit(Player player) {
        Session session = sessions.remove(player.getUniqueId());
        if (session == null) return;

        // Remaining time is measured before cancelling; a positive value is saved for the next
        // join, otherwise the keys are dropped.
        long remaining = session.deadline - System.currentTimeMillis();
        if (session.task != null) session.task.cancel();
        player.hideBossBar(session.bossBar);

        if (remaining > 0) {
            writeState(player, remaining, session.totalMillis);
        } else {
            clearState(player);
        }
    }

    public void removeProtection(Player player, String reasonMessagePath) {
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) {
            if (session.task != null) session.task.cancel();
            player.hideBossBar(session.bossBar);
        }
        clearState(player);
        // A null path removes protection without sending a message.
        if (reasonMessagePath != null) {
            player.sendMessage(msg(reasonMessagePath, Map.of()));
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------------------------------------------------------

    public boolean isProtected(Player player) {
        Session session = sessions.get(player.getUniqueId());
        // Requires a deadline still in the future, so a session past its deadline counts as
        // unprotected even before its tick calls expire.
        return session != null && (session.deadline - System.currentTimeMillis()) > 0;
    }

    public long remainingMinutes(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return 0;
        long remaining = session.deadline - System.currentTimeMillis();
        // Rounds up to whole minutes: 60,001 ms reports 2, and 1 ms reports 1.
        return remaining <= 0 ? 0 : (remaining + 59_999L) / 60_000L;
    }

    public String remainingDisplay(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return null;
        long remaining = session.deadline - System.currentTimeMillis();
        // Returns null rather than text when there is no session or no time left.
        return remaining <= 0 ? null : formatTime(remaining);
    }

    public Component blockedAttackMessage() {
        return msg("blocked-attack", Map.of());
    }

    public void shutdown() {
        // Each tracked player still online goes through handleQuit, which saves leftover time; a
        // ConcurrentHashMap key set tolerates handleQuit removing entries during this loop, and
        // clear then drops sessions of players not found.
        for (UUID id : sessions.keySet()) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) {
                handleQuit(player);
            }
        }
        sessions.clear();
    }
}
