/*
 * Records each player death as an entry in an in-memory list kept newest-first, appends a line for
 * it to a death log file, and serves commands that list, teleport to, and clear those entries.
 * onEnable sets everything up in order: config defaults, then log file selection (which reads the
 * logging keys the config step may have just written), then the death listener, command executors,
 * a help topic and permissions. onPlayerDeath is the only place entries are added;
 * ClearGravesCommand empties the list and the list and teleport commands read it. The list is
 * guarded by synchronizing on itself, and nothing in this class writes it to disk, so it starts
 * empty on each enable.
 */
package com.example.gravetracker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.help.HelpTopic;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

public class GraveTrackerPlugin extends JavaPlugin implements Listener {
    /**
     * Shared by the death listener and every command executor; index 0 is always the most recent
     * death because entries are inserted at the front.
     */
    private final List<GraveInfo> recentGraves = new ArrayList<>();
    /**
     * Upper bound on the list size, enforced after each insert; a value of zero or less makes the
     * trim loop remove every entry, so the list stays empty.
     */
    private int maxGraves = 50;
    private boolean broadcastDeaths = true;
    private boolean showLocationOnDeath = false;
    private File logFile;
    private SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onEnable() {
        // Runs before loadConfigValues so that a missing config file is first filled from the
        // bundled default and the reads below see those values.
        saveDefaultConfig();
        loadConfigValues();
        initDeathLog();
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null for a name the plugin does not declare, so each of these
        // commands must be declared or enabling stops with an exception.
        getCommand("recentgraves").setExecutor(new RecentGravesCommand());
        getCommand("tpgrave").setExecutor(new TpGraveCommand());
        getCommand("cleargraves").setExecutor(new ClearGravesCommand());
        
        // Register our custom help command handler
        getServer().getPluginCommand("ghelp").setExecutor(new HelpCommand());
        
        // Register command with Bukkit's help system
        try {
            // canSee returns true for everyone, while getFullText adds the admin, teleport and
            // clear lines only when the viewer holds the matching permission; a failure here is
            // only logged and does not stop the plugin from enabling.
            getServer().getHelpMap().addTopic(new HelpTopic() {
                @Override
                public String getName() {
                    return "gravetracker";
                }
                
                @Override
                public String getShortText() {
                    return "GraveTracker plugin commands";
                }
                
                @Override
                public String getFullText(CommandSender sender) {
                    StringBuilder help = new StringBuilder();
                    // The section sign codes are Minecraft color codes (e yellow, b aqua, f
                    // white), matching the ChatColor values that HelpCommand uses for the same
                    // text.
                    help.append("§e==== GraveTracker Commands ====\n");
                    help.append("§b/deathlist§f - Show your recent death locations.\n");
                    help.append("§b/recentgraves§f - Same as /deathlist.\n");
                    help.append("§b/deaths§f - Same as /deathlist.\n");
                    if (sender.hasPermission("gravetracker.admin")) {
                        help.append("§b/deathlist <player>§f - Show another player's death locations.\n");
                    }
                    if (sender.hasPermission("gravetracker.tpgrave")) {
                        help.append("§b/tpgrave <player>§f - Teleport to the last grave.\n");
                    }
                    if (sender.hasPermission("gravetracker.cleargraves")) {
                        help.append("§b/cleargraves§f - Clear all grave records.\n");
                    }
                    return help.toString();
                }
                
                @Override
                public boolean canSee(CommandSender sender) {
                    return true;
                }
            });
        } catch (Exception e) {
            getLogger().warning("Could not register with help system: " + e.getMessage());
        }
        
        setupPermissions();
        getLogger().info("GraveTracker plugin enabled!");
    }
    
