// Stand-in for the Bukkit API (part of the stand-in server, written for this project).
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location, null);
    }

    // The stand's looks change nothing in the stand-in world, which nobody sees.
    public void setArms(boolean arms) { }
    public void setSmall(boolean small) { }
    public void setMarker(boolean marker) { }
    public void setInvisible(boolean invisible) { }
}
