// Stand-in for the Bukkit configuration API (part of the stand-in server), written for this project.
// FileConfiguration stored as YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() { // SnakeYAML instances are not thread-safe: make one per use
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(1_000_000);
        dump.setSplitLines(false);
        dump.setAllowUnicode(true);
        LoaderOptions load = new LoaderOptions();
        load.setCodePointLimit(64 * 1024 * 1024);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        Object data = toYaml(this);
        if (((Map<?, ?>) data).isEmpty()) return "";
        String s = yaml().dump(data);
        return "{}\n".equals(s) ? "" : s;
    }

    /**
     * A null string gives an empty configuration here, where Bukkit throws
     * IllegalArgumentException; YAML comments are dropped on load and never written back, unlike
     * Bukkit, which keeps them by default.
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = contents == null ? null : yaml().load(contents);
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (data == null) return;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) set(String.valueOf(e.getKey()), fromYaml(e.getValue()));
    }

    // YAML data -> values: string keys; maps with "==" become objects; other maps stay maps (set() turns them into sections).
    private static Object fromYaml(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(String.valueOf(e.getKey()), fromYaml(e.getValue()));
            if (m.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
                Object obj = ConfigurationSerialization.deserializeObject(m);
                // A map whose "==" alias is unknown or fails to build stays a plain map and so
                // becomes a section, where Bukkit fails the whole load with
                // InvalidConfigurationException.
                if (obj != null) return obj;
            }
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) o) l.add(fromYaml(x));
            return l;
        }
        return o;
    }

    // Values -> plain YAML data (maps, lists, scalars).
    private static Object toYaml(Object o) {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean
                || o instanceof Character || o instanceof Date || o instanceof byte[]) return o;
        if (o instanceof ConfigurationSection) {
            ConfigurationSection s = (ConfigurationSection) o;
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : s.getKeys(false)) m.put(k, toYaml(s.get(k)));
            return m;
        }
        if (o instanceof ConfigurationSerializable) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(o.getClass()));
            Map<String, Object> values = ((ConfigurationSerializable) o).serialize();
            if (values != null) for (Map.Entry<String, Object> e : values.entrySet()) m.put(e.getKey(), toYaml(e.getValue()));
            return m;
        }
        if (o instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put(e.getKey(), toYaml(e.getValue()));
            return m;
        }
        if (o instanceof Collection || o instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object x : o instanceof Object[] ? Arrays.asList((Object[]) o) : (Collection<?>) o) l.add(toYaml(x));
            return l;
        }
        if (o instanceof Enum) return ((Enum<?>) o).name();
        return o.toString();
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (!file.isFile()) return c;
        try {
            c.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // The error goes to standard error here, not to the server logger Bukkit writes to.
            System.err.println("[YamlConfiguration] Cannot load " + file + ": " + e);
            c = new YamlConfiguration();
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("[YamlConfiguration] Cannot load configuration from stream: " + e);
            c = new YamlConfiguration();
        }
        return c;
    }
}
