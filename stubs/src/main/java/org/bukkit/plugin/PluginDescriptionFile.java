// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.*;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(InputStream in) {
        Object o = new Yaml().load(in);
        yml = o instanceof Map<?, ?> m ? m : Map.of();
        // Bukkit throws the checked InvalidDescriptionException here and also needs version, which
        // this stub lets be missing, so getVersion then gives the text null.
        if (yml.get("name") == null || yml.get("main") == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    public String getName() { return yml.get("name").toString(); }
    public String getMain() { return yml.get("main").toString(); }
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    /** author and authors together. */
    public List<String> getAuthors() {
        List<String> r = new ArrayList<>();
        if (yml.get("author") != null) r.add(yml.get("author").toString());
        if (yml.get("authors") instanceof List<?> l) l.forEach(a -> r.add(String.valueOf(a)));
        else if (yml.get("authors") != null) r.add(yml.get("authors").toString());
        return r;
    }

    /** name -> description, usage, permission, aliases. */
    public Map<String, Map<String, Object>> getCommands() { return sections("commands"); }

    /** name -> description, default, children. */
    public Map<String, Map<String, Object>> getPermissions() { return sections("permissions"); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> sections(String key) {
        Map<String, Map<String, Object>> r = new LinkedHashMap<>();
        if (yml.get(key) instanceof Map<?, ?> m) {
            m.forEach((k, v) -> r.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        return r;
    }
}
