// Stand-in for the Bukkit server API: an online player, standing at a location.
package org.bukkit.entity;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final boolean op;
    private Location location;

    public Player(Server server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location destination) {
        location = destination;
        // Bukkit's teleport prints nothing; this stub prints where the player now stands, so tests
        // can read the move.
        server.print(name + " now stands at [" + location.getBlockX() + ", " + location.getBlockY() + ", "
                + location.getBlockZ() + "] in " + location.getWorld().getName());
        return true;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name + ": " + ChatColor.stripColor(message));
    }

    /** A registered permission follows its default; an unregistered one is for ops only. */
    @Override
    public boolean hasPermission(String permission) {
        Permission registered = server.getPluginManager().getPermission(permission);
        return registered == null ? op : registered.getDefault().getValue(op);
    }
}
