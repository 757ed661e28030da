/*
 * Holds one chest shop's state: owner, location, traded item, nullable per-item buy and sell
 * prices, economy type, storage inventory and a shop-item creation flag, plus two member maps that
 * grant team roles. Permission checks combine these: the owner passes every check, and anyone else
 * is judged by getTeamRole, which looks in the global map first and the shop-specific map second.
 * Team getters return new HashMap copies, so membership changes only through the add and remove
 * methods. Setters store values as given, without checks.
 */
package eu.fenvilix.mrultimateshop.chestshop;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ChestShop {
    
    /**
     * EDITOR passes both canEdit and canAccessInventory, while SUPPLEMENTER passes only
     * canAccessInventory.
     */
    public enum TeamRole {
        EDITOR,
        SUPPLEMENTER
    }
    
    /**
     * isOwner calls ownerUuid.equals, so the constructor needs a non-null owner or every
     * permission check throws.
     */
    private final UUID ownerUuid;
    private Location location;
    private ItemStack itemForTrade;
    /**
     * Boxed Double, so null is a possible price and callers that unbox it must check for null
     * first.
     */
    private Double buyPricePerItem;
    private Double sellPricePerItem;
    private String economyType;
    private Inventory storageInventory;
    private boolean createdWithShopItem;
    
    // Pole pro team systém
    private final Map<UUID, TeamRole> teamMembers;
    private final Map<UUID, TeamRole> shopSpecificMembers; // Teams specifické pro tento shop
    
    public ChestShop(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
        this.teamMembers = new HashMap<>();
        this.shopSpecificMembers = new HashMap<>();
    }
    
    // Getters
    public UUID getOwnerUuid() {
        return ownerUuid;
    }
    
    public Location getLocation() {
        return location;
    }
    
    public ItemStack getItemForTrade() {
        return itemForTrade;
    }
    
    public Double getBuyPricePerItem() {
        return buyPricePerItem;
    }
    
    public Double getSellPricePerItem() {
        return sellPricePerItem;
    }
    
    public String getEconomyType() {
        return economyType;
    }
    
    public Inventory getStorageInventory() {
        return storageInventory;
    }
    
    // Setters
    public void setLocation(Location location) {
        this.location = location;
    }
    
    public void setItemForTrade(ItemStack itemForTrade) {
        this.itemForTrade = itemForTrade;
    }
    
    public void setBuyPricePerItem(Double buyPricePerItem) {
        this.buyPricePerItem = buyPricePerItem;
    }
    
    public void setSellPricePerItem(Double sellPricePerItem) {
        this.sellPricePerItem = sellPricePerItem;
    }
    
    public void setEconomyType(String economyType) {
        this.economyType = economyType;
    }
    
    public void setStorageInventory(Inventory storageInventory) {
        this.storageInventory = storageInventory;
    }
    
    public boolean isCreatedWithShopItem() {
        return createdWithShopItem;
    }
    
    public void setCreatedWithShopItem(boolean createdWithShopItem) {
        this.createdWithShopItem = createdWithShopItem;
    }
    
    // Team management methods
    public void addTeamMember(UUID playerUuid, TeamRole role) {
        // put replaces any existing role for the same UUID, so adding a player again changes their
        // role without raising the member count.
        teamMembers.put(playerUuid, role);
    }
    
    public void removeTeamMember(UUID playerUuid) {
        teamMembers.remove(playerUuid);
    }
    
    public void addShopSpecificMember(UUID playerUuid, TeamRole role) {
        shopSpecificMembers.put(playerUuid, role);
    }
    
    public void removeShopSpecificMember(UUID playerUuid) {
        shopSpecificMembers.remove(playerUuid);
    }
    
    /**
     * A UUID present in both maps gets its global role, for example global SUPPLEMENTER plus shop
     * EDITOR yields SUPPLEMENTER, so canEdit is false. A UUID found in neither map yields null,
     * and both role checks treat null as no access.
     */
    public TeamRole getTeamRole(UUID playerUuid) {
        // Prvně zkontroluj globální team
        TeamRole globalRole = teamMembers.get(playerUuid);
        if (globalRole != null) {
            return globalRole;
        }
        
        // Pak zkontroluj shop-specifický team
        return shopSpecificMembers.get(playerUuid);
    }
    
    public boolean isTeamMember(UUID playerUuid) {
        return teamMembers.containsKey(playerUuid) || shopSpecificMembers.containsKey(playerUuid);
    }
    
    public boolean isGlobalTeamMember(UUID playerUuid) {
        return teamMembers.containsKey(playerUuid);
    }
    
    public boolean isShopSpecificMember(UUID playerUuid) {
        return shopSpecificMembers.containsKey(playerUuid);
    }
    
    public boolean isOwner(UUID playerUuid) {
        return ownerUuid.equals(playerUuid);
    }
    
    public boolean hasAccess(UUID playerUuid) {
        return isOwner(playerUuid) || isTeamMember(playerUuid);
    }
    
    public boolean canEdit(UUID playerUuid) {
        if (isOwner(playerUuid)) {
            return true;
        }
        
        TeamRole role = getTeamRole(playerUuid);
        return role == TeamRole.EDITOR;
    }
    
    public boolean canAccessInventory(UUID playerUuid) {
        if (isOwner(playerUuid)) {
            return true;
        }
        
        TeamRole role = getTeamRole(playerUuid);
        return role == TeamRole.EDITOR || role == TeamRole.SUPPLEMENTER;
    }
    
    public boolean canManageTeam(UUID playerUuid) {
        return isOwner(playerUuid); // Pouze owner může spravovat team
    }
    
    // Getters pro teams
    public Map<UUID, TeamRole> getTeamMembers() {
        return new HashMap<>(teamMembers); // Return copy to prevent external modification
    }
    
    public Map<UUID, TeamRole> getShopSpecificMembers() {
        return new HashMap<>(shopSpecificMembers);
    }
    
    /**
     * putAll lets a shop-specific role overwrite the global one for the same UUID in this merged
     * view, the reverse of getTeamRole's order. A UUID in both maps is counted once.
     */
    public Map<UUID, TeamRole> getAllTeamMembers() {
        Map<UUID, TeamRole> allMembers = new HashMap<>(teamMembers);
        allMembers.putAll(shopSpecificMembers);
        return allMembers;
    }
    
    public boolean canAddMoreTeamMembers() {
        // Caps distinct members across both maps at four, for example three global plus one
        // shop-specific gives 4 and returns false. The add methods do not check this themselves,
        // so callers must ask first.
        return getAllTeamMembers().size() < 4;
    }
    
    public int getTeamMemberCount() {
        return getAllTeamMembers().size();
    }
}