    /**
     * Only the presence of the first permission is tested: if it already exists none of the four
     * are added, otherwise all four are registered, with recentgraves granted to everyone and the
     * rest to operators only.
     */
    private void setupPermissions() {
        // Register permissions if they don't exist
        if (Bukkit.getPluginManager().getPermission("gravetracker.recentgraves") == null) {
            getLogger().info("Setting up default permissions for GraveTracker");
            Bukkit.getPluginManager().addPermission(new Permission("gravetracker.recentgraves", 
                "Allows viewing own recent graves", PermissionDefault.TRUE));
            Bukkit.getPluginManager().addPermission(new Permission("gravetracker.admin", 
                "Allows viewing all players' graves", PermissionDefault.OP));
            Bukkit.getPluginManager().addPermission(new Permission("gravetracker.tpgrave", 
                "Allows teleporting to graves", PermissionDefault.OP));
            Bukkit.getPluginManager().addPermission(new Permission("gravetracker.cleargraves", 
                "Allows clearing grave records", PermissionDefault.OP));
        }
    }
    
    @Override
    public void onDisable() {
        getLogger().info("GraveTracker plugin disabled.");
    }

    private void loadConfigValues() {
        // Each read falls back to its default when the key is absent, so an incomplete config
        // still yields usable values.
        maxGraves = getConfig().getInt("max-graves", 50);
        broadcastDeaths = getConfig().getBoolean("broadcast-deaths", true);
        showLocationOnDeath = getConfig().getBoolean("show-location-on-death", false);
        
        // Make sure show-location-on-death exists in config
        if (!getConfig().contains("show-location-on-death")) {
            getConfig().set("show-location-on-death", false);
            saveConfig();
        }
        
        // Set default log config values if they don't exist
        if (!getConfig().contains("logging")) {
            getConfig().createSection("logging");
            getConfig().set("logging.enabled", true);
            getConfig().set("logging.format", "daily");
            saveConfig();
        }
        
        getLogger().info("Config loaded: max-graves=" + maxGraves + 
                         ", broadcast-deaths=" + broadcastDeaths + 
                         ", show-location-on-death=" + showLocationOnDeath);
    }
    
