/*
 * Builds and runs the trading menu a player sees for someone else's chest shop. open draws an
 * inventory from the PlayerOverview config section: decoration panes, the shop's trade item, and
 * buttons whose text is filled in from the player's session. onClick maps a clicked menu slot back
 * to the button's config entry. That entry either changes the session's quantity or mode and
 * redraws the menu, or calls executeTrade, which checks prices, money, stock and space before
 * moving money and items between player, shop storage and owner. The listeners recognise the menu
 * only by its title. Clicks act only while the chest shop manager holds a session for the player.
 */
package eu.fenvilix.mrultimateshop.chestshop.gui;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimateshop.MrUltimateShop;
import eu.fenvilix.mrultimateshop.chestshop.ChestShop;
import eu.fenvilix.mrultimateshop.chestshop.ChestShopManager;
import eu.fenvilix.mrultimateshop.chestshop.ChestShopSession;

import java.util.ArrayList;
import java.util.List;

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

public class PlayerOverviewMenu implements Listener {
    private final MrUltimateShop plugin;

    public PlayerOverviewMenu(MrUltimateShop plugin) {
        this.plugin = plugin;
        // Registering here is what makes onClick and onDrag receive events, so constructing this
        // object is enough to activate the menu; each further instance adds another set of
        // handlers.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player, ChestShop shop, ChestShopSession session) {
        FileConfiguration cfg = plugin.getConfigManager().getConfig();
        // The PlayerOverview section must exist: open, onClick and onDrag all dereference it
        // without a null check.
        ConfigurationSection section = cfg.getConfigurationSection("MrUltimateShop.ChestShops.Menu.PlayerOverview");

        String nameTemplate = section.getString("Name", "Chest Shop");
        // getName can be null for an owner UUID the server has no name for, hence the configurable
        // fallback text.
        String ownerName = Bukkit.getOfflinePlayer(shop.getOwnerUuid()).getName();
        if (ownerName == null) ownerName = plugin.getMessageManager().getMessage("chest-shop-unknown-player", "Unknown");
        // The owner name is substituted here, but the click and drag handlers match against the
        // unsubstituted template, so the title must keep a recognisable prefix and suffix around
        // [PlayerName].
        String name = MrLibColors.colorize(nameTemplate.replace("[PlayerName]", ownerName));
        // Bukkit requires a chest inventory size that is a multiple of 9, up to 54; the default 54
        // is six rows.
        int size = section.getInt("Size", 54);
        Inventory inv = Bukkit.createInventory(player, size, name);

        // načti dekorace a dej na pozice
        ConfigurationSection deco = section.getConfigurationSection("Decorations");
        if (deco != null) {
            for (String k : deco.getKeys(false)) {
                ConfigurationSection d = deco.getConfigurationSection(k);
                // Each key under Decorations must itself be a section. An unknown or missing
                // Material name falls back to a black glass pane.
                Material mat = Material.matchMaterial(d.getString("Material", "BLACK_STAINED_GLASS_PANE"));
                ItemStack glass = new ItemStack(mat == null ? Material.BLACK_STAINED_GLASS_PANE : mat);
                ItemMeta im = glass.getItemMeta();
                im.setDisplayName(MrLibColors.colorize(d.getString("Name", " ")));
                glass.setItemMeta(im);
                // Slots is a comma-separated list such as "0, 1, 8". Blank entries and non-numeric
                // entries are skipped, and the one pane item is placed in each listed slot.
                String[] slots = d.getString("Slots", "").split(",");
                for (String s : slots) {
                    s = s.trim();
                    if (!s.isEmpty()) try { inv.setItem(Integer.parseInt(s), glass); } catch (NumberFormatException ignored) {}
                }
            }
        }

        // zobrazi item pro obchod uprostred
        int tradeSlot = section.getInt("Trade-Item-Slot", 22);
        // The shop's trade item is cloned before it goes into the menu. Unlike button slots,
        // tradeSlot is not checked against size.
        if (shop.getItemForTrade() != null) {
            ItemStack center = shop.getItemForTrade().clone();
            inv.setItem(tradeSlot, center);
        }

        // tlačítka
        ConfigurationSection items = section.getConfigurationSection("Items");
        // Each key under Items becomes one button. onClick re-reads the same entries to find the
        // button's Action, so a button's display and behaviour come from the same config entry.
        if (items != null) {
            for (String k : items.getKeys(false)) {
                ConfigurationSection it = items.getConfigurationSection(k);
                Material mat = Material.matchMaterial(it.getString("Material", "STONE"));
                ItemStack is = new ItemStack(mat == null ? Material.STONE : mat);
                ItemMeta im = is.getItemMeta();
                String mode = session.getMode() == ChestShopSession.Mode.BUY ? 
                    plugin.getMessageManager().getMessage("chest-shop-mode-buy", "&aNákup") : 
                    plugin.getMessageManager().getMessage("chest-shop-mode-sell", "&cProdej");
                // The per-item price depends on the session mode. A null price means the shop does
                // not trade in that direction, and both price texts then show "-".
                Double price = session.getMode() == ChestShopSession.Mode.BUY ? shop.getBuyPricePerItem() : shop.getSellPricePerItem();
                String priceStr = price != null ? plugin.getEconomyManager().format(price, shop.getEconomyType()) : "-";
                // Total is price times session quantity, formatted for the shop's economy type;
                // for example, a buy price of 2.5 with quantity 4 formats 10.0.
                String totalPriceStr = price != null ? plugin.getEconomyManager().format(price * session.getQuantity(), shop.getEconomyType()) : "-";
                // The same four placeholders, [Mode], [Quantity], [Price] and [TotalPrice], are
                // replaced in the name here and in every lore line below.
                String nameT = it.getString("Name", "Item").replace("[Mode]", mode).replace("[Quantity]", String.valueOf(session.getQuantity())).replace("[Price]", priceStr).replace("[TotalPrice]", totalPriceStr);
                im.setDisplayName(MrLibColors.colorize(nameT));
                List<String> lore = it.getStringList("Lore");
                List<String> colored = new ArrayList<>();
                for (String l : lore) {
                    String processedLore = l.replace("[Mode]", mode).replace("[Quantity]", String.valueOf(session.getQuantity())).replace("[Price]", priceStr).replace("[TotalPrice]", totalPriceStr);
                    colored.add(MrLibColors.colorize(processedLore));
                }
                im.setLore(colored);
                is.setItemMeta(im);
                // The key is lowercase "slot". A missing slot (default -1) or one outside 0 to
                // size-1 leaves the button out of the menu.
                int slot = it.getInt("slot", -1);
                if (slot >= 0 && slot < size) inv.setItem(slot, is);
            }
        }

        // Each button press calls open again, and opening the new inventory replaces the current
        // view, so the menu redraws with the updated session values.
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (e.getView().getTitle() == null) return;
        
        // Zkontroluj jestli je to náš menu
        String title = e.getView().getTitle();
        FileConfiguration cfg = plugin.getConfigManager().getConfig();
        // The template is colorized but not owner-substituted. For a template without [PlayerName]
        // an exact title match works; otherwise isPlayerOverviewMenu falls back to prefix and
        // suffix matching.
        String menuTitleTemplate = cfg.getConfigurationSection("MrUltimateShop.ChestShops.Menu.PlayerOverview").getString("Name", "Chest Shop");
        String menuTitle = MrLibColors.colorize(menuTitleTemplate);
        
        if (!isPlayerOverviewMenu(title, menuTitle)) return;
        
        // Cancel pouze pokud klikáme v GUI části (ne v player inventory)
        int topSize = e.getView().getTopInventory().getSize();
        // Raw slots from 0 to topSize - 1 belong to the menu. Only those clicks (and shift or double
        // clicks below) are cancelled, so the player can still move items in their own inventory below.
        if (e.getRawSlot() < topSize) {
            e.setCancelled(true);
            
            Player player = (Player) e.getWhoClicked();
            ChestShopManager csm = plugin.getChestShopManager();
            // Sessions are looked up by player UUID. Without a session the click is still
            // cancelled but has no effect.
            ChestShopSession session = csm.getSession(player.getUniqueId());
            if (session == null) return;
            
            ChestShop shop = session.getShop();
            ConfigurationSection items = cfg.getConfigurationSection("MrUltimateShop.ChestShops.Menu.PlayerOverview.Items");
            if (items == null) return;
            
            // Raw slots below the top inventory's size equal the menu's own slot indexes, so they
            // compare directly with the configured button slots.
            int clicked = e.getRawSlot();
            for (String k : items.getKeys(false)) {
                ConfigurationSection it = items.getConfigurationSection(k);
                int slot = it.getInt("slot", -1);
                // Buttons are scanned in config key order. Every switch branch returns, so only
                // the first entry with the clicked slot acts, even if several share it.
                if (slot != clicked) continue;
                
                // Action is matched case-insensitively. A missing Action becomes "", which falls
                // to default and does nothing.
                String action = it.getString("Action", "").toUpperCase();
                int amount = it.getInt("Amount", 1);
                
                switch (action) {
                    case "ADD_QUANTITY":
                        // Quantity 1 with Amount 16 becomes 17. No upper limit is applied here;
                        // stock, space and money are checked only when the trade runs.
                        session.setQuantity(session.getQuantity() + amount);
                        open(player, shop, session);
                        return;
                        
                    case "REMOVE_QUANTITY":
                        // The quantity never drops below 1: quantity 5 minus Amount 10 gives
                        // max(1, -5) = 1.
                        session.setQuantity(Math.max(1, session.getQuantity() - amount));
                        open(player, shop, session);
                        return;
                        
                    case "TOGGLE_MODE":
                        session.toggleMode();
                        open(player, shop, session);
                        return;
                        
                    case "EXECUTE_TRADE":
                        // The menu is not redrawn after a trade, so shown values stay as they were
                        // until another button redraws it.
                        executeTrade(player, shop, session);
                        return;

                    default:
                        return;
                }
            }
        } else {
            // Kliknuto v player inventory - povol interakci, but no shift click into the menu and
            // no double click gathering menu items
            if (e.getClick().isShiftClick() || e.getClick() == ClickType.DOUBLE_CLICK) {
                e.setCancelled(true);
            }
        }
    }
    
    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (e.getView().getTitle() == null) return;
        
