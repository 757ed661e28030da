// Stand-in for the Bukkit configuration API (part of the stand-in server), written for this project.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
