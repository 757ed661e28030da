// Stand-in for the Bukkit configuration API (part of the stand-in server), written for this project.
// Registry of serializable classes by alias; a map with a "==" key is turned back into an object
// by calling the class's public static deserialize(Map<String, Object>).
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> BY_ALIAS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, String> ALIASES = new ConcurrentHashMap<>();

    private ConfigurationSerialization() { }

    public static void registerClass(Class<? extends ConfigurationSerializable> c, String alias) {
        BY_ALIAS.put(alias, c);
        BY_ALIAS.putIfAbsent(c.getName(), c);
        ALIASES.put(c, alias);
    }

    /** The registered alias of a class, or its class name when not registered. */
    public static String getAlias(Class<?> c) {
        String a = ALIASES.get(c);
        return a != null ? a : c.getName();
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        Class<? extends ConfigurationSerializable> c = BY_ALIAS.get(alias);
        if (c != null) return c;
        try {
            Class<?> k = Class.forName(alias);
            if (ConfigurationSerializable.class.isAssignableFrom(k)) return k.asSubclass(ConfigurationSerializable.class);
        } catch (ClassNotFoundException | LinkageError ignored) { }
        return null;
    }

    /** Builds the object for a map with a "==" key; null when the alias is unknown or building fails. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) return null;
        Class<? extends ConfigurationSerializable> c = getClassByAlias(alias.toString());
        if (c == null) return null;
        try {
            Method m = c.getMethod("deserialize", Map.class);
            if (!Modifier.isStatic(m.getModifiers())) return null;
            Object o = m.invoke(null, args);
            return o instanceof ConfigurationSerializable ? (ConfigurationSerializable) o : null;
        } catch (NoSuchMethodException | IllegalAccessException e) {
            System.err.println("[ConfigurationSerialization] " + c.getName() + " has no public static deserialize(Map)");
        } catch (InvocationTargetException e) {
            System.err.println("[ConfigurationSerialization] Could not deserialize " + c.getName() + ": " + e.getCause());
        }
        return null;
    }
}
