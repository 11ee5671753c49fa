// Stand-in for the Bukkit server API: the help topics, by name with case ignored.
package org.bukkit.help;

import java.util.HashMap;
import java.util.Map;

public class HelpMap {
    private final Map<String, HelpTopic> topics = new HashMap<>();

    public void addTopic(HelpTopic topic) {
        topics.put(topic.getName().toLowerCase(), topic);
    }

    public HelpTopic getHelpTopic(String name) {
        return topics.get(name.toLowerCase());
    }
}
