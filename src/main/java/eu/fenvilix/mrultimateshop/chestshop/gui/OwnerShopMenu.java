/*
 * Builds the owner menu of a chest shop from config and reacts to clicks in it. open fills a new
 * inventory with decoration panes and action items, substituting price and team placeholders.
 * onClick recognises the menu only by its colorized title and gets the shop from the clicker's
 * session in the chest shop manager. It then runs the Action of the config item at the clicked
 * slot: setting the trade item, toggling prices or requesting them through chat, opening storage,
 * or starting team input. onDrag blocks drags while the menu is open.
 */
package eu.fenvilix.mrultimateshop.chestshop.gui;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimateshop.MrUltimateShop;
import eu.fenvilix.mrultimateshop.chestshop.ChestShop;
import eu.fenvilix.mrultimateshop.chestshop.ChestShopManager;
import eu.fenvilix.mrultimateshop.chestshop.ChestShopSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class OwnerShopMenu implements Listener {

    private final MrUltimateShop plugin;

    public OwnerShopMenu(MrUltimateShop plugin) {
        this.plugin = plugin;
        // Registering here means the click and drag handlers are active as soon as the object is
        // constructed.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player p, ChestShop shop) {
        FileConfiguration cfg = plugin.getConfigManager().getConfig();
        ConfigurationSection section = cfg.getConfigurationSection("MrUltimateShop.ChestShops.Menu.OwnerShop");
        String name = MrLibColors.colorize(section.getString("Name", "Owner Shop"));
        // Size comes straight from config; action items whose slot falls outside 0..size-1 are
        // skipped further down.
        int size = section.getInt("Size", 54);
        Inventory inv = Bukkit.createInventory(p, size, name);

        // Create decorative panes
        ConfigurationSection deco = section.getConfigurationSection("Decorations");
        if (deco != null) {
            for (String k : deco.getKeys(false)) {
                ConfigurationSection d = deco.getConfigurationSection(k);
                // Unknown material names fall back to black stained glass panes.
                Material mat = Material.matchMaterial(d.getString("Material", "BLACK_STAINED_GLASS_PANE"));
                ItemStack glass = new ItemStack(mat == null ? Material.BLACK_STAINED_GLASS_PANE : mat);
                ItemMeta im = glass.getItemMeta();
                im.setDisplayName(MrLibColors.colorize(d.getString("Name", " ")));
                glass.setItemMeta(im);
                // Slots is a comma-separated list: entries are trimmed, blanks are skipped and
                // non-numbers are ignored, so "0,,x, 8" fills slots 0 and 8 with the same pane
                // stack.
                String[] slots = d.getString("Slots", "").split(",");
                for (String s : slots) {
                    s = s.trim();
                    if (s.isEmpty()) {
                        continue;
                    }
                    try {
                        inv.setItem(Integer.parseInt(s), glass);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
        }

        // Create action items from config
        ConfigurationSection items = section.getConfigurationSection("Items");
        if (items != null) {
            for (String k : items.getKeys(false)) {
                ConfigurationSection it = items.getConfigurationSection(k);

                // Unknown material names fall back to STONE.
                Material mat = Material.matchMaterial(it.getString("Material", "STONE"));
                ItemStack is = new ItemStack(mat == null ? Material.STONE : mat);
                ItemMeta im = is.getItemMeta();
                
                // Replace price placeholders in name
                String nameT = it.getString("Name", "Item");
                // A null price means that side is disabled and shows as "-"; otherwise it is
                // formatted in the shop's economy type.
                nameT = nameT.replace("[Buy-Price]", shop.getBuyPricePerItem() == null ? "-"
                        : plugin.getEconomyManager().format(shop.getBuyPricePerItem(), shop.getEconomyType()));
                nameT = nameT.replace("[Sell-Price]", shop.getSellPricePerItem() == null ? "-"
                        : plugin.getEconomyManager().format(shop.getSellPricePerItem(), shop.getEconomyType()));
                im.setDisplayName(MrLibColors.colorize(nameT));

                // Replace price placeholders in lore, handle dynamic team member list
                List<String> lore = it.getStringList("Lore");
                List<String> colored = new ArrayList<>();
                for (String l : lore) {
                    String t = l.replace("[Buy-Price]", shop.getBuyPricePerItem() == null ? "-"
                            : plugin.getEconomyManager().format(shop.getBuyPricePerItem(), shop.getEconomyType()))
                            .replace("[Sell-Price]", shop.getSellPricePerItem() == null ? "-"
                            : plugin.getEconomyManager().format(shop.getSellPricePerItem(), shop.getEconomyType()));
                    
                    // Special handling for team management slot - dynamic team member list
                    if ("TEAM_MANAGEMENT".equals(it.getString("Action", "").toUpperCase())) {
                        // [TeamMembers] is only expanded on items whose Action is TEAM_MANAGEMENT,
                        // and the lore line holding it is not kept: it is replaced by one line per
                        // listed member, or by a single "Nobody" line.
                        if (t.contains("[TeamMembers]")) {
                            Map<UUID, ChestShop.TeamRole> allMembers = shop.getAllTeamMembers();
                            if (allMembers.isEmpty()) {
                                // With no members, the placeholder becomes the "Nobody" message in
                                // dark gray and the rest of that line is kept.
                                t = t.replace("[TeamMembers]", "&8" + plugin.getMessageManager().getMessage("chest-shop-team-nobody", "Nobody"));
                                colored.add(MrLibColors.colorize(t));
                            } else {
                                // Show up to 4 team members
                                int count = 0;
                                // Walks the map in its own iteration order and lists at most 4
                                // members whose name is known. Unnamed members are skipped without
                                // counting, which lets later members take their place. The role's
                                // enum name is lower-cased and then given a capital first letter,
                                // so a constant FOO shows as "Foo".
                                for (Map.Entry<UUID, ChestShop.TeamRole> entry : allMembers.entrySet()) {
                                    if (count >= 4) break;
                                    OfflinePlayer member = Bukkit.getOfflinePlayer(entry.getKey());
                                    String memberName = member.getName();
                                    if (memberName != null) {
                                        String roleDisplay = entry.getValue().name().toLowerCase();
                                        roleDisplay = roleDisplay.substring(0, 1).toUpperCase() + roleDisplay.substring(1);
                                        String memberType = "";
                                        // The suffix tells whether the member belongs to the
                                        // global team or only to this shop; both texts come from
                                        // messages with defaults.
                                        if (shop.isGlobalTeamMember(entry.getKey())) {
                                            memberType = " " + plugin.getMessageManager().getMessage("chest-shop-team-type-global", "&7(Global)");
                                        } else {
                                            memberType = " " + plugin.getMessageManager().getMessage("chest-shop-team-type-shop", "&7(Shop)");
                                        }
                                        colored.add(MrLibColors.colorize("&a" + memberName + " &7- &e" + roleDisplay + memberType));
                                        count++;
                                    }
                                }
                                // The overflow count uses the map size, not the lines shown: 6
                                // members give "... and 2 more", even when some names were
                                // skipped.
                                if (allMembers.size() > 4) {
                                    colored.add(MrLibColors.colorize(plugin.getMessageManager().getMessage("chest-shop-team-more-members", "&7... and {count} more").replace("{count}", String.valueOf(allMembers.size() - 4))));
                                }
                            }
                        } else {
                            // Replace [TeamCount] placeholder
                            t = t.replace("[TeamCount]", String.valueOf(shop.getTeamMemberCount()));
                            // On the team item, lines without [TeamMembers] get [TeamCount]
                            // replaced by the shop's member count; lines on other items get only
                            // the price substitution.
                            colored.add(MrLibColors.colorize(t));
                        }
                    } else {
                        colored.add(MrLibColors.colorize(t));
                    }
                }
                im.setLore(colored);
                is.setItemMeta(im);

                // The key is lowercase "slot", unlike Name, Material and Lore, and onClick reads
                // the same key; an item with no slot or an out-of-range slot is built but never
                // placed.
                int slot = it.getInt("slot", -1);
                if (slot >= 0 && slot < size) {
                    inv.setItem(slot, is);
                }
            }
        }

        // The click handler finds the shop through the player's session, not through this
        // inventory, so the session must already point at this shop.
        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Any view whose title equals the colorized configured name is treated as this menu.
        if (e.getView().getTitle() == null) {
            return;
        }
        String title = e.getView().getTitle();

        FileConfiguration cfg = plugin.getConfigManager().getConfig();
        // The title is rebuilt from config on every event, so clicks are only recognised while the
        // configured name still matches the one the menu was opened with.
        String menuTitle = MrLibColors.colorize(
                cfg.getConfigurationSection("MrUltimateShop.ChestShops.Menu.OwnerShop").getString("Name", "Owner Shop"));
        if (!title.equals(menuTitle)) {
            return;
        }

        int topSize = e.getView().getTopInventory().getSize();

        // Raw slots below the top size belong to the menu; every click there is cancelled before
        // any action runs, so menu items cannot be taken out.
        if (e.getRawSlot() < topSize) {
            e.setCancelled(true);
            Player p = (Player) e.getWhoClicked();
            ChestShopManager csm = plugin.getChestShopManager();
            ChestShopSession s = csm.getSession(p.getUniqueId());
            // Without a session there is no shop to act on, and the click stays cancelled.
            if (s == null) {
                return;
            }
            ChestShop shop = s.getShop();

            ConfigurationSection items = cfg.getConfigurationSection("MrUltimateShop.ChestShops.Menu.OwnerShop.Items");
            if (items == null) {
                return;
            }

            int clicked = e.getRawSlot();
            // The first key in config order whose slot matches decides the click, because every
            // branch of the switch, including default, returns.
            for (String k : items.getKeys(false)) {
                ConfigurationSection it = items.getConfigurationSection(k);
                int slot = it.getInt("slot", -1);
                if (slot != clicked) {
                    continue;
                }

                // Actions are upper-cased, so lowercase action names in config also match.
                String action = it.getString("Action", "").toUpperCase();
                boolean right = e.isRightClick();

                switch (action) {
                    case "SET_ITEM" -> {
                        // Prefer the item on the cursor, otherwise use the main-hand item
                        ItemStack cursor = e.getCursor();
                        // An empty cursor means AIR or null; in that case the main-hand item is
                        // the template, and if the hand is empty too nothing changes.
                        ItemStack source = (cursor == null || cursor.getType() == Material.AIR)
                                ? p.getInventory().getItemInMainHand() : cursor;
                        if (source == null || source.getType() == Material.AIR) {
                            return;
                        }
                        ItemStack oldItem = shop.getItemForTrade();
                        // A clone is stored, so later changes to the cursor or hand stack do not
                        // carry over to the shop's trade item.
                        shop.setItemForTrade(source.clone());
                        csm.getLogManager().logItemChange(p, shop.getLocation(), oldItem, source);
                        // If the source came from the cursor, clear it and give the item back to the player's inventory,
                        // dropping what does not fit
                        if (cursor != null && cursor.getType() != Material.AIR) {
                            // The cursor is cleared and a copy goes back into the player's
                            // inventory; addItem returns what did not fit, which is dropped at the
                            // player's feet, so the template item is not consumed.
                            e.getView().setCursor(new ItemStack(Material.AIR));
                            for (ItemStack leftover : p.getInventory().addItem(cursor.clone()).values()) {
                                p.getWorld().dropItemNaturally(p.getLocation(), leftover);
                            }
                        }
                        // Persist first, then update the hologram and reopen the menu so it shows
                        // the new item.
                        csm.saveShops();
                        csm.refreshHologram(shop);
                        csm.openOwnerMenu(p, shop);
                        return;
                    }
                    case "SET_BUY_PRICE" -> {
                        // A right click switches between disabled (null) and 0.0, so enabling
                        // leaves a zero price until the owner types one; old and new values are
                        // logged.
                        if (right) {
                            // Right click = toggle buy price on/off
                            Double oldPrice = shop.getBuyPricePerItem();
                            if (shop.getBuyPricePerItem() == null) {
                                shop.setBuyPricePerItem(0.0);
                                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-buy-price-enabled", "{Prefix}&aBuy price enabled (set a value)."));
                            } else {
                                shop.setBuyPricePerItem(null);
                                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-buy-price-disabled", "{Prefix}&eBuy price disabled."));
                            }
                            csm.getLogManager().logPriceChange(p, shop.getLocation(), "BUY", oldPrice, shop.getBuyPricePerItem(), shop.getEconomyType());
                            csm.saveShops();
                            csm.openOwnerMenu(p, shop); // Reopen menu
                            return;
                        }
                        // Other clicks = set price via chat
                        csm.requestPriceInput(p.getUniqueId(), shop, ChestShopManager.PriceType.BUY);
                        // Other clicks register a pending buy-price chat input with the manager
                        // before the menu closes; the new price is applied when the manager
                        // handles that chat input.
                        p.closeInventory();
                        plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-enter-buy-price", "{Prefix}&fEnter new buy price in chat:"));
                        csm.saveShops();
                        return;
                    }
                    case "SET_SELL_PRICE" -> {
                        // Same toggle and chat flow as the buy price, for the sell side.
                        if (right) {
                            // Right click = toggle sell price on/off
                            Double oldPrice = shop.getSellPricePerItem();
                            if (shop.getSellPricePerItem() == null) {
                                shop.setSellPricePerItem(0.0);
                                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-sell-price-enabled", "{Prefix}&aSell price enabled (set a value)."));
                            } else {
                                shop.setSellPricePerItem(null);
                                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-sell-price-disabled", "{Prefix}&eSell price disabled."));
                            }
                            csm.getLogManager().logPriceChange(p, shop.getLocation(), "SELL", oldPrice, shop.getSellPricePerItem(), shop.getEconomyType());
                            csm.saveShops();
                            csm.openOwnerMenu(p, shop); // Reopen menu
                            return;
                        }
                        // Other clicks = set price via chat
                        csm.requestPriceInput(p.getUniqueId(), shop, ChestShopManager.PriceType.SELL);
                        p.closeInventory();
                        plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-enter-sell-price", "{Prefix}&fEnter new sell price in chat:"));
                        csm.saveShops();
                        return;
                    }
                    case "OPEN_SHOP_INVENTORY" -> {
                        // With no storage inventory the click does nothing beyond the
                        // cancellation; otherwise storage opens directly and the access is logged.
                        if (shop.getStorageInventory() != null) {
                            p.openInventory(shop.getStorageInventory());
                            // Log inventory access
                            csm.getLogManager().logInventoryAccess(p, shop.getLocation(), "opened");
                        }
                        return;
                    }
                    case "TEAM_MANAGEMENT" -> {
                        handleTeamManagement(p, shop, e);
                        return;
                    }
                    // An empty or unknown action leaves the slot inert.
                    default -> {
                        return;
                    }
                }
            }
        } else {
            // allow moving items in lower inventory, but not into the menu by a shift click or
            // menu items to the cursor by a double click
            if (e.getClick().isShiftClick() || e.getClick() == ClickType.DOUBLE_CLICK) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * Only players for whom canManageTeam is true get past the check; others get a message and the
     * menu stays open. For the rest, the click decides what is asked for in chat: right click
     * removes and left click adds. Shift passes true to requestTeamInput for the global team,
     * while a plain click passes false for this shop only. The menu closes before the prompt is
     * sent.
     */
    private void handleTeamManagement(Player p, ChestShop shop, InventoryClickEvent e) {
        ChestShopManager csm = plugin.getChestShopManager();
        if (!shop.canManageTeam(p.getUniqueId())) {
            plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-team-not-owner", "{Prefix}&cOnly the owner can manage team members!"));
            return;
        }

        boolean isShiftClick = e.getClick().isShiftClick();
        boolean isRightClick = e.isRightClick();

        // Team member names are entered via chat
        p.closeInventory();
        
        if (isRightClick) {
            // Remove mode
            if (isShiftClick) {
                // Shift + Right click = Remove from global team
                csm.requestTeamInput(p.getUniqueId(), shop, ChestShopManager.ChatInputType.TEAM_REMOVE_NAME, true);
                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-team-enter-remove-global", "{Prefix}&fEnter player name to remove from ALL shops:"));
            } else {
                // Right click = Remove from shop team
                csm.requestTeamInput(p.getUniqueId(), shop, ChestShopManager.ChatInputType.TEAM_REMOVE_NAME, false);
                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-team-enter-remove-shop", "{Prefix}&fEnter player name to remove from THIS shop:"));
            }
        } else {
            // Add mode
            if (isShiftClick) {
                // Shift + Left click = Add to global team
                csm.requestTeamInput(p.getUniqueId(), shop, ChestShopManager.ChatInputType.TEAM_ADD_NAME, true);
                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-team-enter-add-global", "{Prefix}&fEnter player name to add to ALL shops:"));
            } else {
                // Left click = Add to shop team
                csm.requestTeamInput(p.getUniqueId(), shop, ChestShopManager.ChatInputType.TEAM_ADD_NAME, false);
                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-team-enter-add-shop", "{Prefix}&fEnter player name to add to THIS shop:"));
            }
        }
    }

    /**
     * Drags are cancelled whenever this menu is the open view, even when every dragged slot lies
     * in the player's own inventory.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (e.getView().getTitle() == null) {
            return;
        }
        String title = e.getView().getTitle();

        FileConfiguration cfg = plugin.getConfigManager().getConfig();
        String menuTitle = MrLibColors.colorize(
                cfg.getConfigurationSection("MrUltimateShop.ChestShops.Menu.OwnerShop").getString("Name", "Owner Shop"));
        if (!title.equals(menuTitle)) {
            return;
        }
        e.setCancelled(true);
    }
}
