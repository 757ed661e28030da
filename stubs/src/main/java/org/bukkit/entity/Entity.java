// Stand-in for the Bukkit API (part of the stand-in server, written for this project): a thing in a world,
// with its place, flags and the metadata plug-ins attach.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private boolean dead;
    private String customName;
    private boolean customNameVisible;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean persistent = true;
    private Vector velocity = new Vector(0, 0, 0);
    private final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();

    protected Entity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location == null ? null : location.clone();
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public World getWorld() { return location == null ? null : location.getWorld(); }

    public boolean teleport(Location to) {
        World from = getWorld();
        this.location = to.clone();
        if (from != to.getWorld()) {
            if (from != null) from.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        return true;
    }

    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead; }

    public void remove() {
        dead = true;
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    public void removeMetadata(String key, Plugin plugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) values.removeIf(v -> v.getOwningPlugin() == plugin);
    }

    /** One line for the console's entity list. */
    public String describe() {
        Location l = location;
        return type + " #" + id + String.format(" at %s %.2f %.2f %.2f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ())
                + (customName != null ? " name=" + customName : "");
    }
}
