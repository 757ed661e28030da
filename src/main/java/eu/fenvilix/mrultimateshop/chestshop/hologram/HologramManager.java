/*
 * Shows text holograms and floating item previews above shop locations, each keyed by a per-shop
 * string. Text goes through the MrLib hologram manager: showLines creates or updates a hologram
 * and records its key and base location, so remove can delete it and then sweep stray TEXT_DISPLAY
 * entities around that base. An item preview is an invisible marker armor stand per key. The stand
 * carries, as plugin metadata, its base location and a dropped Item that is spawned one tick
 * later. A single repeating task, started by the first preview and cancelled by removeAll, moves
 * every tracked item each tick so it spins and bobs.
 */
package eu.fenvilix.mrultimateshop.chestshop.hologram;

import eu.fenvilix.mrlibcore.holograms.MrLibHologramManager;
import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public class HologramManager {
    private final MrUltimateShop plugin;
    private final MrLibHologramManager hologramManager;
    /**
     * Preview stands per key; showItemPreview puts exactly one holder stand in each list, and that
     * stand's metadata links to its dropped item.
     */
    private final Map<String, List<ArmorStand>> previewByKey;
    /**
     * Keys created through showLines; remove acts only on keys listed here.
     */
    private final Set<String> activeHolograms;
    /**
     * Unshifted base location per key, kept so cleanup after deletion sweeps from the same point
     * that creation swept.
     */
    private final Map<String, Location> hologramLocations;
    /**
     * Id of the shared rotation task, or -1 when none is scheduled; showItemPreview starts it only
     * at -1, and removeAll cancels it and resets the id.
     */
    private int rotateTaskId = -1;

    public HologramManager(MrUltimateShop plugin) {
        this.plugin = plugin;
        this.hologramManager = MrLibHologramManager.getInstance();
        this.previewByKey = new HashMap<>();
        this.activeHolograms = new HashSet<>();
        this.hologramLocations = new HashMap<>();
    }

    public void showLines(String key, Location base, List<String> lines) {
        if (base == null || base.getWorld() == null)
            return;
        
        if (!hologramManager.isEnabled())
            return;
        
        // Null and blank lines are dropped before colorizing, so the hologram can have fewer lines
        // than the input.
        List<String> colorizedLines = new ArrayList<>();
        for (String line : lines) {
            if (line == null) continue;
            if (!line.trim().isEmpty()) {
                colorizedLines.add(MrLibColors.colorize(line));
            }
        }
        
        // An existing hologram only gets new text; base is ignored on this path and the hologram
        // stays where it was.
        if (hologramManager.has(key)) {
            hologramManager.updateHologram(key, colorizedLines);
        } else {
            // Before creating, every text display near the base is removed, including ones this
            // class did not spawn.
            cleanNearbyTextDisplays(base);
            
            Location hologramLocation;
            // Height depends on the provider: a base at (10, 64, 20) gives (10.5, 67, 20.5) for
            // the TextDisplay provider and (10.5, 68, 20.5) otherwise. Offsets are added to the
            // exact base coordinates, not the block coordinates.
            if (hologramManager.getActiveProviderName().equals("MrLibCore-TextDisplay")) {
                hologramLocation = base.clone().add(0.5, 3.0, 0.5);
            } else {
                hologramLocation = base.clone().add(0.5, 4.0, 0.5);
            }

            hologramManager.createHologram(key, hologramLocation, colorizedLines);
            activeHolograms.add(key);
            hologramLocations.put(key, base.clone());
        }
    }

    /**
     * Each line gets every key replaced literally, in the map's iteration order, and each
     * replacement works on the previous result; the input list is left unchanged. For example,
     * {"{price}" -> "5"} turns "Buy: {price}" into "Buy: 5".
     */
    public static List<String> applyPlaceholders(List<String> lines, Map<String, String> placeholders) {
        List<String> result = new ArrayList<>();
        for (String l : lines) {
            String r = l;
            for (Map.Entry<String, String> e : placeholders.entrySet()) {
                r = r.replace(e.getKey(), e.getValue());
            }
            result.add(r);
        }
        return result;
    }

    public void remove(String key) {
        // With the library disabled it returns before touching the tracking sets, so the key stays
        // tracked and can be removed later.
        if (!hologramManager.isEnabled())
            return;
        if (activeHolograms.contains(key)) {
            hologramManager.deleteHologram(key);
            activeHolograms.remove(key);
            
            Location loc = hologramLocations.remove(key);
            if (loc != null) {
                cleanNearbyTextDisplays(loc);
            }
        }
    }
    
    private void cleanNearbyTextDisplays(Location loc) {
        if (loc == null || loc.getWorld() == null) return;
        
        // The half-extents span a 6 x 16 x 6 block box centred on loc, and every entity whose type
        // name is TEXT_DISPLAY inside it is removed.
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 3.0, 8.0, 3.0)) {
            if (entity.getType().name().equals("TEXT_DISPLAY")) {
                entity.remove();
            }
        }
    }
    
    public void cleanAllShopTextDisplays(Map<String, Location> shopLocations) {
        // Only sweeps entities; keys stay in activeHolograms and hologramLocations.
        for (Location loc : shopLocations.values()) {
            cleanNearbyTextDisplays(loc);
        }
    }

    public void removeAll() {
        // Iterates over a copy because remove() deletes from activeHolograms during the loop.
        for (String key : new ArrayList<>(activeHolograms)) {
            remove(key);
        }
        for (List<ArmorStand> prev : previewByKey.values()) {
            if (prev != null) {
                for (ArmorStand as : prev) {
                    if (as != null && !as.isDead()) {
                        // The linked dropped item is removed before its stand; a missing or
                        // wrongly typed metadata value is skipped by the empty catch.
                        if (as.hasMetadata("mrus_dropped_item")) {
                            try {
                                Item droppedItem = (Item) as.getMetadata("mrus_dropped_item").get(0).value();
                                if (droppedItem != null && !droppedItem.isDead()) {
                                    droppedItem.remove();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        as.remove();
                    }
                }
            }
        }
        previewByKey.clear();

        // With the task cancelled, the next showItemPreview schedules a fresh one.
        if (rotateTaskId != -1) {
            Bukkit.getScheduler().cancelTask(rotateTaskId);
            rotateTaskId = -1;
        }
    }

    public boolean has(String key) {
        // Requires both this class's tracking and the library's record, so a hologram deleted
        // elsewhere reads as absent. showLines checks the library's own has() instead.
        return activeHolograms.contains(key) && hologramManager.hologramExists(key);
    }

    public void removeLines(String key) {
        // Removes only the text hologram; item previews for the key remain.
        remove(key);
    }

    public void removeAllForShop(String key) {
        // Clears both the text and the item preview for one key; the shared rotation task keeps
        // running even when no previews remain.
        removeLines(key);
        List<ArmorStand> previewList = previewByKey.remove(key);
        if (previewList != null) {
            for (ArmorStand as : previewList) {
                if (as != null && !as.isDead()) {
                    if (as.hasMetadata("mrus_dropped_item")) {
                        try {
                            Item droppedItem = (Item) as.getMetadata("mrus_dropped_item").get(0).value();
                            if (droppedItem != null && !droppedItem.isDead()) {
                                droppedItem.remove();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    as.remove();
                }
            }
        }
    }

    /**
     * Keeps the current preview unless its attached item differs or is dead. A stand whose
     * dropped item is not attached yet counts as current and is kept.
     */
    public void showItemPreview(String key, Location base, ItemStack item, double yOffset) {
        if (base == null || base.getWorld() == null || item == null)
            return;
        
        List<ArmorStand> existingPreview = previewByKey.get(key);
        boolean needsUpdate = false;
        
        if (existingPreview != null && !existingPreview.isEmpty()) {
            for (ArmorStand as : existingPreview) {
                if (as != null && !as.isDead() && as.hasMetadata("mrus_dropped_item")) {
                    try {
                        // A failed cast or an empty metadata list lands in the catch and also
                        // counts as stale.
                        Item droppedItem = (Item) as.getMetadata("mrus_dropped_item").get(0).value();
                        if (droppedItem == null || droppedItem.isDead()
                                || !droppedItem.getItemStack().isSimilar(item)) {
                            needsUpdate = true;
                            break;
                        }
                    } catch (Exception e) {
                        needsUpdate = true;
                        break;
                    }
                }
            }
            
            if (!needsUpdate) {
                return;
            }

            // The stale stand and its item are torn down before a new pair is built.
            for (ArmorStand as : existingPreview) {
                if (as != null && !as.isDead()) {
                    if (as.hasMetadata("mrus_dropped_item")) {
                        try {
                            Item droppedItem = (Item) as.getMetadata("mrus_dropped_item").get(0).value();
                            if (droppedItem != null && !droppedItem.isDead()) {
                                droppedItem.remove();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    as.remove();
                }
            }
            previewByKey.remove(key);
        }
        
        World world = base.getWorld();
        List<ArmorStand> previewList = new ArrayList<>();

        boolean enableGlassPreview = false;
        
        // enableGlassPreview is always false here, so only the 1.5 branch runs: with yOffset 0.5
        // and a base block at (10, 64, 20), the item sits at (10.5, 66.0, 20.5).
        double itemYOffset = yOffset;
        if (enableGlassPreview) {
            itemYOffset += 1.4;
        } else {
            itemYOffset += 1.5;
        }
        
        // Block coordinates snap any fractional base position to the block's centre.
        Location itemLoc = new Location(world, base.getBlockX() + 0.5, base.getBlockY() + itemYOffset, base.getBlockZ() + 0.5);

        // The marker stand fixes the item's height and carries the metadata the rotation task
        // reads.
        ArmorStand holderAs = (ArmorStand) world.spawnEntity(itemLoc, EntityType.ARMOR_STAND);
        holderAs.setMarker(true);
        holderAs.setInvisible(true);
        holderAs.setSmall(true);
        holderAs.setGravity(false);
        holderAs.setCustomNameVisible(false);
        holderAs.setArms(false);
        holderAs.setMetadata("mrus_item_holder", new FixedMetadataValue(plugin, true));
        holderAs.setMetadata("mrus_base_location", new FixedMetadataValue(plugin, base));

        // A single-count clone is shown, so the caller's stack is never changed; the preview_item
        // byte in its data container marks it as a display copy.
        ItemStack previewItem = item.clone();
        previewItem.setAmount(1);
        
        ItemMeta meta = previewItem.getItemMeta();
        if (meta != null) {
            NamespacedKey previewKey = new NamespacedKey(plugin, "preview_item");
            meta.getPersistentDataContainer().set(previewKey, PersistentDataType.BYTE, (byte) 1);
            previewItem.setItemMeta(meta);
        }
        
        // The item is dropped on the next tick; until then the stand has no mrus_dropped_item
        // entry. If the stand dies first, no item is spawned.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (holderAs != null && !holderAs.isDead()) {
                Item droppedItem = world.dropItem(itemLoc, previewItem);
                // Maximum pickup delay, zero velocity, no gravity and invulnerability keep the
                // item from being collected, drifting or destroyed by damage.
                droppedItem.setPickupDelay(Integer.MAX_VALUE);
                droppedItem.setVelocity(new Vector(0, 0, 0));
                droppedItem.setGravity(false);
                droppedItem.setInvulnerable(true);
                // This tag lets cleanupAllDroppedItems find the item by scanning worlds even
                // without the stand link.
                droppedItem.setMetadata("mrus_preview_item", new FixedMetadataValue(plugin, true));
                holderAs.setMetadata("mrus_dropped_item", new FixedMetadataValue(plugin, droppedItem));
            }
        });
        
        previewList.add(holderAs);
        previewByKey.put(key, previewList);

        if (rotateTaskId == -1) {
            // A single task running every tick serves every key in previewByKey.
            rotateTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
                for (List<ArmorStand> list : previewByKey.values()) {
                    if (list == null || list.isEmpty())
                        continue;
                    for (ArmorStand as : list) {
                        // Stands still waiting for their dropped item lack the metadata and are
                        // skipped.
                        if (as != null && !as.isDead() && as.hasMetadata("mrus_item_holder") 
                                && as.hasMetadata("mrus_dropped_item") && as.hasMetadata("mrus_base_location")) {
                            try {
                                Item droppedItem = (Item) as.getMetadata("mrus_dropped_item").get(0).value();
                                Location baseLocation = (Location) as.getMetadata("mrus_base_location").get(0).value();
                                if (droppedItem != null && !droppedItem.isDead() && baseLocation != null) {
                                    Location currentLoc = droppedItem.getLocation();
                                    
                                    // The bob has amplitude 0.03 blocks and a period of 2π/0.002 ≈
                                    // 3142 ms, about 3.1 seconds.
                                    double floatOffset = Math.sin(System.currentTimeMillis() * 0.002) * 0.03;
                                    
                                    // X and Z are re-centred on the base block and Y follows the
                                    // stand plus the bob. Yaw advances 3 degrees per tick, a full
                                    // turn every 120 ticks, about 6 seconds at 20 ticks per
                                    // second.
                                    Location newLoc = new Location(
                                            currentLoc.getWorld(),
                                            baseLocation.getBlockX() + 0.5,
                                            (as.getLocation().getY()) + floatOffset,
                                            baseLocation.getBlockZ() + 0.5,
                                            currentLoc.getYaw() + 3f,
                                            currentLoc.getPitch()
                                    );
                                    
                                    droppedItem.teleport(newLoc);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }, 1L, 1L);
        }
    }
    
    /**
     * Removes only the items; stands and map entries stay, and the rotation task then skips them
     * because their items are dead.
     */
    public void cleanupAllDroppedItems() {
        for (List<ArmorStand> previewList : previewByKey.values()) {
            if (previewList != null) {
                for (ArmorStand as : previewList) {
                    if (as != null && !as.isDead() && as.hasMetadata("mrus_dropped_item")) {
                        try {
                            Item droppedItem = (Item) as.getMetadata("mrus_dropped_item").get(0).value();
                            if (droppedItem != null && !droppedItem.isDead()) {
                                droppedItem.remove();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        // The world scan catches tagged items no longer reachable from a stand. Metadata lives
        // only in memory, so only items tagged during the current server run are found.
        for (World world : Bukkit.getWorlds()) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                if (item.hasMetadata("mrus_preview_item")) {
                    item.remove();
                }
            }
        }
    }
}
