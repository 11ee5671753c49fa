// Stand-in for the Bukkit server API: a topic that the server's help command shows.
package org.bukkit.help;

import org.bukkit.command.CommandSender;

public abstract class HelpTopic {
    public abstract String getName();

    public abstract String getShortText();

    public abstract String getFullText(CommandSender sender);

    public abstract boolean canSee(CommandSender sender);
}
