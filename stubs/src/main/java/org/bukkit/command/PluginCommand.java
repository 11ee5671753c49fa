// Stand-in for the Bukkit server API: a command declared in plugin.yml, run by the executor the plugin sets.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    /**
     * This stays null until setExecutor is called, unlike Bukkit, where the executor starts as the
     * owning plugin.
     */
    private CommandExecutor executor;

    public PluginCommand(String name, List<String> aliases, String usage) {
        super(name, aliases, usage);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
