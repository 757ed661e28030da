// Stand-in for the Bukkit API (part of the stand-in server, written for this project).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    Plugin getOwningPlugin();

    default boolean asBoolean() {
        Object v = value();
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    default String asString() {
        return String.valueOf(value());
    }
}
