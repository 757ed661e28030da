// Stand-in for the Bukkit configuration API (part of the stand-in server), written for this project.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Declares only part of Bukkit's interface; overloads such as getBoolean(String) and
 * getLong(String) are absent here.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    boolean isSet(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);

    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path, boolean def);

    boolean isList(String path);
    List<?> getList(String path);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);
}
