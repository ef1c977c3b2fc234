/*
 * Handles the newbie command: with no arguments it reports the sender's own time left, while
 * check, give or remove act on the online player named second. Each branch only picks the reply,
 * which is sent once at the end. Check is open to everyone; give and remove need
 * newbieguard.admin. Tab completion offers the subcommands the sender may use, then online names,
 * matched by the typed prefix.
 */
package com.example.newbieguard.commands;

import com.example.newbieguard.managers.ProtectionManager;

import java.util.List;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class NewbieCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("check", "give", "remove");

    private final ProtectionManager protectionManager;

    public NewbieCommand(ProtectionManager protectionManager) {
        this.protectionManager = protectionManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length == 0 ? "" : args[0];
        Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
        String answer;
        if (args.length == 0) {
            // A console sender gets an empty string, which the next line answers with the
            // only-a-player reply; a null from remainingDisplay means unprotected.
            String left = sender instanceof Player player ? protectionManager.remainingDisplay(player) : "";
            answer = left == null ? "You are not protected." : left.isEmpty() ? "Only a player has time left."
                    : "Your protection ends in " + left + ".";
        } else if (!SUBCOMMANDS.contains(sub)) {
            answer = "Use check, give or remove.";
        } else if (!mayUse(sender, sub)) {
            // This is reached only for a known subcommand and before the target is checked, so a
            // non-admin's give is refused whatever name follows.
            answer = "You may not " + sub + " protection.";
        } else if (target == null) {
            answer = args.length < 2 ? "Name a player." : args[1] + " is not online.";
        } else if (sub.equals("check")) {
            answer = target.getName() + " has " + protectionManager.remainingMinutes(target) + " minute(s) left.";
        } else if (sub.equals("remove")) {
            protectionManager.removeProtectionSafe(target, "protection-removed-admin");
            answer = "Removed " + target.getName() + "'s protection.";
        } else {
            // Anything but a whole number above 0 counts as 0, which is refused.
            long minutes = args.length < 3 ? protectionManager.defaultMinutes()
                    : args[2].matches("\\d{1,9}") ? Long.parseLong(args[2]) : 0;
            // Nine digits at most keeps Long.parseLong from overflowing: "6" gives 6, while "x",
            // "-6" or a ten-digit number give 0, and then only the refusal is sent.
            if (minutes > 0) protectionManager.grantProtectionSafe(target, minutes);
            answer = minutes > 0 ? "Gave " + target.getName() + " " + minutes + " minute(s)."
                    : "Minutes must be above 0.";
        }
        sender.sendMessage(Component.text(answer));
        return true;
    }

    private static boolean mayUse(CommandSender sender, String sub) {
        return sub.equals("check") || sender.hasPermission("newbieguard.admin");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Names are offered for any second argument, whatever the first one was.
        Stream<String> options = args.length == 1 ? SUBCOMMANDS.stream().filter(sub -> mayUse(sender, sub))
                : args.length == 2 ? Bukkit.getOnlinePlayers().stream().map(Player::getName) : Stream.empty();
        // With no arguments the stream is empty, so args is never indexed; an empty last argument
        // matches every option.
        return options.filter(option -> option.startsWith(args[args.length - 1])).toList();
    }
}
