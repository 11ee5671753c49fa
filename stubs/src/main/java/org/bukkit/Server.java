// Stand-in for the Bukkit server API: the one running server, its worlds, players and commands; it loads the plugin.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final HelpMap helpMap = new HelpMap();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** Plugin commands by lower-case name and alias. */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("CONSOLE: " + ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** A server in the given folder that prints what players and the console receive to out. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        createWorld("world");
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml from the loader, registers its commands, creates the main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((commandName, spec) -> {
            // Only aliases and usage are read; a command's permission from plugin.yml is never
            // checked before the executor, unlike Bukkit.
            PluginCommand command = new PluginCommand(commandName,
                    (List<String>) spec.getOrDefault("aliases", List.of()),
                    (String) spec.getOrDefault("usage", "/<command>"));
            commands.put(commandName.toLowerCase(), command);
            command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
        });
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
        return plugin;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public HelpMap getHelpMap() {
        return helpMap;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** A player joins, standing in the world named world. */
    public Player addPlayer(String name, boolean op) {
        Player player = new Player(this, name, op, new Location(getWorld("world"), 0, 64, 0));
        players.put(name, player);
        return player;
    }

    public Player getPlayer(String name) {
        return players.get(name);
    }

    public int broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size() + 1;
    }

    /**
     * The first word picks a plugin command by name or alias, or is the server's own help; the
     * executor gets that word as its label. A false answer sends the sender the command's usage.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = getPluginCommand(label);
        if (command != null) {
            if (!command.getExecutor().onCommand(sender, command, label, args)) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
            return true;
        }
        HelpTopic topic = label.equalsIgnoreCase("help") && args.length == 1 ? helpMap.getHelpTopic(args[0]) : null;
        if (topic != null && topic.canSee(sender)) {
            for (String line : topic.getFullText(sender).split("\n")) {
                sender.sendMessage(line);
            }
            return true;
        }
        sender.sendMessage("Unknown command: " + commandLine.trim());
        return false;
    }

    public void print(String line) {
        out.println(line);
    }
}
