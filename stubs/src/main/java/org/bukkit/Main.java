// Stand-in for the Bukkit server API: the start. Loads the plugin jar into a server in the current folder,
// then reads console lines from standard input (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."), System.out);
        JavaPlugin plugin = server.loadPlugin(
                new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Main.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+", 7);
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "join" -> server.addPlayer(words[1], words.length > 2 && words[2].equals("op"));
                    case "die" -> {
                        Player player = server.getPlayer(words[1]);
                        player.teleport(new Location(server.createWorld(words[2]), Double.parseDouble(words[3]),
                                Double.parseDouble(words[4]), Double.parseDouble(words[5])));
                        server.getPluginManager().callEvent(new PlayerDeathEvent(player, words.length > 6 ? words[6] : null));
                    }
                    case "as" -> server.dispatchCommand(server.getPlayer(words[1]), line.trim().split("\\s+", 3)[2]);
                    default -> server.dispatchCommand(server.getConsoleSender(), line);
                }
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line.trim() + "': " + e);
            }
        }
        plugin.onDisable();
    }
}
