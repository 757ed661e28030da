// Stand-in for the Bukkit API (part of the stand-in server, written for this project): floating text, the
// entity the helper library's holograms are made of.
package org.bukkit.entity;

import org.bukkit.Location;

public class TextDisplay extends Entity {
    private String text = "";

    public TextDisplay(Location location) {
        super(EntityType.TEXT_DISPLAY, location, null);
    }

    public void setText(String text) { this.text = text == null ? "" : text; }

    @Override
    public String describe() {
        return super.describe() + " text=" + text.replace("\n", " | ");
    }
}
