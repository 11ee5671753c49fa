/*
 * Runs the GraveTracker plugin inside the Server class and checks what it prints, what it writes
 * to config.yml and what it puts in its logs folder. Each test calls start first. start makes a
 * new server folder under the JUnit directory, loads plugin.yml and the main class from the test
 * class path, and adds Steve as a non-op and Alex as an op. die and run both clear the shared
 * output buffer before they act, so the lines a test reads come from that one step. A test may
 * call start again to restart with another config in a fresh folder.
 */
package com.example.gravetracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plugin as the stand-in server loads it and drives it as a server would. */
class GraveTrackerPluginTest {
    private static final List<String> HELP = List.of("==== GraveTracker Commands ====",
            "/deathlist - Show your recent death locations.", "/recentgraves - Same as /deathlist.",
            "/deaths - Same as /deathlist.");
    /**
     * Only ops are expected to see these lines, after HELP.
     */
    private static final List<String> ADMIN_HELP = List.of("/deathlist <player> - Show another player's death locations.",
            "/tpgrave <player> - Teleport to the last grave.", "/cleargraves - Clear all grave records.");

    /**
     * JUnit gives each test a new empty directory, so the first start in a test always gets
     * server0.
     */
    @TempDir
    File root;
    private File pluginFolder;
    /**
     * Every server started in a test prints into this one buffer: chat lines prefixed with the
     * receiver's name, console lines prefixed with CONSOLE, and teleport notices.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;
    private Player steve;
    private Player alex;

    /** A fresh server folder, with config.yml written first unless config is null. */
    private void start(String config) throws Exception {
        // The folder is numbered by how many entries root already holds, so a second start gets
        // server1 beside server0 and does not read the earlier config or logs.
        File folder = new File(root, "server" + root.list().length);
        pluginFolder = new File(folder, "plugins/GraveTracker");
        // The file has to exist before loadPlugin, because loadPlugin enables the plugin straight
        // away and the tests expect these settings to apply from the start.
        if (config != null) {
            pluginFolder.mkdirs();
            Files.writeString(new File(pluginFolder, "config.yml").toPath(), config);
        }
        server = new Server(folder, new PrintStream(output, true, UTF_8));
        server.loadPlugin(getClass().getClassLoader());
        // Both players join at x = 0 in world, which the refusal test relies on when it checks
        // that Alex was never moved.
        steve = server.addPlayer("Steve", false);
        alex = server.addPlayer("Alex", true);
    }

    private void die(Player player, int x, String message) {
        die(player, server.getWorld("world"), x, message);
    }

    private void die(Player player, World world, int x, String message) {
        // Y and Z are fixed at 64 and -5, so a death at x = 10 reads [10, 64, -5].
        player.teleport(new Location(world, x, 64, -5));
        // The reset comes after the teleport, so printed() holds only what the death handler sent
        // and not the "now stands at" line.
        output.reset();
        server.getPluginManager().callEvent(new PlayerDeathEvent(player, message));
    }

    /** The lines printed since the last reset. */
    private List<String> printed() {
        // Empty output gives an empty list.
        return output.toString(UTF_8).lines().toList();
    }

    /** What the command printed, with the sender's own name taken off its messages. */
    private List<String> run(CommandSender sender, String commandLine) {
        output.reset();
        server.dispatchCommand(sender, commandLine);
        // Only a leading "Name: " is removed. Alex's teleport notice "Alex now stands at ..." does
        // not match that prefix, so it stays whole.
        return printed().stream().map(line -> line.replaceFirst("^" + sender.getName() + ": ", "")).toList();
    }

    private List<String> log(String name) throws Exception {
        // Reads from the plugin folder of the latest start.
        return Files.readAllLines(new File(pluginFolder, "logs/" + name).toPath());
    }

    @Test
    void enableAddsConfigKeysAndCreatesTheDailyLog() throws Exception {
        start(null);
        String config = Files.readString(new File(pluginFolder, "config.yml").toPath());
        assertTrue(config.startsWith("max-graves: 50\nbroadcast-deaths: true\nshow-location-on-death: false\n"), config);
        assertTrue(config.contains("logging:\n  enabled: true\n  format: daily\n"), config);
        List<String> log = log("deaths-" + LocalDate.now() + ".log");
        assertEquals("# Format: [TIME] PLAYER died at [X, Y, Z] in WORLD - DEATH_MESSAGE", log.get(1));
        // A fresh log holds three lines, with the format line second, so deaths start at index 3.
        assertEquals(3, log.size());
    }

