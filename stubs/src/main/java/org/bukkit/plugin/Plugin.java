// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): only the members this project calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
}
