// Stand-in for the maker's helper library (written for this project from the plug-in's calls): plug-ins
// register here; with download on, their default files are written where missing.
package eu.fenvilix.mrlibcore;

import eu.fenvilix.mrlibcore.config.MrLibConfigDownloader;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class MrLibRegisterPlugin {
    private static final List<Plugin> REGISTERED = new ArrayList<>();

    private MrLibRegisterPlugin() { }

    public static void register(Plugin plugin, String id, boolean downloadConfigs) {
        REGISTERED.removeIf(p -> p.getName().equals(plugin.getName()));
        REGISTERED.add(plugin);
        MrLibConsoleSayer.MrSay_Info("Registered plugin " + plugin.getName() + " (" + id + ")");
        if (downloadConfigs) new MrLibConfigDownloader(plugin).downloadConfigsSync();
    }

    public static List<Plugin> getRegisteredPlugins() { return new ArrayList<>(REGISTERED); }

    static void clear() { REGISTERED.clear(); }
}
