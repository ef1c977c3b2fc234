// Stand-in for the server, with the console that runs it.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.flattener.ComponentFlattener;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

// Also the console's command sender, with every permission.
public final class Server implements CommandSender {

    private final PluginManager pluginManager = new PluginManager();
    // Who has joined in this run, so that his data survives a rejoin.
    final Map<String, Player> players = new HashMap<>();
    private final List<BooleanSupplier> tasks = new ArrayList<>();
    private final PrintStream out;
    private final JavaPlugin plugin;

    /**
     * Enables the plugin right after creating it, with no onLoad step, which Bukkit has.
     */
    public Server(File root, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins"));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) lines.add(in.nextLine());
            lines.add("stop");
        }).start();
        // A tick between lines, so that each sees what the one before scheduled.
        do {
            server.tick();
        } while (server.handle(lines.poll()));
        System.exit(0);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        print("console", message);
    }

    public void print(String to, Component text) {
        out.println("[" + to + "] " + plain(text));
    }

    private static String plain(Component text) {
        StringBuilder plain = new StringBuilder();
        ComponentFlattener.basic().flatten(text, plain::append);
        return plain.toString();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id))
                .findFirst().orElse(null);
    }

    /**
     * Matches names case-sensitively, while Bukkit's getPlayerExact ignores case.
     */
    public Player getPlayerExact(String name) {
        Player player = players.get(name);
        return player != null && player.isOnline() ? player : null;
    }

    // The task is called every tick until it answers true.
    public void addTask(BooleanSupplier task) {
        tasks.add(task);
    }

    /**
     * Runs every task on this one thread in the order added, whereas Folia runs entity tasks on
     * the thread of the region that owns the entity.
     */
    public void tick() throws InterruptedException {
        Thread.sleep(50);
        for (BooleanSupplier task : new ArrayList<>(tasks)) {
            if (task.getAsBoolean()) tasks.remove(task);
        }
    }

    private Player online(String name) {
        return Objects.requireNonNull(getPlayerExact(name.strip()), name + " is not online");
    }

    // Runs one console line (null: none); false once the server has stopped.
    public boolean handle(String line) throws InterruptedException {
        if (line == null || line.isBlank()) return true;
        // A trailing space leaves an empty argument to complete.
        String[] words = line.split(" +", 4);
        try {
            switch (words[0]) {
                case "join" -> {
                    Player player = players.computeIfAbsent(words[1], name -> new Player(name, this));
                    player.setOnline(true);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    pluginManager.callEvent(new PlayerQuitEvent(online(words[1])));
                    online(words[1]).setOnline(false);
                }
                case "op" -> online(words[1]).setOp(true);
                case "hit", "shoot" -> {
                    Player attacker = online(words[1]);
                    var event = new EntityDamageByEntityEvent(
                            words[0].equals("hit") ? attacker : (Projectile) () -> attacker, online(words[2]));
                    pluginManager.callEvent(event);
                    out.println(event.isCancelled() ? "damage cancelled" : "damage dealt");
                }
                case "cmd", "tab" -> {
                    var command = Objects.requireNonNull(plugin.getCommand(words[2]), "Unknown command " + words[2]);
                    var sender = words[1].equals("console") ? this : online(words[1]);
                    String[] args = words.length > 3 ? words[3].split(" ", -1) : new String[0];
                    if (words[0].equals("cmd")) {
                        command.execute(sender, words[2], args);
                    } else {
                        out.println(command.tabComplete(sender, words[2], args));
                    }
                }
                case "bar" -> online(words[1]).activeBossBars().forEach(bar -> out.println(
                        plain(bar.name()) + " | " + Math.round(bar.progress() * 100) / 100.0 + " | " + bar.color()));
                case "data" -> out.println(Objects.requireNonNull(players.get(words[1]), words[1] + " never joined")
                        .getPersistentDataContainer());
                case "wait" -> {
                    for (long ticks = Long.parseLong(words[1]) * 20; ticks > 0; ticks--) {
                        tick();
                    }
                }
                case "stop" -> {
                    plugin.onDisable();
                    return false;
                }
                default -> out.println("Unknown command " + words[0]);
            }
        } catch (RuntimeException e) {
            out.println(line + ": " + e.getMessage());
        }
        return true;
    }
}