    private void initDeathLog() {
        // Returning here leaves logFile null, which is what logDeath checks to skip writing.
        if (!getConfig().getBoolean("logging.enabled", true)) {
            getLogger().info("Death logging is disabled in config");
            return;
        }
        
        // The mkdirs result is not checked; if the directory cannot be made, createNewFile below
        // throws an IOException that the catch reports.
        File logsDir = new File(getDataFolder(), "logs");
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        
        // Any value other than daily, compared without case, falls through to the single
        // deaths.log file.
        String logFormat = getConfig().getString("logging.format", "daily");
        
        if ("daily".equalsIgnoreCase(logFormat)) {
            // The date is taken once at enable time, so a server that keeps running past midnight
            // keeps appending to the file named for the day it was enabled.
            String fileName = "deaths-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
            logFile = new File(logsDir, fileName);
        } else {
            // Default to a single log file
            logFile = new File(logsDir, "deaths.log");
        }
        
        try {
            // The header is written only into a newly created file; an existing file from an
            // earlier run is reused and appended to.
            if (!logFile.exists()) {
                logFile.createNewFile();
                
                // Write header
                try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                    writer.println("# GraveTracker Death Log - Created on " + logDateFormat.format(new Date()));
                    writer.println("# Format: [TIME] PLAYER died at [X, Y, Z] in WORLD - DEATH_MESSAGE");
                    writer.println("---------------------------------------------------------------");
                }
            }
            getLogger().info("Death log initialized at: " + logFile.getPath());
        } catch (IOException e) {
            getLogger().severe("Failed to initialize death log file!");
            e.printStackTrace();
        }
    }

    private void logDeath(Player player, Location loc, String deathMessage) {
        // The enabled flag is read from the config on every death rather than cached at enable
        // time.
        if (!getConfig().getBoolean("logging.enabled", true) || logFile == null) {
            return;
        }
        
        // The file is opened in append mode and closed again for each death, so no handle stays
        // open between deaths.
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(logDateFormat.format(new Date())).append("] ");
            sb.append(player.getName()).append(" died at [");
            // Block coordinates are floored, so a death at x 10.7, y 64.2, z -3.4 is written as
            // [10, 64, -4].
            sb.append(loc.getBlockX()).append(", ");
            sb.append(loc.getBlockY()).append(", ");
            sb.append(loc.getBlockZ()).append("] in ");
            sb.append(loc.getWorld().getName());
            
            // The event's death message may be null, in which case the line ends at the world
            // name; color codes are stripped so the file holds plain text.
            if (deathMessage != null) {
                sb.append(" - ").append(ChatColor.stripColor(deathMessage));
            }
            
            writer.println(sb.toString());
        } catch (IOException e) {
            getLogger().warning("Failed to write to death log: " + e.getMessage());
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Location loc = player.getLocation();
        String deathMessage = event.getDeathMessage();
        // Stores floored block coordinates and the world's name rather than the Location itself;
        // the timestamp is set inside the constructor at this moment.
        GraveInfo grave = new GraveInfo(
            player.getName(),
            loc.getBlockX(),
            loc.getBlockY(),
            loc.getBlockZ(),
            loc.getWorld().getName(),
            deathMessage
        );
        synchronized (recentGraves) {
            // With maxGraves at 50 and 50 entries present, this insert makes 51 and the loop
            // removes one entry from the end, which is the oldest death.
            recentGraves.add(0, grave); // add to start
            while (recentGraves.size() > maxGraves) {
                recentGraves.remove(recentGraves.size() - 1);
            }
        }
        
        // Log death information
        logDeath(player, loc, deathMessage);
        
        // Broadcast death message based on config
        if (broadcastDeaths) {
            if (showLocationOnDeath) {
                Bukkit.broadcastMessage(ChatColor.RED + player.getName() + " died at coordinates: [" + 
                    loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + "] in " + 
                    loc.getWorld().getName());
            }
        } else {
            // Just inform the player about their death
            player.sendMessage(ChatColor.YELLOW + "You died at coordinates: [" + 
                loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + "] in " + 
                loc.getWorld().getName());
        }
    }

    /**
     * Immutable snapshot of one death; fields are read directly by the command executors of the
     * enclosing plugin.
     */
    private class GraveInfo {
        private final String playerName;
        private final int x, y, z;
        private final String world;
        private final Date timestamp;
        private final String deathMessage;
        
        public GraveInfo(String playerName, int x, int y, int z, String world, String deathMessage) {
            this.playerName = playerName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.world = world;
            this.timestamp = new Date();
            this.deathMessage = deathMessage;
        }
    }

    /**
     * Lists up to ten of the newest deaths for one player, checking the base permission first and
     * then who may be named.
     */
    private class RecentGravesCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!sender.hasPermission("gravetracker.recentgraves")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            
            // Holders of the admin permission may name any player; everyone else may name only
            // themselves.
            boolean isAdmin = sender.hasPermission("gravetracker.admin");
            String targetPlayer = null;
            
            // Check if player is looking for their own deaths or someone else's
            if (args.length > 0) {
                if (isAdmin) {
                    // Admin can view any player's deaths
                    targetPlayer = args[0];
                } else {
                    // Non-admin can only view their own deaths
                    if (sender instanceof Player && args[0].equalsIgnoreCase(sender.getName())) {
                        targetPlayer = args[0];
                    } else {
                        sender.sendMessage(ChatColor.RED + "You can only view your own death locations.");
                        return true;
                    }
                }
            } else {
                // No args, default to self
                if (sender instanceof Player) {
                    targetPlayer = sender.getName();
                } else {
                    sender.sendMessage(ChatColor.RED + "Please specify a player name when using this command from console.");
                    return true;
                }
            }
            
            // Display death messages
            if (isAdmin && args.length > 0 && !args[0].equalsIgnoreCase(sender.getName())) {
                sender.sendMessage(ChatColor.YELLOW + "==== " + targetPlayer + "'s Recent Deaths ====");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "==== Your Recent Deaths ====");
            }
            
            int count = 0;
            synchronized (recentGraves) {
                for (GraveInfo grave : recentGraves) {
                    // Names are compared ignoring case, so entries match however the player's name
                    // was typed.
                    if (targetPlayer == null || grave.playerName.equalsIgnoreCase(targetPlayer)) {
                        // The shown timestamp has month, day, hour and minute but no year.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
                        sender.sendMessage(
                            ChatColor.GRAY + sdf.format(grave.timestamp) + " " + 
                            ChatColor.GRAY + " [" + grave.x + ", " + grave.y + ", " + grave.z + "] " + 
                            ChatColor.DARK_AQUA + grave.world
                        );
                        count++;
                        // Limit number of deaths shown
                        if (count >= 10) break;
                    }
                }
            }
            
            if (count == 0) {
                sender.sendMessage(ChatColor.RED + "No recent graves found.");
            }
            
            return true;
        }
    }
    
    private class TpGraveCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // The sender must be a player to be teleported, so this is tested before the
            // permission check.
            if (!(sender instanceof Player)) {
                sender.sendMessage("Only players can use this command.");
                return true;
            }
            if (!sender.hasPermission("gravetracker.tpgrave")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            // Exactly one argument, the player name, is accepted; zero or several arguments only
            // print the usage line.
            if (args.length != 1) {
                sender.sendMessage(ChatColor.RED + "Usage: /tpgrave <player>");
                return true;
            }
            Player player = (Player) sender;
            String target = args[0];
            // The first match in the newest-first list is the player's latest recorded death, and
            // the search stops there.
            for (GraveInfo grave : recentGraves) {
                if (grave.playerName.equalsIgnoreCase(target)) {
                    // The world is looked up by the name stored at death time, so it resolves
                    // against whatever worlds are loaded when the command runs; a world that is
                    // no longer loaded is reported instead.
                    World world = Bukkit.getWorld(grave.world);
                    if (world == null) {
                        player.sendMessage(ChatColor.RED + "World not found: " + grave.world);
                        return true;
                    }
                    // Uses the stored integer coordinates, so the teleport goes to the corner of
                    // the block where the player died.
                    Location loc = new Location(world, grave.x, grave.y, grave.z);
                    player.teleport(loc);
                    player.sendMessage(ChatColor.GREEN + "Teleported to grave of " + target);
                    return true;
                }
            }
            player.sendMessage(ChatColor.RED + "No grave found for player: " + target);
            return true;
        }
    }
    
    /**
     * Removes every entry for every player at once; the log file on disk is not changed.
     */
    private class ClearGravesCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!sender.hasPermission("gravetracker.cleargraves")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                return true;
            }
            synchronized (recentGraves) {
                recentGraves.clear();
            }
            sender.sendMessage(ChatColor.GREEN + "All graves cleared.");
            return true;
        }
    }
    
    private class HelpCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // The label is the name the command was invoked by; only the listed forms print the
            // help, and returning false for any other lets Bukkit show the command's usage text.
            if ((label.equalsIgnoreCase("help") && args.length == 1 && args[0].equalsIgnoreCase("gravetracker")) ||
                label.equalsIgnoreCase("ghelp") || label.equalsIgnoreCase("gravehelp")) {
                
                sender.sendMessage(ChatColor.YELLOW + "==== GraveTracker Commands ====");
                sender.sendMessage(ChatColor.AQUA + "/deathlist" + ChatColor.WHITE + " - Show your recent death locations.");
                sender.sendMessage(ChatColor.AQUA + "/recentgraves" + ChatColor.WHITE + " - Same as /deathlist.");
                sender.sendMessage(ChatColor.AQUA + "/deaths" + ChatColor.WHITE + " - Same as /deathlist.");
                // The same permission checks as the help topic's full text decide which extra
                // lines a sender sees.
                if (sender.hasPermission("gravetracker.admin")) {
                    sender.sendMessage(ChatColor.AQUA + "/deathlist <player>" + ChatColor.WHITE + " - Show another player's death locations.");
                }
                if (sender.hasPermission("gravetracker.tpgrave")) {
                    sender.sendMessage(ChatColor.AQUA + "/tpgrave <player>" + ChatColor.WHITE + " - Teleport to the last grave.");
                }
                if (sender.hasPermission("gravetracker.cleargraves")) {
                    sender.sendMessage(ChatColor.AQUA + "/cleargraves" + ChatColor.WHITE + " - Clear all grave records.");
                }
                
                return true;
            }
            return false;
        }
    }
}
