// Stand-in for the maker's helper library (written for this project from the plug-in's calls): holograms
// made of text-display entities in the world, one line each, stacked downwards from the given place.
package eu.fenvilix.mrlibcore.holograms;

import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public final class MrLibHologramManager {
    public static final String TEXT_DISPLAY = "MrLibCore-TextDisplay";
    private static final double LINE_SPACING = 0.25;
    private static MrLibHologramManager instance;

    private final Map<String, List<TextDisplay>> holograms = new LinkedHashMap<>();
    private final Map<String, Location> places = new LinkedHashMap<>();
    private String provider = TEXT_DISPLAY;

    private MrLibHologramManager() { }

    public static synchronized MrLibHologramManager getInstance() {
        if (instance == null) instance = new MrLibHologramManager();
        return instance;
    }

    /** Removes every hologram and forgets the manager; the library does so when it is enabled or disabled. */
    public static synchronized void reset() {
        if (instance != null) for (String id : new ArrayList<>(instance.holograms.keySet())) instance.deleteHologram(id);
        instance = null;
    }

    /** Only the text-display provider exists here. */
    public boolean setProvider(String name) {
        if (!TEXT_DISPLAY.equalsIgnoreCase(name)) return false;
        provider = TEXT_DISPLAY;
        return true;
    }

    public String getActiveProviderName() { return provider; }
    public boolean isEnabled() { return true; }
    public boolean has(String id) { return holograms.containsKey(id); }
    public boolean hologramExists(String id) { return has(id); }

    public boolean createHologram(String id, Location location, List<String> lines) {
        if (location == null || location.getWorld() == null) return false;
        deleteHologram(id);
        places.put(id, location.clone());
        holograms.put(id, spawn(location, lines));
        return true;
    }

    public boolean updateHologram(String id, List<String> lines) {
        Location at = places.get(id);
        if (at == null) return false;
        List<TextDisplay> old = holograms.get(id);
        if (old.size() == lines.size()) {
            for (int i = 0; i < lines.size(); i++) old.get(i).setText(MrLibColors.colorize(lines.get(i)));
        } else {
            old.forEach(TextDisplay::remove);
            holograms.put(id, spawn(at, lines));
        }
        return true;
    }

    public boolean deleteHologram(String id) {
        List<TextDisplay> lines = holograms.remove(id);
        places.remove(id);
        if (lines == null) return false;
        lines.forEach(TextDisplay::remove);
        return true;
    }

    private static List<TextDisplay> spawn(Location top, List<String> lines) {
        List<TextDisplay> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            Location at = top.clone().add(0, -i * LINE_SPACING, 0);
            TextDisplay d = (TextDisplay) top.getWorld().spawnEntity(at, EntityType.TEXT_DISPLAY);
            d.setText(MrLibColors.colorize(lines.get(i)));
            out.add(d);
        }
        return out;
    }
}
