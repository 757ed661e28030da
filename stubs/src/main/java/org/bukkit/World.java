// Stand-in for the Bukkit API (part of the stand-in server, written for this project): a world of blocks
// (air until set) and entities. Its blocks are kept across restarts in <server folder>/<world>/blocks.yml.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Writes the blocks that are not air, with what containers hold, so a restart finds them again. */
    public void save(File file) throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        for (Map.Entry<String, Block> e : blocks.entrySet()) {
            Block b = e.getValue();
            if (b.getType() == Material.AIR) continue;
            yml.set(e.getKey() + ".type", b.getType().name());
            if (b.getState() instanceof Container c) yml.set(e.getKey() + ".items", Arrays.asList(c.getInventory().getContents()));
        }
        yml.save(file);
    }

    public void load(File file) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        for (String key : yml.getKeys(false)) {
            String[] xyz = key.split(",");
            Block b = getBlockAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            b.setType(Material.valueOf(yml.getString(key + ".type")));
            List<?> items = yml.getList(key + ".items");
            if (items != null && b.getState() instanceof Container c) c.getInventory().setContents(items.toArray(new ItemStack[0]));
        }
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    public Block getBlockAt(Location loc) {
        return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public synchronized void addEntity(Entity entity) { entities.add(entity); }
    public synchronized void removeEntity(Entity entity) { entities.remove(entity); }

    public synchronized List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getEntities()) if (e instanceof Player && ((Player) e).isOnline()) out.add((Player) e);
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    /** Entities within the given distances of a place along each axis. */
    public Collection<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            // Only each entity's location point is tested against the box, unlike Bukkit, which
            // checks whether entities' bounding boxes overlap it.
            if (Math.abs(l.getX() - loc.getX()) <= dx && Math.abs(l.getY() - loc.getY()) <= dy
                    && Math.abs(l.getZ() - loc.getZ()) <= dz) {
                out.add(e);
            }
        }
        return out;
    }

    public Entity spawnEntity(Location loc, EntityType type) {
        Location at = loc.clone();
        at.setWorld(this);
        Entity e = switch (type) {
            case ARMOR_STAND -> new ArmorStand(at);
            case TEXT_DISPLAY -> new TextDisplay(at);
            // Any type other than these two throws here, unlike Bukkit, which spawns most other
            // entity types.
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
        addEntity(e);
        return e;
    }

    public Item dropItem(Location loc, ItemStack item) {
        Location at = loc.clone();
        at.setWorld(this);
        Item e = new Item(at, item);
        addEntity(e);
        return e;
    }

    public Item dropItemNaturally(Location loc, ItemStack item) {
        // The offset is a fixed half block, unlike Bukkit, which gives a naturally dropped item a
        // random offset and velocity.
        return dropItem(loc.clone().add(0.5, 0.5, 0.5), item);
    }
}
