// Stand-in for the Bukkit API (part of the stand-in server, written for this project): what a plug-in's
// plugin.yml says: name, version, main class, dependencies, commands and permissions.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> map = new Yaml().load(in);
        this.yaml = map == null ? new LinkedHashMap<>() : map;
        // Only name and main are checked, and a bad file raises IllegalArgumentException. Bukkit
        // also requires a version and throws InvalidDescriptionException.
        if (getName() == null || getMain() == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    public String getName() { return (String) yaml.get("name"); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return (String) yaml.get("main"); }
    public String getFullName() { return getName() + " v" + getVersion(); }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        Object c = yaml.get("commands");
        if (c instanceof Map) ((Map<String, Object>) c).forEach((k, v) -> out.put(k, v instanceof Map ? (Map<String, Object>) v : Map.of()));
        return out;
    }

    /** Each declared permission with its "default" (true, false, op, not op). */
    @SuppressWarnings("unchecked")
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> out = new LinkedHashMap<>();
        Object p = yaml.get("permissions");
        if (p instanceof Map) {
            ((Map<String, Object>) p).forEach((k, v) -> {
                Object d = v instanceof Map ? ((Map<String, Object>) v).get("default") : null;
                out.put(k, d == null ? "op" : String.valueOf(d));
            });
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Object v = yaml.get(key);
        return v instanceof List ? new ArrayList<>((List<String>) v) : new ArrayList<>();
    }
}
