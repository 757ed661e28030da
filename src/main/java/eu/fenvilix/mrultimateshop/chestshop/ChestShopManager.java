/*
 * Keeps every chest shop in memory under a "world:x,y,z" block string, saves them all to
 * chestshops.yml, and drives each shop's item preview and hologram text. Shops can be read from
 * disk before their worlds exist. Their coordinates therefore wait in a pending map, and lookups
 * answer false or null until a tick after the server load event turns them into locations.
 * Registering, deleting and team changes write the whole file back through saveShops. Per-player
 * state holds menu sessions and pending chat inputs for prices and team edits, which a chat hook
 * hands to the listener. A repeating task shows text lines only while someone looks at a shop, and
 * permission nodes set shop limits and sale tax.
 */
package eu.fenvilix.mrultimateshop.chestshop;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimateshop.MrUltimateShop;
import eu.fenvilix.mrultimateshop.chestshop.gui.OwnerShopMenu;
import eu.fenvilix.mrultimateshop.chestshop.gui.PlayerOverviewMenu;
import eu.fenvilix.mrultimateshop.chestshop.hologram.HologramManager;
import eu.fenvilix.mrultimateshop.compat.ChatCompat;
import eu.fenvilix.mrultimateshop.compat.ItemCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * All maps here are plain HashMaps with no locking; the ticker is scheduled as a synchronous task,
 * so it reads them on the main server thread.
 */
public class ChestShopManager implements Listener {
    private final MrUltimateShop plugin;

    /**
     * Set false when neither config section exists. When false, spawnGlassPreviewOnly and
     * spawnHologramLinesOnly do nothing, but shops still load, register and save.
     */
    private boolean enabled;
    private String hologramProviderName;
    /**
     * Measured in ticks with a default of 20. It is exposed by a getter, while startHologramTicker
     * reads its own copy straight from config.
     */
    private int hologramUpdateIntervalTicks;
    private boolean viewOnlyWhenLooking;
    /**
     * Holds material names upper-cased by loadConfiguration, so isAllowedBlock can compare without
     * regard to case.
     */
    private Set<String> allowedBlocks;

    /**
     * One session per player UUID, reused across shops: getOrCreateSession rebinds an existing
     * session instead of replacing it.
     */
    private final Map<UUID, ChestShopSession> sessions;
    /**
     * Keys are blockKey strings such as "world:10,64,-3". The same strings name the sections under
     * chestshops in the data file, so loading and saving map one to one.
     */
    private final Map<String, ChestShop> shopsByBlockKey;

    private OwnerShopMenu ownerShopMenu;
    private PlayerOverviewMenu playerOverviewMenu;
    private HologramManager hologramManager;
    private ChestShopLogManager logManager;

    private final Map<String, Long> lastLookTimestamps;

    public enum PriceType { BUY, SELL }
    
    /**
     * Kinds of chat input a player can be waiting to give; stored in PendingTeamInput.
     */
    public enum ChatInputType { PRICE, TEAM_ADD_NAME, TEAM_ADD_ROLE, TEAM_REMOVE_NAME }
    
    /**
     * Holds at most one pending price per player, and a new request replaces the old one.
     */
    private final Map<UUID, PendingPrice> pendingPriceInputs;
    public static class PendingPrice { public final ChestShop shop; public final PriceType type; public PendingPrice(ChestShop s, PriceType t) { shop = s; type = t; } }

    private final Map<UUID, PendingTeamInput> pendingTeamInputs;
    public static class PendingTeamInput { 
        public final ChestShop shop; 
        public final ChatInputType type; 
        public final boolean isGlobal;
        /**
         * The only mutable field of the holder; the constructor does not set it, so it starts
         * null.
         */
        public String playerName; 
        public PendingTeamInput(ChestShop s, ChatInputType t, boolean global) { 
            shop = s; type = t; isGlobal = global;
        } 
    }

    /**
     * Becomes true once loadShopsFromDisk finishes. Together with an empty pendingLocationData it
     * gates hasShopAt, getShopAt and canPlaceShopAt.
     */
    private boolean shopsLoaded = false;
    /**
     * Coordinates of loaded shops whose Location is not resolved yet, keyed like shopsByBlockKey;
     * initializeShopLocations empties it.
     */
    private final Map<String, LocationData> pendingLocationData = new HashMap<>();
    
    /**
     * Stores the world by name rather than as a World, because the world may not be loaded when
     * the file is read.
     */
    private static class LocationData {
        final String worldName;
        final int x, y, z;
        
