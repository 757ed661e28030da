// Stand-in for the Bukkit API (part of the stand-in server, written for this project).
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    private boolean arms, small, marker, invisible, basePlate = true;

    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location, null);
    }

    public void setArms(boolean arms) { this.arms = arms; }
    public boolean hasArms() { return arms; }
    public void setSmall(boolean small) { this.small = small; }
    public boolean isSmall() { return small; }
    public void setMarker(boolean marker) { this.marker = marker; }
    public boolean isMarker() { return marker; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isInvisible() { return invisible; }
    public void setVisible(boolean visible) { this.invisible = !visible; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    public boolean hasBasePlate() { return basePlate; }
}
