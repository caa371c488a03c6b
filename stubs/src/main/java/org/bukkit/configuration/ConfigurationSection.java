// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection): a section of a YAML
// configuration with dotted paths. Getters without a default fall back to the root's defaults.
package org.bukkit.configuration;

import java.util.*;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;

    protected ConfigurationSection(FileConfiguration root, String path) {
        this.root = root == null ? (FileConfiguration) this : root;
        this.path = path;
    }

    private String full(String p) { return path.isEmpty() ? p : path + "." + p; }

    private Object defaultOf(String p) {
        FileConfiguration d = root.getDefaults();
        return d == null ? null : d.get(full(p));
    }

    public Object get(String p) { return get(p, defaultOf(p)); }

    /** The value at the path, or def: an explicit default ignores the root's defaults, as in Bukkit. */
    public synchronized Object get(String p, Object def) {
        // Bukkit returns this section itself for an empty path; this stub looks the empty path up
        // as a key.
        int i = p.indexOf('.');
        Object v = map.get(i < 0 ? p : p.substring(0, i));
        if (i < 0) return v != null ? v : def;
        return v instanceof ConfigurationSection s ? s.get(p.substring(i + 1), def) : def;
    }

    public synchronized void set(String p, Object value) {
        int i = p.indexOf('.');
        if (i >= 0) {
            String key = p.substring(0, i);
            Object s = map.get(key);
            if (!(s instanceof ConfigurationSection)) {
                if (value == null) return;
                map.put(key, s = new ConfigurationSection(root, full(key)));
            }
            ((ConfigurationSection) s).set(p.substring(i + 1), value);
        } else if (value == null) {
            map.remove(p);
        } else if (value instanceof Map<?, ?> m) {
            // Bukkit's set stores a Map as given, and sections come from a Map only on load or
            // createSection; this stub turns it into a section at once.
            ConfigurationSection s = new ConfigurationSection(root, full(p));
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
            map.put(p, s);
        } else {
            map.put(p, value);
        }
    }

    public ConfigurationSection createSection(String p) {
        set(p, new LinkedHashMap<>());
        return (ConfigurationSection) get(p, null);
    }

    /** A section found only in the defaults is created (empty) here, as in Bukkit. */
    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return defaultOf(p) instanceof ConfigurationSection ? createSection(p) : null;
    }

    public synchronized Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(x -> keys.add(k + "." + x));
        });
        return keys;
    }

    public boolean contains(String p) { return get(p) != null; }

    private static String text(Object v, String def) { return v == null || v instanceof ConfigurationSection ? def : v.toString(); }
    private static Number num(Object v, Number def) { return v instanceof Number n ? n : def; }

    /** Numbers give their text, so an id written as a YAML number reads back as its digits. */
    public String getString(String p) { return getString(p, text(defaultOf(p), null)); }
    public String getString(String p, String def) { return text(get(p, def), def); }
    public int getInt(String p) { return getInt(p, num(defaultOf(p), 0).intValue()); }
    public int getInt(String p, int def) { return num(get(p, null), def).intValue(); }
    public long getLong(String p) { return getLong(p, num(defaultOf(p), 0).longValue()); }
    public long getLong(String p, long def) { return num(get(p, null), def).longValue(); }
    public double getDouble(String p) { return getDouble(p, num(defaultOf(p), 0).doubleValue()); }
    public double getDouble(String p, double def) { return num(get(p, null), def).doubleValue(); }
    public boolean getBoolean(String p) { return getBoolean(p, defaultOf(p) instanceof Boolean b && b); }
    public boolean getBoolean(String p, boolean def) { return get(p, null) instanceof Boolean b ? b : def; }
    public List<?> getList(String p) { return get(p) instanceof List<?> l ? l : null; }

    /** Never null; keeps the list's strings, numbers and booleans as text. */
    public List<String> getStringList(String p) {
        List<String> r = new ArrayList<>();
        List<?> l = getList(p);
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) r.add(o.toString());
        return r;
    }

    /** Plain maps and lists, for writing out. */
    protected synchronized Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        map.forEach((k, v) -> m.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return m;
    }
}