    @Test
    void deathsAreLoggedInTheHeaderFormat() throws Exception {
        start(null);
        die(steve, 10, "\u00A7cSteve fell from a high place");
        die(alex, 20, null);
        List<String> log = log("deaths-" + LocalDate.now() + ".log");
        // Matches any bracketed yyyy-MM-dd HH:mm:ss stamp and its trailing space, so the check
        // does not depend on the clock.
        String time = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] ";
        // The § colour code in the message is expected to be gone from the log.
        assertTrue(log.get(3).matches(time + "Steve died at \\[10, 64, -5\\] in world - Steve fell from a high place"), log.get(3));
        // A null death message is expected to leave no " - " part.
        assertTrue(log.get(4).matches(time + "Alex died at \\[20, 64, -5\\] in world"), log.get(4));
    }

    @Test
    void deathMessagesFollowTheBroadcastSetting() throws Exception {
        start("broadcast-deaths: true\nshow-location-on-death: true\n");
        die(steve, 10, null);
        String line = "Steve died at coordinates: [10, 64, -5] in world";
        // broadcastMessage sends to the players in join order and then to the console.
        assertEquals(List.of("Steve: " + line, "Alex: " + line, "CONSOLE: " + line), printed());
        // With broadcasting off, only the dying player is expected to be told, in the second
        // person.
        start("broadcast-deaths: false\n");
        die(steve, 10, null);
        assertEquals(List.of("Steve: You died at coordinates: [10, 64, -5] in world"), printed());
    }

    @Test
    void deathListShowsTenNewestOwnDeathsWithinMaxGraves() throws Exception {
        start(null);
        for (int x = 1; x <= 12; x++) {
            die(steve, x, null);
        }
        die(alex, 99, null);
        List<String> lines = run(steve, "deathlist");
        // Steve dies 12 times and Alex once. The list has a header and ten entries, newest first:
        // x = 12 down to x = 3. Alex's death is not among them.
        assertEquals(11, lines.size());
        assertEquals("==== Your Recent Deaths ====", lines.get(0));
        assertTrue(lines.get(1).endsWith(" [12, 64, -5] world"), lines.get(1));
        assertTrue(lines.get(10).endsWith(" [3, 64, -5] world"), lines.get(10));
        // With max-graves 2, three deaths keep x = 3 and x = 2. The console's list is therefore a
        // header and two lines, and the last one is at x = 2.
        start("max-graves: 2\n");
        for (int x = 1; x <= 3; x++) {
            die(steve, x, null);
        }
        // recentgraves is an alias. From the console it needs a player name.
        lines = run(server.getConsoleSender(), "recentgraves Steve");
        assertEquals("==== Steve's Recent Deaths ====", lines.get(0));
        assertEquals(3, lines.size());
        assertTrue(lines.get(2).endsWith(" [2, 64, -5] world"), lines.get(2));
    }

    @Test
    void tpGraveMovesAnOpToTheMostRecentGrave() throws Exception {
        start(null);
        die(steve, 10, null);
        die(steve, 20, null);
        // The first line is Alex's teleport notice, which keeps its text because it has no "Alex:
        // " prefix. The target is the later grave, at x = 20.
        assertEquals(List.of("Alex now stands at [20, 64, -5] in world", "Teleported to grave of Steve"), run(alex, "tpgrave Steve"));
        assertEquals(20, alex.getLocation().getBlockX());
    }

    @Test
    void clearGravesEmptiesTheRecords() throws Exception {
        start(null);
        die(steve, 10, null);
        assertEquals(List.of("All graves cleared."), run(alex, "cleargraves"));
        assertEquals(List.of("==== Your Recent Deaths ====", "No recent graves found."), run(steve, "deaths"));
    }

    @Test
    void helpShowsOnlyTheLinesTheSenderMayUse() throws Exception {
        start(null);
        List<String> opHelp = new ArrayList<>(HELP);
        opHelp.addAll(ADMIN_HELP);
        // The two aliases and the server's help command with the topic name are expected to give
        // the same lines.
        for (String command : List.of("ghelp", "gravehelp", "help gravetracker")) {
            assertEquals(HELP, run(steve, command));
            assertEquals(opHelp, run(alex, command));
        }
    }

    @Test
    void deathListRefusesOtherPlayersAndAnUnnamedConsole() throws Exception {
        start(null);
        assertEquals(List.of("You can only view your own death locations."), run(steve, "deathlist Alex"));
        assertEquals(List.of("Please specify a player name when using this command from console."),
                run(server.getConsoleSender(), "deathlist"));
    }

    @Test
    void tpGraveAndClearGravesRefusals() throws Exception {
        start(null);
        die(steve, 10, null);
        // Refusals are checked in this order: the console before any permission test, the non-op,
        // wrong argument counts, an unknown name and a world the server does not know.
        assertEquals(List.of("Only players can use this command."), run(server.getConsoleSender(), "tpgrave Steve"));
        String denied = "You do not have permission to use this command.";
        assertEquals(List.of(denied), run(steve, "tpgrave Steve"));
        assertEquals(List.of("Usage: /tpgrave <player>"), run(alex, "tpgrave"));
        assertEquals(List.of("Usage: /tpgrave <player>"), run(alex, "tpgrave Steve Alex"));
        assertEquals(List.of("No grave found for player: Nobody"), run(alex, "tpgrave Nobody"));
        // None of the refused attempts may move Alex from where he joined.
        assertEquals(0, alex.getLocation().getBlockX());
        // This World never goes through createWorld, so the server's getWorld cannot find "gone"
        // later.
        die(alex, new World("gone"), 7, null);
        assertEquals(List.of("World not found: gone"), run(alex, "tpgrave Alex"));
        assertEquals(List.of(denied), run(steve, "cleargraves"));
        // Steve's grave at x = 10 survives the refused clear, which leaves a header and one entry.
        assertEquals(2, run(steve, "deathlist").size());
    }

    @Test
    void loggingSettingsChooseTheLogFile() throws Exception {
        start("logging:\n  enabled: false\n");
        die(steve, 10, null);
        // With logging disabled, not even the logs folder is expected to exist.
        assertFalse(new File(pluginFolder, "logs").exists());
        start("logging:\n  format: single\n");
        die(steve, 10, null);
        assertEquals(List.of("deaths.log"), List.of(new File(pluginFolder, "logs").list()));
        // Single format writes deaths.log in place of a dated file: three header lines and one
        // death make four lines.
        assertEquals(4, log("deaths.log").size());
    }
}