        LocationData(String worldName, int x, int y, int z) {
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Configuration is read first so that isHologramProviderAvailable, which the ticker setup
     * calls, sees the provider name. hologramTaskId already holds -1 here: field initializers run
     * before the constructor body, even for a field declared further down.
     */
    public ChestShopManager(MrUltimateShop plugin) {
        this.plugin = plugin;
        this.allowedBlocks = new HashSet<>();
        this.sessions = new HashMap<>();
        this.shopsByBlockKey = new HashMap<>();
        loadConfiguration();
        PluginManager pm = Bukkit.getPluginManager();
        // Registers this manager itself so that onServerLoad fires.
        pm.registerEvents(this, plugin);
        
        ChestShopListener chestShopListener = new ChestShopListener(this);
        pm.registerEvents(chestShopListener, plugin);
        
        // Sends chat through ChatCompat to the same listener instance registered above, along with
        // a handle that can cancel the message.
        ChatCompat.register(plugin, (player, msg, cancel) -> chestShopListener.processChatInput(player, msg, cancel));
        
        ownerShopMenu = new OwnerShopMenu(plugin);
        playerOverviewMenu = new PlayerOverviewMenu(plugin);
        hologramManager = new HologramManager(plugin);
        logManager = new ChestShopLogManager(plugin);

        this.lastLookTimestamps = new HashMap<>();
        this.pendingPriceInputs = new HashMap<>();
        this.pendingTeamInputs = new HashMap<>();
        // Kept last so every field the scheduled task reads is already set.
        startHologramTicker();
    }

    /**
     * Can be called again to reload, since allowedBlocks is cleared and refilled. If neither
     * section exists, it returns early with enabled false and leaves the hologram fields and
     * allowedBlocks as they were.
     */
    public void loadConfiguration() {
        FileConfiguration cfg = plugin.getConfigManager().getConfig();
        ConfigurationSection s = cfg.getConfigurationSection("MrUltimateShop.ChestShops");
        if (s == null) {
            // Fallback to the top-level ChestShops section
            s = cfg.getConfigurationSection("ChestShops");
        }
        if (s == null) {
            enabled = false;
            return;
        }
        enabled = s.getBoolean("Enabled", false);
        
        // Load holograms section
        ConfigurationSection holograms = s.getConfigurationSection("Holograms");
        if (holograms != null) {
            hologramProviderName = holograms.getString("Hologram-Provider", "MrLibCore");
            hologramUpdateIntervalTicks = holograms.getInt("Hologram-Update-Interval", 20);
            viewOnlyWhenLooking = holograms.getBoolean("Enable-View-Hologram-Only-When-Looking", true);
            
            // MrLibCore vždy používá View Only When Looking = false
            if (hologramProviderName.startsWith("MrLibCore")) {
                viewOnlyWhenLooking = false;
            }
        } else {
            // Defaults when no Holograms section is present
            hologramProviderName = "CMIHolograms";
            hologramUpdateIntervalTicks = 20;
            viewOnlyWhenLooking = true;
            if (hologramProviderName.startsWith("MrLibCore")) {
                viewOnlyWhenLooking = false;
            }
        }
        
        // Cleared first so a reload drops blocks taken off the list.
        allowedBlocks.clear();
        for (String m : s.getStringList("Allowed-Blocks")) allowedBlocks.add(m.toUpperCase());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getHologramProviderName() {
        return hologramProviderName;
    }

    public int getHologramUpdateIntervalTicks() {
        return hologramUpdateIntervalTicks;
    }

    public boolean isViewOnlyWhenLooking() {
        return viewOnlyWhenLooking;
    }
    
    /**
     * Matches the provider name exactly, so only MrLibCore, DecentHolograms, CMIHolograms and CMI
     * are known; the last two are both checked against the CMI plugin. A name that merely starts
     * with MrLibCore returns false here, though loadConfiguration treats it as MrLibCore for the
     * view setting.
     */
    private boolean isHologramProviderAvailable() {
        if (hologramProviderName == null || hologramProviderName.isEmpty()) {
            return false;
        }
        
        // MrLibCore is always available
        if (hologramProviderName.equals("MrLibCore")) {
            return true;
        }
        
        if (hologramProviderName.equals("DecentHolograms")) {
            // The plugin must be installed and enabled; a disabled one counts as unavailable.
            Plugin decentHolo = Bukkit.getPluginManager().getPlugin("DecentHolograms");
            return decentHolo != null && decentHolo.isEnabled();
        } else if (hologramProviderName.equals("CMIHolograms") || hologramProviderName.equals("CMI")) {
            Plugin cmi = Bukkit.getPluginManager().getPlugin("CMI");
            return cmi != null && cmi.isEnabled();
        }
        
        return false;
    }

    /**
     * Both sides are upper-cased, so "chest" or "Chest" matches a configured CHEST.
     */
    public boolean isAllowedBlock(String materialName) {
        return allowedBlocks.contains(materialName.toUpperCase());
    }

    /**
     * Called on every menu open. An existing session keeps its other state and only has its shop
     * replaced.
     */
    public ChestShopSession getOrCreateSession(UUID playerId, ChestShop shop) {
        ChestShopSession session = sessions.get(playerId);
        if (session == null) {
            session = new ChestShopSession(shop);
            sessions.put(playerId, session);
        } else session.setShop(shop);
        return session;
    }

    public ChestShopSession getSession(UUID playerId) {
        return sessions.get(playerId);
    }

    public void openOwnerMenu(Player player, ChestShop shop) {
        getOrCreateSession(player.getUniqueId(), shop);
        ownerShopMenu.open(player, shop);
    }

    public void openPlayerOverview(Player player, ChestShop shop) {
        ChestShopSession s = getOrCreateSession(player.getUniqueId(), shop);
        playerOverviewMenu.open(player, shop, s);
    }

    /**
     * Answers false until the load has finished and initializeShopLocations has cleared the
     * pending coordinates, even for a block that does hold a shop.
     */
    public boolean hasShopAt(Location loc) {
        if (!shopsLoaded || !pendingLocationData.isEmpty()) {
            return false;
        }
        return shopsByBlockKey.containsKey(blockKey(loc));
    }

    /**
     * Uses the same gate as hasShopAt, so it returns null while shops are loading.
     */
    public ChestShop getShopAt(Location loc) {
        if (!shopsLoaded || !pendingLocationData.isEmpty()) {
            return null;
        }
        return shopsByBlockKey.get(blockKey(loc));
    }

    /**
     * Scans every shop linearly, and only shops with a location in the same world count. Distance
     * is Euclidean between block-corner locations. For example, with minDistance 2, a shop at
     * 0,64,0 and a spot at 1,64,1 are about 1.41 apart, so this returns true. Shops still waiting
     * for their world are skipped.
     */
    public boolean hasNearbyShops(Location location, int minDistance) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        
        for (ChestShop existingShop : shopsByBlockKey.values()) {
            if (existingShop.getLocation() != null && 
                existingShop.getLocation().getWorld().equals(location.getWorld())) {
                
                double distance = existingShop.getLocation().distance(location);
                if (distance < minDistance) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Allows placement while shops are still loading, because nearby shops are not known yet; the
     * spacing defaults to 2 blocks.
     */
    public boolean canPlaceShopAt(Location location) {
        if (!shopsLoaded || !pendingLocationData.isEmpty()) {
            return true;
        }
        
        int minDistance = plugin.getConfigManager().getConfig().getInt("MrUltimateShop.ChestShops.Shops.Min-Distance-Between-Shops", 2);
        
        return !hasNearbyShops(location, minDistance);
    }

    /**
     * Replaces any shop already stored for the same block. A shop without a location is ignored
     * entirely and never saved.
     */
    public void registerShop(ChestShop shop) {
        if (shop.getLocation() == null) {
            return;
        }
        // The shop is put into the map before team members are copied, which is why
        // applyGlobalTeamMembersToNewShop must skip the new shop itself.
        shopsByBlockKey.put(blockKey(shop.getLocation()), shop);
        if (shop.getStorageInventory() == null) {
            Player owner = Bukkit.getPlayer(shop.getOwnerUuid());
            // getMaxSizeForPlayer returns the same configured size, so online and offline owners
            // get equal storage; Bukkit rejects sizes that are not a multiple of 9.
            int size = owner != null ? getMaxSizeForPlayer(owner) : plugin.getConfigManager().getConfig().getInt("MrUltimateShop.ChestShops.Shops.Size", 54);
            String inventoryName = plugin.getConfigManager().getConfig().getString("MrUltimateShop.ChestShops.Menu.ShopInventory.Name", "Chest Shop Storage");
            Inventory inv = Bukkit.createInventory(null, size, MrLibColors.colorize(inventoryName));
            shop.setStorageInventory(inv);
        }
        // Apply global team members to new shop
        applyGlobalTeamMembersToNewShop(shop);
        // Saved after team members are copied so they reach the file; every registration rewrites
        // the whole file.
        saveShops();
        
        spawnGlassPreviewOnly(shop);
    }
    
    /**
     * Copies the global team members of another shop of the same owner to a new shop
     */
    private void applyGlobalTeamMembersToNewShop(ChestShop newShop) {
        // Find an existing shop of the same owner
        Map<UUID, ChestShop.TeamRole> globalMembers = new HashMap<>();
        
        for (ChestShop existingShop : shopsByBlockKey.values()) {
            if (existingShop.isOwner(newShop.getOwnerUuid()) && !existingShop.equals(newShop)) {
                // Copy global team members from existing shop
                globalMembers.putAll(existingShop.getTeamMembers());
                break; // Only copy from the first matching shop
            }
        }
        
        // Apply global members to new shop
        for (Map.Entry<UUID, ChestShop.TeamRole> entry : globalMembers.entrySet()) {
            newShop.addTeamMember(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Uses block coordinates, so any two locations in the same block share a key; world at
     * 10.7,64.2,-2.5 gives "world:10,64,-3".
     */
    private String blockKey(Location loc) {
        return loc.getWorld().getName() + ":" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    /**
     * Replaces everything in memory with the file's contents. Shops come back without a Location,
     * and their coordinates go to pendingLocationData to be resolved later. A missing or malformed
     * owner UUID throws out of the loop, which leaves shopsLoaded false and later shops unread.
     */
    public void loadShopsFromDisk() {
        FileConfiguration data = getDataFile();
        if (data == null) {
            return;
        }
        shopsByBlockKey.clear();
        pendingLocationData.clear();
        // An empty or new file still counts as loaded, so lookups work as soon as nothing is
        // pending.
        if (!data.isConfigurationSection("chestshops")) {
            shopsLoaded = true;
            return;
        }
        
        ConfigurationSection cs = data.getConfigurationSection("chestshops");
        for (String key : cs.getKeys(false)) {
            ConfigurationSection s = cs.getConfigurationSection(key);
            String world = s.getString("world");
            int x = s.getInt("x");
            int y = s.getInt("y");
            int z = s.getInt("z");
            UUID owner = UUID.fromString(s.getString("owner"));
            ChestShop shop = new ChestShop(owner);
            
            pendingLocationData.put(key, new LocationData(world, x, y, z));
            // An absent key gives null, which turns that side of the trade off; saveShops writes
            // null back the same way.
            shop.setBuyPricePerItem(s.isSet("buy") ? s.getDouble("buy") : null);
            shop.setSellPricePerItem(s.isSet("sell") ? s.getDouble("sell") : null);
            if (s.isSet("economyType")) {
                shop.setEconomyType(s.getString("economyType"));
            }
            // The value arrives as an ItemStack when YAML has already deserialised it, otherwise
            // as a raw map. A map that fails to deserialise leaves the shop with no item.
            if (s.isSet("item")) {
                Object raw = s.get("item");
                if (raw instanceof ItemStack) {
                    shop.setItemForTrade((ItemStack) raw);
                } else if (raw instanceof Map) {
                    try { 
                        ItemStack itm = ItemStack.deserialize((Map<String, Object>) raw); 
                        shop.setItemForTrade(itm); 
                    } catch (Exception ignored) { } 
                }
            }
            shopsByBlockKey.put(key, shop);
            // The size comes from config only; no player is consulted while loading.
            if (shop.getStorageInventory() == null) {
                String inventoryName = plugin.getConfigManager().getConfig().getString("MrUltimateShop.ChestShops.Menu.ShopInventory.Name", "Chest Shop Storage");
                Inventory inv = Bukkit.createInventory(null, plugin.getConfigManager().getConfig().getInt("MrUltimateShop.ChestShops.Shops.Size", 54), MrLibColors.colorize(inventoryName));
                shop.setStorageInventory(inv);
            }
            if (s.isList("storage")) {
                List<?> list = s.getList("storage");
                // Saved slots beyond the inventory size are dropped, so 54 saved entries in a
                // 27-slot inventory keep the first 27. Null entries, saved for empty slots, stay
                // empty, so each index still matches its slot.
                ItemStack[] contents = new ItemStack[shop.getStorageInventory().getSize()];
                for (int i = 0; i < Math.min(list.size(), contents.length); i++) {
                    Object o = list.get(i);
                    if (o instanceof ItemStack) contents[i] = (ItemStack) o;
                    else if (o instanceof Map) { 
                        try { contents[i] = ItemStack.deserialize((Map<String, Object>) o); } 
                        catch (Exception ignored) {} 
                    }
                }
                shop.getStorageInventory().setContents(contents);
            }
            shop.setCreatedWithShopItem(s.getBoolean("shopItem", false));
            
            // Load team members
            if (s.isConfigurationSection("team")) {
                ConfigurationSection team = s.getConfigurationSection("team");
                for (String memberUuid : team.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(memberUuid);
                        String roleString = team.getString(memberUuid);
                        // Role names are upper-cased before lookup. An unknown role, bad UUID or
                        // missing value skips only that member.
                        ChestShop.TeamRole role = ChestShop.TeamRole.valueOf(roleString.toUpperCase());
                        shop.addTeamMember(uuid, role);
                    } catch (Exception ignored) {}
                }
            }
            
            // Load shop-specific members
            if (s.isConfigurationSection("shopTeam")) {
                ConfigurationSection shopTeam = s.getConfigurationSection("shopTeam");
                for (String memberUuid : shopTeam.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(memberUuid);
                        String roleString = shopTeam.getString(memberUuid);
                        ChestShop.TeamRole role = ChestShop.TeamRole.valueOf(roleString.toUpperCase());
                        shop.addShopSpecificMember(uuid, role);
                    } catch (Exception ignored) {}
                }
            }
        }
        
        // Set before the helper calls, but pendingLocationData is still filled, so lookups answer
        // false or null until initializeShopLocations runs.
        shopsLoaded = true;
        cleanTextDisplaysForAllShops();
        createGlassPreviewsForAllShops();
    }

    /**
     * Gives hologramManager the location of every loaded shop whose world exists now; shops in
     * missing worlds are left out.
     */
    private void cleanTextDisplaysForAllShops() {
        Map<String, Location> shopLocations = new HashMap<>();
        for (Map.Entry<String, LocationData> entry : pendingLocationData.entrySet()) {
            String key = entry.getKey();
            LocationData locData = entry.getValue();
            World world = Bukkit.getWorld(locData.worldName);
            if (world != null) {
                Location loc = new Location(world, locData.x, locData.y, locData.z);
                shopLocations.put(key, loc);
            }
        }
        hologramManager.cleanAllShopTextDisplays(shopLocations);
    }

    /**
     * Resolves locations early for worlds that are already loaded, so previews spawn right after
     * loading. initializeShopLocations repeats this later and clears the pending map.
     */
    private void createGlassPreviewsForAllShops() {
        // Create glass previews for all shops that have stored location data
        for (Map.Entry<String, LocationData> entry : pendingLocationData.entrySet()) {
            String key = entry.getKey();
            LocationData locData = entry.getValue();
            ChestShop shop = shopsByBlockKey.get(key);
            if (shop != null) {
                World world = Bukkit.getWorld(locData.worldName);
                if (world != null) {
                    Location loc = new Location(world, locData.x, locData.y, locData.z);
                    shop.setLocation(loc);
                    spawnGlassPreviewOnly(shop);
                }
            }
        }
    }

    /**
     * Runs a tick after the server load event. It resolves each pending shop's location, respawns
     * its preview, and warns about worlds that still do not exist. Clearing the map at the end
     * lifts the lookup gate, and shops from missing worlds keep a null location from then on. If
     * the load has not finished, it returns without clearing.
     */
    private void initializeShopLocations() {
        if (!shopsLoaded) {
            return;
        }
        
        for (Map.Entry<String, LocationData> entry : pendingLocationData.entrySet()) {
            String key = entry.getKey();
            LocationData locData = entry.getValue();
            ChestShop shop = shopsByBlockKey.get(key);
            if (shop != null) {
                World world = Bukkit.getWorld(locData.worldName);
                if (world != null) {
                    Location loc = new Location(world, locData.x, locData.y, locData.z);
                    shop.setLocation(loc);
                    spawnGlassPreviewOnly(shop);
                } else {
                    plugin.getLogger().warning("Could not find world '" + locData.worldName + "' for chest shop at " + locData.x + "," + locData.y + "," + locData.z);
                }
            }
        }
        pendingLocationData.clear();
    }

    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        // runTask defers the work to the next server tick, after the load event has returned.
        Bukkit.getScheduler().runTask(plugin, this::initializeShopLocations);
    }

    /**
     * Reads the file fresh and rebuilds the whole chestshops section from memory. A shop removed
     * from the map vanishes from the file because the section is wiped first.
     */
    public void saveShops() {
        FileConfiguration data = getDataFile();
        if (data == null) return;
        // Held as a reference before the next line clears the path, so the old entries can still
        // be read for the copy below.
        ConfigurationSection stored = data.getConfigurationSection("chestshops");
        data.set("chestshops", null);
        
        for (Map.Entry<String, ChestShop> e : shopsByBlockKey.entrySet()) {
            String base = "chestshops." + e.getKey();
            ChestShop s = e.getValue();
            Location l = s.getLocation();
            
            // Shops without a location (their world is not loaded) are written back as the file
            // held them.
            if (l == null) {
                // A shop without a location that the file does not hold is left out of the new
                // file.
                if (stored != null) data.set(base, stored.getConfigurationSection(e.getKey()));
                continue;
            }
            
            data.set(base + ".world", l.getWorld().getName());
            data.set(base + ".x", l.getBlockX());
            data.set(base + ".y", l.getBlockY());
            data.set(base + ".z", l.getBlockZ());
            data.set(base + ".owner", s.getOwnerUuid().toString());
            
            if (s.getBuyPricePerItem() == null) {
                data.set(base + ".buy", null);
            } else {
                data.set(base + ".buy", s.getBuyPricePerItem());
            }
            if (s.getSellPricePerItem() == null) {
                data.set(base + ".sell", null);
            } else {
                data.set(base + ".sell", s.getSellPricePerItem());
            }
            
            // Skipped when null. Because the section was cleared, the key is then absent, and
            // loading leaves the economy type unset.
            if (s.getEconomyType() != null) {
                data.set(base + ".economyType", s.getEconomyType());
            }
            
            if (s.getItemForTrade() != null) {
                data.set(base + ".item", s.getItemForTrade());
            } else {
                data.set(base + ".item", null);
            }

            if (s.getStorageInventory() != null) {
                // The contents keep null for empty slots so each list index maps back to the same
                // slot on load.
                data.set(base + ".storage", Arrays.asList(s.getStorageInventory().getContents()));
            }
            
            data.set(base + ".shopItem", s.isCreatedWithShopItem());
            
            // Save team members
            if (!s.getTeamMembers().isEmpty()) {
                for (Map.Entry<UUID, ChestShop.TeamRole> entry : s.getTeamMembers().entrySet()) {
                    data.set(base + ".team." + entry.getKey().toString(), entry.getValue().name());
                }
            }
            
            // Save shop-specific members
            if (!s.getShopSpecificMembers().isEmpty()) {
                for (Map.Entry<UUID, ChestShop.TeamRole> entry : s.getShopSpecificMembers().entrySet()) {
                    data.set(base + ".shopTeam." + entry.getKey().toString(), entry.getValue().name());
                }
            }
        }
        
        // The cast holds because getDataFile returns a YamlConfiguration. Save errors are
        // logged.
        try {
            ((YamlConfiguration) data).save(new File(plugin.getDataFolder(), "chestshops.yml"));
        } catch (Exception e) {
            plugin.getLogger().warning("Could not save chestshops.yml: " + e.getMessage());
        }
    }

    /**
     * Creates an empty file on first use. It returns null if creation fails, and every caller then
     * does nothing.
     */
    private FileConfiguration getDataFile() {
        File f = new File(plugin.getDataFolder(), "chestshops.yml");
        if (!f.exists()) {
            try { f.createNewFile(); } catch (Exception e) { return null; }
        }
        return YamlConfiguration.loadConfiguration(f);
    }

    /**
     * The preview key joins the owner UUID and block coordinates. deleteShopAt rebuilds the same
     * string to remove the preview, so the two formats must change together. Does nothing when
     * disabled, when the shop has no location, or when Enable-Glass-Item-Preview is false; a null
     * item is passed on unchanged.
     */
    private void spawnGlassPreviewOnly(ChestShop shop) {
        if (!enabled) {
            return;
        }
        
        if (shop.getLocation() == null) {
            return;
        }
        
        boolean enableGlassPreview = plugin.getConfigManager().getConfig().getBoolean("MrUltimateShop.ChestShops.Holograms.Enable-Glass-Item-Preview", true);
        if (!enableGlassPreview) {
            return;
        }
        
        String key = "preview_" + shop.getOwnerUuid().toString() + "_" + shop.getLocation().getBlockX() + "_" + shop.getLocation().getBlockY() + "_" + shop.getLocation().getBlockZ();
        
        // With the default of 0.8, the effective offset becomes 0.8 - 1.25 = -0.45.
        double yOffset = plugin.getConfigManager().getConfig().getDouble("MrUltimateShop.ChestShops.Shops.Glass-Preview-Y-Offset", 0.8);
        // Shift the configured offset down by 1.25 blocks
        yOffset -= 1.25;
        
        hologramManager.showItemPreview(key, shop.getLocation(), shop.getItemForTrade(), yOffset);
    }

    /**
     * Builds text lines from Hologram-Lore with placeholders filled in and shows them under the
     * shop's blockKey, the key that refreshHologram and the ticker remove. It stops silently if
     * disabled, unlocated, the provider is unavailable, or the lore list is missing or empty. The
     * section is read only under MrUltimateShop.ChestShops, not under the top-level fallback that
     * loadConfiguration accepts.
     */
    private void spawnHologramLinesOnly(ChestShop shop) {
        if (!enabled) {
            return;
        }
        
        if (shop.getLocation() == null) {
            return;
        }
        
        if (!isHologramProviderAvailable()) {
            return;
        }
        
        ConfigurationSection holograms = plugin.getConfigManager().getConfig().getConfigurationSection("MrUltimateShop.ChestShops.Holograms");
        if (holograms == null) {
            return;
        }
        
        List<String> lore = holograms.getStringList("Hologram-Lore");
        if (lore == null || lore.isEmpty()) {
            return;
        }
        
        String key = blockKey(shop.getLocation());
        Map<String, String> ph = new HashMap<>();
        // getName can be null for a player the server has never seen, hence the message fallback.
        String ownerName = Bukkit.getOfflinePlayer(shop.getOwnerUuid()).getName();
        ph.put("[PlayerName]", ownerName != null ? ownerName : plugin.getMessageManager().getMessage("chest-shop-unknown-player", "Unknown"));
        String itemName = plugin.getMessageManager().getMessage("chest-shop-no-item", "None");
        if (shop.getItemForTrade() != null) {
            itemName = ItemCompat.getName(shop.getItemForTrade());
        }
        ph.put("[Items]", itemName);
        
        // Each count is computed only when that side has a price and an item is set; otherwise 0
        // is shown.
        int availableBuy = shop.getBuyPricePerItem() != null && shop.getItemForTrade() != null ? getAvailableBuyCount(shop) : 0;
        int availableSell = shop.getSellPricePerItem() != null && shop.getItemForTrade() != null ? getAvailableSellCapacity(shop) : 0;
        
        // Placeholder tokens are spelled exactly as the lore lines must contain them.
        ph.put("[AvaibleBuy]", String.valueOf(availableBuy));
        ph.put("[AvaibleSell]", String.valueOf(availableSell));
        ph.put("[Price]", shop.getBuyPricePerItem() == null ? "-" : plugin.getEconomyManager().format(shop.getBuyPricePerItem().doubleValue()));
        ph.put("[Sell-Price]", shop.getSellPricePerItem() == null ? "-" : plugin.getEconomyManager().format(shop.getSellPricePerItem().doubleValue()));
        
        List<String> applied = HologramManager.applyPlaceholders(lore, ph);
        hologramManager.showLines(key, shop.getLocation(), applied);
    }

    private void spawnOrUpdateHologram(ChestShop shop) {
        if (!enabled) {
            return;
        }
        
        if (shop.getLocation() == null) {
            return;
        }
        
        spawnHologramLinesOnly(shop);
    }

    /**
     * Sums the amounts of every stack similar to the trade item, so stacks of 64, 64 and 10 give
     * 138. Other items are ignored.
     */
    private int getAvailableBuyCount(ChestShop shop) {
        if (shop.getStorageInventory() != null && shop.getItemForTrade() != null) {
            int sum = 0;
            for (ItemStack is : shop.getStorageInventory().getContents()) {
                if (is != null && is.isSimilar(shop.getItemForTrade())) sum += is.getAmount();
            }
            return sum;
        }
        return 0;
    }
    
    /**
     * Room left for the trade item: each empty slot counts as a full stack, each similar stack
     * adds its remainder, and other items add nothing. For 27 slots with max 64 holding a stack of
     * 64, a stack of 10, one other item and 24 empty slots: 24*64 + 0 + 54 = 1590.
     */
    private int getAvailableSellCapacity(ChestShop shop) {
        if (shop.getStorageInventory() != null && shop.getItemForTrade() != null) {
            int capacity = 0;
            int max = shop.getItemForTrade().getMaxStackSize();
            for (ItemStack is : shop.getStorageInventory().getContents()) {
                if (is == null) {
                    capacity += max;
                } else if (is.isSimilar(shop.getItemForTrade())) {
                    capacity += Math.max(0, max - is.getAmount());
                }
            }
            return capacity;
        }
        return 0;
    }

    /**
     * Text lines are removed first and then recreated only if the spawn conditions hold, so a
     * refresh can leave a shop with no text at all.
     */
    public void refreshHologram(ChestShop shop) {
        if (shop == null || shop.getLocation() == null) {
            return;
        }
        hologramManager.removeLines(blockKey(shop.getLocation()));
        // Recreate text/glass hologram to show latest prices/stock
        spawnHologramLinesOnly(shop);
        spawnGlassPreviewOnly(shop);
    }

    public void refreshAllHolograms() {
        for (ChestShop shop : shopsByBlockKey.values()) {
            if (shop != null && shop.getLocation() != null) { 
                refreshHologram(shop); 
            }
        }
    }

    /**
     * Replaces any earlier pending price for this player.
     */
    public void requestPriceInput(UUID playerId, ChestShop shop, PriceType type) { 
        pendingPriceInputs.put(playerId, new PendingPrice(shop, type)); 
    }
    
    public PendingPrice getPendingPrice(UUID playerId) { 
        return pendingPriceInputs.get(playerId); 
    }
    
    public void clearPendingPrice(UUID playerId) { 
        pendingPriceInputs.remove(playerId); 
    }

    public void requestTeamInput(UUID playerId, ChestShop shop, ChatInputType type, boolean isGlobal) {
        pendingTeamInputs.put(playerId, new PendingTeamInput(shop, type, isGlobal));
    }

    public PendingTeamInput getPendingTeamInput(UUID playerId) {
        return pendingTeamInputs.get(playerId);
    }

    public void clearPendingTeamInput(UUID playerId) {
        pendingTeamInputs.remove(playerId);
    }

    /**
     * Starts only when the raw config asks for view-on-look and the provider is available. The
     * setting is read straight from config, so loadConfiguration's MrLibCore override does not
     * affect this check. Any earlier task is cancelled first, so a second call leaves only one
     * ticker running.
     */
    private void startHologramTicker() {
        boolean onlyWhenLook = plugin.getConfigManager().getConfig().getBoolean("MrUltimateShop.ChestShops.Holograms.Enable-View-Hologram-Only-When-Looking", true);
        int interval = plugin.getConfigManager().getConfig().getInt("MrUltimateShop.ChestShops.Holograms.Hologram-Update-Interval", 20);
        
        if (!onlyWhenLook) {
            return;
        }
        
        if (!isHologramProviderAvailable()) {
            plugin.getLogger().warning("Hologram provider '" + hologramProviderName + "' is not available. Hologram ticker will not be started.");
            return;
        }
        
        if (hologramTaskId != -1) {
            Bukkit.getScheduler().cancelTask(hologramTaskId);
        }
        // Runs synchronously every interval ticks, with the first run after one interval.
        hologramTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            long now = System.currentTimeMillis();
            for (ChestShop shop : shopsByBlockKey.values()) {
                if (shop.getLocation() == null) {
                    continue;
                }
                String key = blockKey(shop.getLocation());
                boolean looking = false;
                // Aims at the centre of the block's top face. Players more than 5 blocks from it
                // (distance squared over 25) are skipped.
                Location focus = shop.getLocation().clone().add(0.5, 1.0, 0.5);
                if (focus.getWorld() == null) {
                    continue;
                }
                for (Player p : focus.getWorld().getPlayers()) {
                    if (p.getLocation().distanceSquared(focus) > 25) {
                        continue;
                    }
                    // A player counts as looking when the exact block they target within 6 blocks
                    // is the shop block; one such player is enough.
                    Block target = p.getTargetBlockExact(6);
                    if (target != null && target.getLocation().equals(shop.getLocation())) {
                        looking = true;
                        break;
                    }
                }
                if (looking) {
                    lastLookTimestamps.put(key, now);
                    // Both branches respawn the lines, so the text is rebuilt every interval while
                    // someone is watching.
                    if (!hologramManager.has(key)) {
                        spawnHologramLinesOnly(shop);
                    } else {
                        spawnHologramLinesOnly(shop);
                    }
                } else {
                    Long last = lastLookTimestamps.get(key);
                    // Lines stay for 1500 ms after the last look. With a 20-tick interval, a look
                    // at 0 ms keeps them at about 1000 ms and removes them at about 2000 ms. Shops
                    // never looked at are left alone.
                    if (last != null && (now - last) > 1500) {
                        hologramManager.removeLines(key);
                    }
                }
            }
        }, interval, interval);
    }
    /**
     * -1 means no task is scheduled. This initializer runs before the constructor body, so
     * startHologramTicker sees -1 on its first call.
     */
    private int hologramTaskId = -1;

    /**
     * Cancels the ticker, removes every preview and hologram, and empties the shop and session
     * maps.
     */
    public void shutdown() {
        if (hologramTaskId != -1) { 
            Bukkit.getScheduler().cancelTask(hologramTaskId); 
            hologramTaskId = -1; 
        }
        if (hologramManager != null) {
            hologramManager.cleanupAllDroppedItems();
            hologramManager.removeAll();
        }
        shopsByBlockKey.clear();
        sessions.clear();
    }

    /**
     * The key is built with blockKey, so any location inside the block finds the shop; nothing
     * happens if no shop is there.
     */
    public void deleteShopAt(Location location) {
        String key = blockKey(location);
        ChestShop shop = shopsByBlockKey.remove(key);
        if (shop == null) {
            return;
        }
        
        // Removes the text lines by the block key and the preview by the key it was stored under.
        hologramManager.removeAllForShop(key);
        // Must match the preview key format used in spawnGlassPreviewOnly.
        hologramManager.removeAllForShop("preview_" + shop.getOwnerUuid().toString() + "_" + location.getBlockX() + "_" + location.getBlockY() + "_" + location.getBlockZ());
        // A session is dropped only when its shop's location equals the given one exactly;
        // sessions on unlocated shops stay.
        sessions.entrySet().removeIf(entry -> {
            ChestShop sessionShop = entry.getValue().getShop();
            if (sessionShop.getLocation() == null) {
                return false;
            }
            return sessionShop.getLocation().equals(location);
        });
        
        // Saving after removal drops the shop from the file, because saveShops rewrites the
        // section from the map.
        saveShops();
    }

    /**
     * Falls back to CHEST when the configured material name is unknown or not an item. The item is
     * tagged with byte 1 under the cshop_item key in its persistent data, the mark isShopItem
     * checks, so renaming or recolouring it does not affect recognition.
     */
    public ItemStack buildShopItem() {
        String cfgMat = plugin.getConfigManager().getConfig().getString("MrUltimateShop.ChestShops.Shop-Item.Material", "CHEST");
        Material mat = Material.matchMaterial(cfgMat);
        if (mat == null || !mat.isItem()) {
            mat = Material.CHEST;
        }
        ItemStack item = new ItemStack(mat, 1);
        ItemMeta meta = item.getItemMeta();
        String name = plugin.getConfigManager().getConfig().getString("MrUltimateShop.ChestShops.Shop-Item.Name", "Shop Item");
        List<String> lore = plugin.getConfigManager().getConfig().getStringList("MrUltimateShop.ChestShops.Shop-Item.Lore");
        ItemCompat.setName(meta, MrLibColors.colorize(name));
        List<String> colored = new ArrayList<>();
        for (String l : lore) {
            colored.add(MrLibColors.colorize(l));
        }
        ItemCompat.setLore(meta, colored);
        NamespacedKey key = new NamespacedKey(plugin, "cshop_item");
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Only the tag matters: a stack without meta, without the key, or with another value is not a
     * shop item.
     */
    public boolean isShopItem(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        NamespacedKey key = new NamespacedKey(plugin, "cshop_item");
        Byte val = meta.getPersistentDataContainer().get(key, PersistentDataType.BYTE);
        return val != null && val == (byte) 1;
    }

    /**
     * Ignores the player and returns 1.
     */
    public int getMaxPagesForPlayer(Player player) {
        // Always a single page
        return 1;
    }
    
    public int getMaxSizeForPlayer(Player player) {
        // Always the configured default size
        return plugin.getConfigManager().getConfig().getInt("MrUltimateShop.ChestShops.Shops.Size", 54);
    }
    
    /**
     * Checks mrultimateshop.limit.1 through .100 and keeps the highest one granted, so limit.5
     * plus limit.20 gives 20. It returns 0 when none are held, which canCreateShop treats as no
     * limit. Each call makes 100 permission checks.
     */
    public int getShopLimitForPlayer(Player player) {
        int highestLimit = 0;
        for (int i = 1; i <= 100; i++) {
            if (player.hasPermission("mrultimateshop.limit." + i)) {
                highestLimit = i;
            }
        }
        return highestLimit;
    }
    
    /**
     * Counts every shop the player owns, including those whose world is not loaded.
     */
    public int getPlayerShopCount(Player player) {
        int count = 0;
        for (ChestShop shop : shopsByBlockKey.values()) {
            if (shop.getOwnerUuid().equals(player.getUniqueId())) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * A limit of 3 with 3 shops owned gives false; a limit of 0 always gives true.
     */
    public boolean canCreateShop(Player player) {
        int limit = getShopLimitForPlayer(player);
        if (limit == 0) {
            return true;
        }
        int currentShops = getPlayerShopCount(player);
        return currentShops < limit;
    }

    /**
     * Removes the player from both the global and the shop-specific lists of every shop, whoever
     * owns it, and writes the file only if something changed.
     */
    public void removePlayerFromAllShops(UUID playerUuid) {
        boolean changed = false;
        for (ChestShop shop : shopsByBlockKey.values()) {
            if (shop.isGlobalTeamMember(playerUuid)) {
                shop.removeTeamMember(playerUuid);
                changed = true;
            }
            if (shop.isShopSpecificMember(playerUuid)) {
                shop.removeShopSpecificMember(playerUuid);
                changed = true;
            }
        }
        if (changed) {
            saveShops();
        }
    }

    /**
     * Adds the player as a global member to each shop of this owner. Shops registered later get
     * the same members through applyGlobalTeamMembersToNewShop.
     */
    public void addPlayerToAllShops(UUID ownerUuid, UUID playerUuid, ChestShop.TeamRole role) {
        boolean changed = false;
        for (ChestShop shop : shopsByBlockKey.values()) {
            if (shop.isOwner(ownerUuid)) {
                shop.addTeamMember(playerUuid, role);
                changed = true;
            }
        }
        if (changed) {
            saveShops();
        }
    }
    
    public ChestShopLogManager getLogManager() {
        return logManager;
    }
    
    /**
     * Returns the tax amount, not the price after tax. The rate is a percentage: the configured
     * Tax, unless the player holds one of mrultimateshop.tax.0 to .100, in which case the lowest
     * granted number wins. That is unlike the shop limit, which takes the highest. A player with
     * tax.0 pays nothing even if the default is higher.
     */
    public double calculateTax(Player player, double originalPrice) {
        FileConfiguration cfg = plugin.getConfigManager().getConfig();
        
        // Check if taxes are enabled
        boolean taxEnabled = cfg.getBoolean("MrUltimateShop.ChestShops.Shops.Taxes.Enabled", false);
        if (!taxEnabled) {
            return 0.0;
        }
        
        double defaultTaxRate = cfg.getDouble("MrUltimateShop.ChestShops.Shops.Taxes.Tax", 0.0);
        double taxRate = defaultTaxRate;
        
        // Check ascending permissions mrultimateshop.tax.0 to mrultimateshop.tax.100
        for (int i = 0; i <= 100; i++) {
            if (player.hasPermission("mrultimateshop.tax." + i)) {
                taxRate = i;
                break; // Take first found permission
            }
        }
        
        // A price of 200 at rate 5 gives 10.
        return (originalPrice * taxRate) / 100.0;
    }
    
    /**
     * Subtracts calculateTax from the price, so 200 at 5 percent gives 190; with taxes disabled
     * the price comes back unchanged.
     */
    public double applyTax(Player player, double originalPrice) {
        double taxAmount = calculateTax(player, originalPrice);
        return originalPrice - taxAmount;
    }
}
