package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrultimateshop.MrUltimateShop;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Manager pre kontrolu povolených svetov pre shop systém
 */
public class WorldManager {
    private final MrUltimateShop plugin;
    
    public WorldManager(MrUltimateShop plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Kontroluje či je shop povolený vo svete hráča
     * 
     * @param player Hráč, ktorého svet sa kontroluje
     * @return true ak je shop povolený v hráčovom svete, false inak
     */
    public boolean isShopEnabledInWorld(Player player) {
        return isShopEnabledInWorld(player.getWorld());
    }
    
    /**
     * Kontroluje či je shop povolený vo svete
     * 
     * @param world Svet, ktorý sa kontroluje
     * @return true ak je shop povolený v danom svete, false inak
     */
    public boolean isShopEnabledInWorld(World world) {
        // Načítaj globálne nastavenie
        if (plugin.getConfig().getBoolean("MrUltimateShop.World-Settings.enabled-everywhere", true)) {
            // When enabled-everywhere is true, or is missing from the config, per-world settings
            // are ignored. Otherwise a world with no enabled entry of its own still counts as
            // enabled.
            return true;
        }
        
        // Získaj názov sveta
        String worldName = world.getName();
        
        // Skontroluj konfiguráciu pre daný svet
        String configPath = "MrUltimateShop.World-Settings." + worldName + ".enabled";
        
        // Ak neexistuje konfigurácia pre daný svet, použi defaultnú hodnotu (true)
        return plugin.getConfig().getBoolean(configPath, true);
    }
    
    /**
     * Nastaví povolený stav shopu pre daný svet
     * 
     * @param worldName Názov sveta
     * @param enabled Či je shop povolený v tomto svete
     */
    public void setShopEnabledInWorld(String worldName, boolean enabled) {
        // The world name becomes part of the config path. A name containing a dot would therefore
        // be stored one level deeper.
        String configPath = "MrUltimateShop.World-Settings." + worldName + ".enabled";
        plugin.getConfig().set(configPath, enabled);
        // The whole plugin config is written to disk on every call.
        plugin.saveConfig();
    }
    
    /**
     * Nastaví všeobecný stav shopu (povolený vo všetkých svetoch alebo iba vo vybraných)
     * 
     * @param enabled Či je shop povolený vo všetkých svetoch
     */
    public void setShopEnabledEverywhere(boolean enabled) {
        // Setting this to false makes the per-world entries take effect. Worlds without an entry
        // remain enabled.
        plugin.getConfig().set("MrUltimateShop.World-Settings.enabled-everywhere", enabled);
        plugin.saveConfig();
    }
}
