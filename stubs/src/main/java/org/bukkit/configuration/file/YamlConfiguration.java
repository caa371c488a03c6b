// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration).
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.stream.Collectors;
import standin.server.Out;

public class YamlConfiguration extends FileConfiguration {
    /** An empty configuration when the file is missing; a broken file is logged and gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            if (file.isFile()) c.loadFromString(Files.readString(file.toPath()));
        } catch (Exception e) {
            Out.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try (BufferedReader r = new BufferedReader(reader)) {
            c.loadFromString(r.lines().collect(Collectors.joining("\n")));
        } catch (Exception e) {
            Out.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }
}
