// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfiguration): a YAML configuration
// root with defaults, written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration extends ConfigurationSection {
    private FileConfiguration defaults;

    protected FileConfiguration() { super(null, ""); }

    public FileConfiguration getDefaults() { return defaults; }
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public String saveToString() {
        Map<String, Object> m = toMap();
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return m.isEmpty() ? "" : new Yaml(o).dump(m);
    }

    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Files.writeString(file.toPath(), saveToString());
    }

    /** Adds the values of a YAML text; a text that is not a mapping throws IllegalArgumentException. */
    public void loadFromString(String yaml) {
        // Text that is not a mapping throws IllegalArgumentException; Bukkit throws the checked
        // InvalidConfigurationException, also for malformed YAML.
        Object o = new Yaml().load(yaml);
        if (o instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), v));
        else if (o != null) throw new IllegalArgumentException("Top level is not a Map.");
    }
}
