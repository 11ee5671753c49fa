// Stand-in for the Bukkit server API: the chat colours GraveTracker uses, each printing as § and its code.
package org.bukkit;

public enum ChatColor {
    DARK_AQUA('3'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    /**
     * A null input throws here; Bukkit returns null.
     */
    public static String stripColor(String input) {
        return input.replaceAll("(?i)\u00A7[0-9a-fk-or]", "");
    }
}
