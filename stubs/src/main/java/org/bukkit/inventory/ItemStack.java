// Stand-in for the Bukkit API (part of the stand-in server, written for this project): a stack of items,
// saved to and loaded from YAML like the game does.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack other) {
        this(other.type, other.amount);
        this.meta = other.meta == null ? null : other.meta.clone();
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta; changes show only after setItemMeta, as in the game. Null for air. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /**
     * This always reports success, whereas Bukkit's setItemMeta returns false when the meta cannot
     * be applied to the item's type.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Same type and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        ItemMeta a = hasItemMeta() ? meta : null;
        ItemMeta b = other.hasItemMeta() ? other.meta : null;
        return type == other.type && Objects.equals(a, b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && isSimilar((ItemStack) o) && ((ItemStack) o).amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this);
    }

    /** A copy with the given amount (Paper's API). */
    public ItemStack asQuantity(int amount) {
        ItemStack copy = clone();
        copy.setAmount(amount);
        return copy;
    }

    /**
     * No "v" data-version key is written, and the meta goes in as a plain map; Bukkit writes "v"
     * and stores the ItemMeta object itself.
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.matchMaterial(String.valueOf(map.get("type")));
        if (type == null) throw new IllegalArgumentException("Unknown material " + map.get("type"));
        ItemStack item = new ItemStack(type, map.get("amount") instanceof Number ? ((Number) map.get("amount")).intValue() : 1);
        Object meta = map.get("meta");
        if (meta instanceof ItemMeta) item.setItemMeta((ItemMeta) meta);
        else if (meta instanceof Map) item.setItemMeta(ItemMeta.deserialize((Map<String, Object>) meta));
        return item;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.serialize() : "") + "}";
    }
}
