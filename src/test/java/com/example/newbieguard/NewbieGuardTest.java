/*
 * Drives the plugin end to end through the stub Server's console lines and compares everything
 * printed. Each line is handled and then followed by one tick, so tasks it scheduled have run
 * before the next line. The output is then normalised and cleared.
 */
package com.example.newbieguard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class NewbieGuardTest {

    @TempDir
    File root;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    // Console lines, a tick apart as the console runs them; the time left's last digits vary.
    private String run(String... lines) throws Exception {
        // The server is built on first use; setting it back to null makes the next run start a
        // fresh server on the same folder, which rereads config.yml and knows no players.
        if (server == null) server = new Server(root, new PrintStream(output, true, "UTF-8"));
        for (String line : lines) {
            server.handle(line);
            server.tick();
        }
        // Key prefixes are stripped and the time left is cut to three digits, so
        // newbieguard:newbie_remaining_millis=3599950 prints as remaining_millis=359~.
        String printed = output.toString("UTF-8").replaceAll("newbieguard:newbie_", "")
                .replaceAll("(remaining_millis=\\d{3})\\d+", "$1~");
        output.reset();
        return printed;
    }

    @Test
    void firstJoinProtectsAndQuitRejoinAndStopKeepTheTimeLeft() throws Exception {
        // The rejoin prints nothing, and after stop there is no bar line, while the stored time
        // still lies between 3590000 and 3599999 ms.
        assertEquals("""
                [Al] You are safe from PvP for 60 minutes.
                PvP Protection — Time left 60m 0s | 1.0 | GREEN
                {remaining_millis=359~, total_millis=3600000}
                {remaining_millis=359~, total_millis=3600000}
                """, run("join Al", "bar Al", "quit Al", "data Al", "join Al", "stop", "bar Al", "data Al"));
    }

    @Test
    void storedTimeResumesSilentlyAndExpires() throws Exception {
        // After the admin removal, the 1500 ms written below is what the rejoin resumes: it shows
        // as 2s with no greeting, ends within the 40 ticks of wait 2, and leaves no data.
        run("join Al", "cmd console newbie remove Al");
        Bukkit.getPlayerExact("Al").getPersistentDataContainer()
                .put(new NamespacedKey("newbieguard", "newbie_remaining_millis"), 1500L);
        assertEquals("PvP Protection — Time left 2s | 0.0 | RED\n[Al] Your PvP protection ended.\n{}\n",
                run("quit Al", "join Al", "bar Al", "wait 2", "bar Al", "data Al"));
    }

    @Test
    void pvpIsBlockedAroundProtectedPlayers() throws Exception {
        run("join Al", "join Bo");
        // The shoot comes within a second of Bo's first block, so only damage cancelled prints;
        // then protected Al hits unprotected Bo, loses protection, and the hit lands.
        assertEquals("""
                [Bo] PvP blocked: newbie protection.
                damage cancelled
                [console] Removed Bo's protection.
                [Bo] An admin removed your PvP protection.
                damage cancelled
                damage dealt
                [Al] You attacked: PvP protection lost.
                damage dealt
                """, run("hit Bo Al", "cmd console newbie remove Bo", "shoot Bo Al", "hit Al Bo", "hit Bo Al"));
        var config = root.toPath().resolve("plugins/NewbieGuard/config.yml");
        // With the attack setting off after a restart, a protected attacker's hit on an
        // unprotected player is cancelled instead, while hitting oneself still deals damage.
        Files.writeString(config, Files.readString(config).replace("attack: true", "attack: false"));
        server = null;
        run("join Cy", "join Di", "cmd console newbie remove Di");
        assertEquals("damage dealt\n[Cy] PvP blocked: newbie protection.\ndamage cancelled\n",
                run("hit Cy Cy", "hit Cy Di"));
    }

    @Test
    void commandServesAdminsAndRefusesMistakes() throws Exception {
        run("join Al", "join Bo");
        // Completion shows only check until Al is op, and give without minutes uses the configured
        // default, 60 here.
        assertEquals("""
                [console] Only a player has time left.
                [Al] You may not give protection.
                [Al] Use check, give or remove.
                [Al] Name a player.
                [Al] Zed is not online.
                [check]
                [check, give, remove]
                [Bo]
                [Al] Minutes must be above 0.
                [Al] Gave Bo 6 minute(s).
                [Bo] You are safe from PvP for 6 minutes.
                PvP Protection — Time left 6m 0s | 1.0 | YELLOW
                [Bo] Your protection ends in 6m 0s.
                [Al] Bo has 6 minute(s) left.
                [Al] Removed Bo's protection.
                [Bo] An admin removed your PvP protection.
                [Bo] You are not protected.
                [Al] Gave Bo 60 minute(s).
                [Bo] You are safe from PvP for 60 minutes.
                """, run("cmd console newbie", "cmd Al newbie give Bo 5", "cmd Al newbie fly", "cmd Al newbie check",
                "cmd Al newbie check Zed", "tab Al newbie ", "op Al", "tab Al newbie ", "tab Al newbie give B",
                "cmd Al newbie give Bo x", "cmd Al newbie give Bo 6", "bar Bo", "cmd Bo newbie",
                "cmd Al newbie check Bo", "cmd Al newbie remove Bo", "cmd Bo newbie", "cmd Al newbie give Bo"));
    }
}
