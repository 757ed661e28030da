// Stand-in for the Bukkit API (part of the stand-in server, written for this project): an item's name,
// lore, enchantments, flags, custom model data and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Here ItemMeta is a concrete class that is created with new and is not ConfigurationSerializable.
 * In Bukkit it is an interface, and its instances come from the item factory.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { this.displayName = name; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    /** An empty lore is no lore, as in the game. */
    public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(enchants); }

    /**
     * ignoreLevelRestriction is ignored, so any level is stored. Bukkit refuses a level outside
     * the enchantment's range unless that flag is true.
     */
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(e, level), level);
    }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

    public boolean hasCustomModelData() { return customModelData != null; }
    /**
     * Without custom model data this gives 0. Bukkit's getCustomModelData throws
     * IllegalStateException instead, and expects hasCustomModelData to be checked first.
     */
    public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    public void setCustomModelData(Integer data) { this.customModelData = data; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            m.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            m.data = new PersistentDataContainer();
            m.data.getRaw().putAll(data.getRaw());
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** True when nothing is set, so the item counts as having no meta. */
    public boolean isEmpty() {
        return !hasDisplayName() && lore == null && enchants.isEmpty() && flags.isEmpty()
                && customModelData == null && data.isEmpty();
    }

    /**
     * No "meta-type" key is written, unlike Bukkit's meta serialization.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", displayName);
        if (lore != null) map.put("lore", new ArrayList<>(lore));
        if (!enchants.isEmpty()) {
            Map<String, Object> e = new LinkedHashMap<>();
            enchants.forEach((k, v) -> e.put(k.getName(), v));
            map.put("enchants", e);
        }
        if (!flags.isEmpty()) {
            List<String> f = new ArrayList<>();
            flags.forEach(flag -> f.add(flag.name()));
            map.put("ItemFlags", f);
        }
        if (customModelData != null) map.put("custom-model-data", customModelData);
        if (!data.isEmpty()) map.put("PublicBukkitValues", new LinkedHashMap<>(data.getRaw()));
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemMeta deserialize(Map<String, Object> map) {
        ItemMeta m = new ItemMeta();
        if (map.get("display-name") != null) m.displayName = map.get("display-name").toString();
        if (map.get("lore") instanceof List) {
            m.lore = new ArrayList<>();
            for (Object o : (List<Object>) map.get("lore")) m.lore.add(String.valueOf(o));
        }
        if (map.get("enchants") instanceof Map) {
            ((Map<Object, Object>) map.get("enchants")).forEach((k, v) -> {
                Enchantment e = Enchantment.getByName(k.toString());
                if (e != null) m.enchants.put(e, ((Number) v).intValue());
            });
        }
        if (map.get("ItemFlags") instanceof List) {
            for (Object o : (List<Object>) map.get("ItemFlags")) m.flags.add(ItemFlag.valueOf(o.toString()));
        }
        if (map.get("custom-model-data") instanceof Number) {
            m.customModelData = ((Number) map.get("custom-model-data")).intValue();
        }
        if (map.get("PublicBukkitValues") instanceof Map) {
            ((Map<Object, Object>) map.get("PublicBukkitValues")).forEach((k, v) -> m.data.getRaw().put(k.toString(), v));
        }
        return m;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemMeta)) return false;
        ItemMeta m = (ItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags)
                && Objects.equals(customModelData, m.customModelData) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, customModelData, data);
    }
}