        // Zkontroluj jestli je to náš menu
        String title = e.getView().getTitle();
        FileConfiguration cfg = plugin.getConfigManager().getConfig();
        String menuTitleTemplate = cfg.getConfigurationSection("MrUltimateShop.ChestShops.Menu.PlayerOverview").getString("Name", "Chest Shop");
        String menuTitle = MrLibColors.colorize(menuTitleTemplate);
        
        if (!isPlayerOverviewMenu(title, menuTitle)) return;
        
        // A drag can span both the menu and the player's inventory, so every drag in a matching
        // view is cancelled, even one that stays below.
        e.setCancelled(true);
    }
    
    private boolean isPlayerOverviewMenu(String title, String menuTitle) {
        // An exact match covers templates without the placeholder, whose titles are used
        // unchanged.
        if (title.equals(menuTitle)) return true;
        
        if (menuTitle.contains("[PlayerName]")) {
            String beforePlayerName = menuTitle.substring(0, menuTitle.indexOf("[PlayerName]"));
            String afterPlayerName = menuTitle.substring(menuTitle.indexOf("[PlayerName]") + "[PlayerName]".length());
            // With template "Shop of [PlayerName]", before is "Shop of " and after is empty, so
            // "Shop of Owner1" matches. The length test needs at least one character for the name,
            // so a bare "Shop of " does not match.
            return title.startsWith(beforePlayerName) && title.endsWith(afterPlayerName) && 
                   title.length() > beforePlayerName.length() + afterPlayerName.length();
        }
        
        return false;
    }

    private void executeTrade(Player player, ChestShop shop, ChestShopSession session) {
        // Check if item is set for trade
        if (shop.getItemForTrade() == null) {
            // Both modes need a trade item; without one nothing is checked or charged.
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-no-item-set", "{Prefix}&cNo item set for trade!"));
            return;
        }
        
        if (session.getMode() == ChestShopSession.Mode.BUY) {
            // BUY MODE - player buys items from shop
            Double buyPrice = shop.getBuyPricePerItem();
            if (buyPrice == null) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-no-buy-price", "{Prefix}&cBuy price not set!"));
                return;
            }
            
            // Example: a buy price of 2.5 and quantity 4 give a totalCost of 10.0. The player's
            // money is checked before shop stock, and if withdraw later returns false the method
            // ends without a message and nothing moves.
            double totalCost = buyPrice * session.getQuantity();
            
            // Check if player has enough money
            if (!plugin.getEconomyManager().has(player, totalCost, shop.getEconomyType())) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-not-enough-money", "{Prefix}&cYou don't have enough money!"));
                return;
            }
            
            // Check if shop has enough items
            int availableItems = getAvailableBuyCount(shop);
            // Stock counts only storage stacks similar to the trade item, so items with different
            // meta in the same chest are not counted.
            if (availableItems < session.getQuantity()) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-not-enough-items", "{Prefix}&cShop doesn't have enough items!"));
                return;
            }
            
            // Execute buy transaction
            if (plugin.getEconomyManager().withdraw(player, totalCost, shop.getEconomyType())) {
                // Remove items from shop storage
                removeItemsFromShop(shop, session.getQuantity());
                
                // Give items to player, dropping what does not fit
                ItemStack toGive = shop.getItemForTrade().clone();
                // The amount is set to the full quantity on one stack. addItem hands back whatever
                // did not fit, keyed by index, and the loop below drops each such stack at the
                // player's location.
                toGive.setAmount(session.getQuantity());
                // Dropping leftovers means a full inventory never blocks a paid purchase.
                for (ItemStack leftover : player.getInventory().addItem(toGive).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
                
                // Give money to shop owner, online or not
                OfflinePlayer shopOwner = Bukkit.getOfflinePlayer(shop.getOwnerUuid());
                plugin.getEconomyManager().deposit(shopOwner, totalCost, shop.getEconomyType());
                
                // Log transaction
                plugin.getChestShopManager().getLogManager().logShopBuy(player, shop.getLocation(), toGive, session.getQuantity(), totalCost, 0.0, shop.getEconomyType());
                
                // Send success message
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-buy-success", "{Prefix}&aSuccessfully bought " + session.getQuantity() + "x " + shop.getItemForTrade().getType().name() + " for " + plugin.getEconomyManager().format(totalCost, shop.getEconomyType()) + "!"));
                
                // Update shop displays
                plugin.getChestShopManager().refreshHologram(shop);
                // Shops are saved only after a completed buy, following the hologram refresh.
                plugin.getChestShopManager().saveShops();

            }
        } else {
            // SELL MODE - player sells items to shop
            Double sellPrice = shop.getSellPricePerItem();
            if (sellPrice == null) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-no-sell-price", "{Prefix}&cSell price not set!"));
                return;
            }
            
            // Check if player has enough items
            int playerItems = countPlayerItems(player, shop.getItemForTrade());
            if (playerItems < session.getQuantity()) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-not-enough-items-player", "{Prefix}&cYou don't have enough items!"));
                return;
            }
            
            // Check if shop has space
            int availableSpace = getAvailableSellCapacity(shop);
            // Space is checked before the owner's balance, so a full shop is reported even when
            // the owner is also short of money.
            if (availableSpace < session.getQuantity()) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-shop-full", "{Prefix}&cShop storage is full!"));
                return;
            }
            
            // The total is the full sale value the owner must hold; tax is taken from it only
            // after the owner's withdrawal succeeds.
            double totalCost = sellPrice * session.getQuantity();
            
            // Check if shop owner has enough money, online or not
            OfflinePlayer shopOwner = Bukkit.getOfflinePlayer(shop.getOwnerUuid());
            if (!plugin.getEconomyManager().has(shopOwner, totalCost, shop.getEconomyType())) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-owner-not-enough-money", "{Prefix}&cShop owner doesn't have enough money!"));
                return;
            }
            
            // Execute sell transaction
            if (plugin.getEconomyManager().withdraw(shopOwner, totalCost, shop.getEconomyType())) {
                // Calculate tax
                double taxAmount = plugin.getChestShopManager().calculateTax(player, totalCost);
                // The owner pays the full total and the player receives it minus tax: a total of
                // 100 with a tax of 5 pays the player 95.
                double playerReceives = totalCost - taxAmount;
                
                // Give money to player (minus tax)
                plugin.getEconomyManager().deposit(player, playerReceives, shop.getEconomyType());
                
                // Remove items from player
                removeItemsFromPlayer(player, shop.getItemForTrade(), session.getQuantity());
                
                // Add items to shop storage
                addItemsToShop(shop, session.getQuantity());
                
                // Log transaction
                plugin.getChestShopManager().getLogManager().logShopSell(player, shop.getLocation(), shop.getItemForTrade(), session.getQuantity(), totalCost, taxAmount, shop.getEconomyType());
                
                // Send success message
                String taxMessage = taxAmount > 0 ? " (Tax: " + plugin.getEconomyManager().format(taxAmount, shop.getEconomyType()) + ")" : "";
                // The tax note is added only when some tax was charged.
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-sell-success", "{Prefix}&aSuccessfully sold " + session.getQuantity() + "x " + shop.getItemForTrade().getType().name() + " for " + plugin.getEconomyManager().format(playerReceives, shop.getEconomyType()) + taxMessage + "!"));
                
                // Update shop displays
                plugin.getChestShopManager().refreshHologram(shop);
                plugin.getChestShopManager().saveShops();

            }
        }
    }
    
    /**
     * Sums the amounts of storage stacks similar to the trade item; isSimilar compares everything
     * except amount. A missing storage or trade item gives 0.
     */
    private int getAvailableBuyCount(ChestShop shop) {
        if (shop.getStorageInventory() == null || shop.getItemForTrade() == null) return 0;
        int sum = 0;
        for (ItemStack is : shop.getStorageInventory().getContents()) {
            if (is != null && is.isSimilar(shop.getItemForTrade())) {
                sum += is.getAmount();
            }
        }
        return sum;
    }
    
    /**
     * An empty slot offers a full max stack and a similar stack offers its remaining room; other
     * items offer none. With max 64, one stack of 40 and two empty slots give 24 + 64 + 64 = 152.
     */
    private int getAvailableSellCapacity(ChestShop shop) {
        if (shop.getStorageInventory() == null || shop.getItemForTrade() == null) return 0;
        int capacity = 0;
        int max = shop.getItemForTrade().getMaxStackSize();
        for (ItemStack is : shop.getStorageInventory().getContents()) {
            if (is == null) {
                capacity += max;
            } else if (is.isSimilar(shop.getItemForTrade())) {
                capacity += Math.max(0, max - is.getAmount());
            }
        }
        return capacity;
    }
    
    /**
     * Sums the player's stacks that are similar to target, in the same way as getAvailableBuyCount
     * does for storage.
     */
    private int countPlayerItems(Player player, ItemStack target) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.isSimilar(target)) {
                count += item.getAmount();
            }
        }
        return count;
    }
    
    /**
     * Takes from similar stacks in slot order, shrinking each in place, until amount is met.
     * executeTrade has already checked there is enough stock.
     */
    private void removeItemsFromShop(ChestShop shop, int amount) {
        int remaining = amount;
        for (ItemStack item : shop.getStorageInventory().getContents()) {
            if (item != null && item.isSimilar(shop.getItemForTrade())) {
                int toRemove = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - toRemove);
                if (item.getAmount() <= 0) {
                    shop.getStorageInventory().remove(item);
                }
                remaining -= toRemove;
                // Stopping here leaves later stacks untouched once the quantity has been taken.
                if (remaining <= 0) break;
            }
        }
    }
    
    /**
     * Works like removeItemsFromShop, but on the player's inventory, whose count executeTrade has
     * already checked.
     */
    private void removeItemsFromPlayer(Player player, ItemStack target, int amount) {
        int remaining = amount;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.isSimilar(target)) {
                int toRemove = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - toRemove);
                if (item.getAmount() <= 0) {
                    player.getInventory().remove(item);
                }
                remaining -= toRemove;
                if (remaining <= 0) break;
            }
        }
    }
    
    /**
     * Adds the whole quantity as one stack. The leftover map returned by addItem is not read, so
     * this relies on the capacity check in executeTrade having confirmed room.
     */
    private void addItemsToShop(ChestShop shop, int amount) {
        ItemStack toAdd = shop.getItemForTrade().clone();
        toAdd.setAmount(amount);
        shop.getStorageInventory().addItem(toAdd);
    }
}
