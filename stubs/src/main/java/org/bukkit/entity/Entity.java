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
import org.bukkit.util.Vector;

public class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private boolean dead;
    private final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();

    protected Entity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location == null ? null : location.clone();
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public World getWorld() { return location == null ? null : location.getWorld(); }

    /**
     * This always reports success, even for a removed entity, while Bukkit refuses to teleport a
     * removed one.
     */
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
    /**
     * Only remove() makes an entity invalid here; Bukkit also requires it to be alive and in a
     * loaded chunk.
     */
    public boolean isValid() { return !dead; }

    public void remove() {
        dead = true;
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    // The stand-in world has no physics, damage or name tags: these change nothing here.
    public void setCustomNameVisible(boolean visible) { }
    public void setGravity(boolean gravity) { }
    public void setInvulnerable(boolean invulnerable) { }
    public void setVelocity(Vector velocity) { }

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

    /** One line for the console's entity list. */
    public String describe() {
        Location l = location;
        return type + " #" + id + String.format(" at %s %.2f %.2f %.2f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }
}
