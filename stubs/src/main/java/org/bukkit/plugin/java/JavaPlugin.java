// Stand-in for the server API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private Map<String, Object> description;
    private File configFile;
    private FileConfiguration config;

    // Called by the server once it has created the main class.
    public final void init(Server server, Map<String, Object> description, File pluginsFolder) {
        this.server = server;
        this.description = description;
        this.configFile = new File(pluginsFolder, getName() + "/config.yml");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return (String) description.get("name");
    }

    public Server getServer() {
        return server;
    }

    /**
     * Returns a plain named Logger, without the plugin-name prefix of Bukkit's plugin logger.
     */
    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    // Null for a command that plugin.yml does not declare.
    public PluginCommand getCommand(String name) {
        return description.get("commands") instanceof Map<?, ?> declared && declared.containsKey(name)
                ? commands.computeIfAbsent(name, n -> new PluginCommand()) : null;
    }

    public void saveDefaultConfig() {
        try {
            configFile.getParentFile().mkdirs();
            if (!configFile.exists()) Files.copy(getClass().getResourceAsStream("/config.yml"), configFile.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the file once and, unlike Bukkit, sets no defaults from the jar's config.yml.
     */
    public FileConfiguration getConfig() {
        try {
            if (config == null) config = new FileConfiguration(new Yaml().load(Files.readString(configFile.toPath())));
            return config;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
