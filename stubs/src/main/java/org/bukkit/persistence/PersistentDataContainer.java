// Stand-in for the Bukkit API (part of the stand-in server, written for this project): tagged values kept
// on an item's meta.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    final Map<String, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(key.toString(), value);
    }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object v = values.get(key.toString());
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return get(key, type) != null;
    }

    public void remove(NamespacedKey key) {
        values.remove(key.toString());
    }

    public boolean isEmpty() { return values.isEmpty(); }

    /** The raw values by "namespace:key", for copying and saving the meta. */
    public Map<String, Object> getRaw() { return values; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer && ((PersistentDataContainer) o).values.equals(values);
    }

    @Override
    public int hashCode() { return values.hashCode(); }
}
