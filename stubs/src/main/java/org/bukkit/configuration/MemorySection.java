// Stand-in for the Bukkit configuration API (part of the stand-in server), written for this project.
// An in-memory tree of values addressed by '.'-separated paths; keys keep insertion order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    /** Creates a root section. */
    public MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    // Hook for the root (FileConfiguration overrides it).
    protected ConfigurationSection getDefaultsRoot() { return null; }

    private String absolute(String path) { return fullPath.isEmpty() ? path : fullPath + "." + path; }

    private Object defaultValue(String path) {
        ConfigurationSection d = root.getDefaultsRoot();
        return d == null ? null : d.get(absolute(path));
    }

    private Object getOwn(String path) {
        MemorySection s = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            Object o = s.map.get(path.substring(0, dot));
            if (!(o instanceof MemorySection)) return null;
            s = (MemorySection) o;
            path = path.substring(dot + 1);
        }
        return s.map.get(path);
    }

    private MemorySection newChild(String key) {
        MemorySection c = new MemorySection(this, key);
        map.put(key, c);
        return c;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        addKeys(keys, "", deep);
        return keys;
    }

    private void addKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection)
                ((MemorySection) e.getValue()).addKeys(keys, prefix + e.getKey() + ".", true);
        }
    }

    @Override public boolean contains(String path) { return isSet(path) || defaultValue(path) != null; }
    @Override public boolean isSet(String path) { return getOwn(path) != null; }
    @Override public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        Object v = getOwn(path);
        if (v != null) return v;
        v = defaultValue(path);
        return v != null ? v : def;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            Object o = s.map.get(key);
            if (o instanceof MemorySection) s = (MemorySection) o;
            else if (value == null) return;
            else s = s.newChild(key);
            path = path.substring(dot + 1);
        }
        if (value == null) {
            s.map.remove(path);
            return;
        }
        if (value instanceof ConfigurationSection) { // copy (snapshot first: it may be the section being replaced)
            ConfigurationSection src = (ConfigurationSection) value;
            Map<String, Object> copy = new LinkedHashMap<>();
            for (String k : src.getKeys(false)) copy.put(k, src.get(k));
            value = copy;
        }
        // Maps are turned into child sections here, whereas Bukkit's set stores a map value as
        // given.
        if (value instanceof Map) {
            Map<?, ?> m = new LinkedHashMap<>((Map<?, ?>) value);
            MemorySection c = s.newChild(path);
            for (Map.Entry<?, ?> e : m.entrySet()) c.set(String.valueOf(e.getKey()), e.getValue());
        } else {
            s.map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<String, Object>());
        return (ConfigurationSection) getOwn(path);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        if (path.isEmpty()) return this;
        Object v = getOwn(path);
        if (v != null) return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
        // Only in the defaults: make a real (empty) section here; its reads fall back to the defaults.
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    private static boolean isScalar(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, null);
        return isScalar(v) ? v.toString() : def;
    }

    @Override public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) {
        Object v = get(path, null);
        if (v instanceof Number) return ((Number) v).intValue();
        // Numeric strings are parsed here and in getLong and getDouble, unlike Bukkit, which gives
        // the default for any value that is not a Number.
        if (v instanceof String) try { return Integer.parseInt(((String) v).trim()); } catch (NumberFormatException ignored) { }
        return def;
    }

    @Override
    public long getLong(String path, long def) {
        Object v = get(path, null);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) try { return Long.parseLong(((String) v).trim()); } catch (NumberFormatException ignored) { }
        return def;
    }

    @Override public double getDouble(String path) { return getDouble(path, 0.0); }

    @Override
    public double getDouble(String path, double def) {
        Object v = get(path, null);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) try { return Double.parseDouble(((String) v).trim()); } catch (NumberFormatException ignored) { }
        return def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path, null);
        if (v instanceof Boolean) return (Boolean) v;
        // The strings true and false are accepted here, unlike Bukkit, which gives the default for
        // anything but a Boolean.
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
        }
        return def;
    }

    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<?> getList(String path) {
        Object v = get(path, null);
        return v instanceof List ? (List<?>) v : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) for (Object o : list) if (isScalar(o)) out.add(o.toString());
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            // Characters in the list are skipped here, unlike Bukkit, which adds each one's char
            // code.
            if (o instanceof Number) out.add(((Number) o).intValue());
            else if (o instanceof String) try { out.add(Integer.parseInt(((String) o).trim())); } catch (NumberFormatException ignored) { }
        }
        return out;
    }
}
