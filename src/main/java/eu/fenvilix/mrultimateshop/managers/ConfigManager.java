/*
 * Adds missing default sections and keys to the plugin's config.yml and exposes the loaded
 * configuration plus two string lookups. loadConfig and reloadConfig both re-read the file through
 * the plugin, keep the result in the config field, and then run three checks in a fixed order:
 * basic sections, chest-shop sections, then demand-tracking features. Each check looks for a key
 * at a prefixed path and usually also at a root path. When the key is absent, the check calls an
 * addDefault helper that writes fixed values, and it saves the file itself if it changed anything.
 * The checks only test whether the keys they name exist; they do not validate values or fill keys
 * nested deeper than those.
 */
package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.io.File;
import java.util.Arrays;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    
    /**
     * Used to re-read and save the config, to find the data folder that config.yml is written
     * into, and to log save failures.
     */
    private final MrUltimateShop plugin;
    /**
     * Null until loadConfig or reloadConfig runs. The getters and every check method read through
     * this field, so calling them earlier dereferences null.
     */
    private FileConfiguration config;
    
    public ConfigManager(MrUltimateShop plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Unlike reloadConfig, this ends with plugin.saveConfig, so the file is written even when no
     * check added anything. A check that did add something has already saved once, so a first run
     * may write the file several times.
     */
    public void loadConfig() {
        // The reload must come before getConfig so the field receives the freshly read file rather
        // than the object cached from an earlier load.
        plugin.reloadConfig();
        config = plugin.getConfig();
        
        // Check if basic config sections exist and add missing ones
        checkAndAddMissingBasicConfig();
        
        // Check if ChestShops section exists and add missing blocks
        checkAndAddMissingChestShopConfig();
        
        // Check if demand tracking config exists and add missing values
        checkAndAddMissingDemandTrackingConfig();
        
        // Save the config
        plugin.saveConfig();
    }
    
    /**
     * Same reading and checking as loadConfig, but without the final save: here the file on disk
     * changes only if one of the checks added a missing key and saved it.
     */
    public void reloadConfig() {
        // Reload the config from file first
        plugin.reloadConfig();
        config = plugin.getConfig();
        
        // Check if basic config sections exist and add missing ones
        checkAndAddMissingBasicConfig();
        
        // Check if ChestShops section exists and add missing blocks
        checkAndAddMissingChestShopConfig();
        
        // Check if demand tracking config exists and add missing values
        checkAndAddMissingDemandTrackingConfig();
    }
    
    /**
     * Reads an existing ChestShops section under either spelling and fills in any of its top-level
     * blocks that are missing. When neither spelling has a section, the whole block is built from
     * scratch.
     */
    private void checkAndAddMissingChestShopConfig() {
        boolean configChanged = false;
        
        // Try both MrUltimateShop.ChestShops and ChestShops paths
        ConfigurationSection chestShopsSection = config.getConfigurationSection("MrUltimateShop.ChestShops");
        // The prefixed path wins when both exist, so the root ChestShops section is examined only
        // when the prefixed one is absent or is not a section.
        if (chestShopsSection == null) {
            // Try alternative path without MrUltimateShop prefix
            chestShopsSection = config.getConfigurationSection("ChestShops");
        }
        
        // Neither spelling holds a section, so the whole block is built at the
        // "MrUltimateShop.ChestShops" path, which every reader of these settings uses.
        if (chestShopsSection == null) {
            // Create the entire ChestShops section with default structure
            addDefaultChestShopConfig();
            configChanged = true;
        } else {
            // Check and add missing blocks in each section
            
            // Check Enabled
            if (!chestShopsSection.contains("Enabled")) {
                // Only the presence of each block is tested. A Holograms or Menu key that exists
                // but is empty, or that lacks inner keys, is left as it is.
                chestShopsSection.set("Enabled", true);
                configChanged = true;
            }
            
            // Check Holograms section
            if (!chestShopsSection.contains("Holograms")) {
                addDefaultHologramConfig(chestShopsSection);
                configChanged = true;
            }
            
            // Check Shops section
            if (!chestShopsSection.contains("Shops")) {
                addDefaultShopsConfig(chestShopsSection);
                configChanged = true;
            } else {
                // Check if Min-Distance-Between-Shops exists in Shops section
                ConfigurationSection shopsSection = chestShopsSection.getConfigurationSection("Shops");
                // Min-Distance-Between-Shops is the only key backfilled inside an existing Shops
                // section; other missing Shops keys stay absent. If Shops holds a plain value
                // instead of a section, shopsSection is null and nothing is added.
                if (shopsSection != null && !shopsSection.contains("Min-Distance-Between-Shops")) {
                    shopsSection.set("Min-Distance-Between-Shops", 2);
                    configChanged = true;
                }
            }
            
            // Check Shop-Item section
            if (!chestShopsSection.contains("Shop-Item")) {
                addDefaultShopItemConfig(chestShopsSection);
                configChanged = true;
            }
            
            // Check Allowed-Blocks section
            if (!chestShopsSection.contains("Allowed-Blocks")) {
                addDefaultAllowedBlocksConfig(chestShopsSection);
                configChanged = true;
            }
            
            // Check Commands section
            if (!chestShopsSection.contains("Commands")) {
                addDefaultCommandsConfig(chestShopsSection);
                configChanged = true;
            }
            
            // Check Menu section
            if (!chestShopsSection.contains("Menu")) {
                addDefaultMenuConfig(chestShopsSection);
                configChanged = true;
            }
        }
        
        // Save config if we made changes
        if (configChanged) {
            try {
                // Writes the whole in-memory configuration, including additions from earlier
                // checks, to config.yml in the plugin data folder. A failure is only logged;
                // loading continues and the defaults remain in memory for this session.
                config.save(new File(plugin.getDataFolder(), "config.yml"));
            } catch (Exception e) {
                plugin.getLogger().warning("Could not save config.yml: " + e.getMessage());
            }
        }
    }
    
    /**
     * createSection at the prefixed path replaces any plain value stored there. That can happen
     * when the key exists but is not a section, because then neither lookup returned a section.
     */
    private void addDefaultChestShopConfig() {
        // Create ChestShops section with all default blocks
        ConfigurationSection chestShops = config.createSection("MrUltimateShop.ChestShops");
        chestShops.set("Enabled", true);
        
        // Add Holograms section
        addDefaultHologramConfig(chestShops);
        
        // Add Shops section
        addDefaultShopsConfig(chestShops);
        
        // Add Shop-Item section
        addDefaultShopItemConfig(chestShops);
        
        // Add Allowed-Blocks section
        addDefaultAllowedBlocksConfig(chestShops);
        
        // Add Commands section
        addDefaultCommandsConfig(chestShops);
        
        // Add Menu section
        addDefaultMenuConfig(chestShops);
    }
    
    /**
     * The bracketed tokens in the lore, such as [PlayerName] and [Price], are stored as literal
     * text; this class performs no substitution. The empty strings keep blank lines in the list.
     */
    private void addDefaultHologramConfig(ConfigurationSection parent) {
        ConfigurationSection holograms = parent.createSection("Holograms");
        holograms.set("Hologram-Provider", "MrLibCore");
        holograms.set("Hologram-Update-Interval", 20);
        holograms.set("Enable-View-Hologram-Only-When-Looking", true);
        holograms.set("Hologram-Lore", Arrays.asList(
            "{#FF58DF>}&lMrUltimateShop{#FF58C4<}",
            "&fᴄʜᴇꜱᴛ-ꜱʜᴏᴘ",
            "",
            "&fOwner: {#FF58DF}[PlayerName]",
            "&fItem: {#FF58DF}[Items]",
            "&fAvaible to buy {#FF58DF}[AvaibleBuy] &8| &fAvaible to sell {#FF58DF}[AvaibleSell]",
            "&fPrice: {#FF58DF}[Price] &8| &fSell-Price: {#FF58DF}[Sell-Price]",
            "&f",
            "{#FF58DF}Right-Click &8| &fTo open chest shop."
        ));
    }
    
    private void addDefaultShopsConfig(ConfigurationSection parent) {
        ConfigurationSection shops = parent.createSection("Shops");
        // The Size of 54 slots matches the 54-slot menus defined under Menu.
        shops.set("Size", 54);
        shops.set("Enable-Glass-Item-Preview", true);
        shops.set("Glass-Preview-Y-Offset", 0.8);
        shops.set("Min-Distance-Between-Shops", 2);
        shops.set("Enable-Limit", true);
        
        // Taxes is nested one level below Shops. It is written only along with a new Shops
        // section, never backfilled into an existing one.
        ConfigurationSection taxes = shops.createSection("Taxes");
        taxes.set("Enabled", true);
        taxes.set("Tax", 35);
    }
    
    private void addDefaultShopItemConfig(ConfigurationSection parent) {
        ConfigurationSection shopItem = parent.createSection("Shop-Item");
        shopItem.set("Name", "{#FF58DF>}&lShop Item{#FF58C4<}");
        shopItem.set("Lore", Arrays.asList(
            "",
            "{#FF58DF}Place &8| &fTo create shop!"
        ));
    }
    
    /**
     * Allowed-Blocks is stored as a plain list directly on the parent, not as a section. That is
     * why the checker tests it with contains rather than getConfigurationSection.
     */
    private void addDefaultAllowedBlocksConfig(ConfigurationSection parent) {
        parent.set("Allowed-Blocks", Arrays.asList(
            "CHEST",
            "END_PORTAL",
            "BARREL",
            "SHULKER_BOX"
        ));
    }
    
    /**
     * Builds Commands.Create two levels deep. The switch here uses the lowercase key "enabled",
     * unlike the capitalised Enabled key at the ChestShops level.
     */
    private void addDefaultCommandsConfig(ConfigurationSection parent) {
        ConfigurationSection commands = parent.createSection("Commands");
        ConfigurationSection create = commands.createSection("Create");
        create.set("enabled", true);
        create.set("Price-Per-Success-Command", 100.0);
    }
    
    /**
     * Builds the three menus under Menu: ShopInventory with only a name, PlayerOverview with
     * decorations and items, and OwnerShop, which is added last by its own helper.
     */
    private void addDefaultMenuConfig(ConfigurationSection parent) {
        ConfigurationSection menu = parent.createSection("Menu");
        
        ConfigurationSection shopInventory = menu.createSection("ShopInventory");
        shopInventory.set("Name", "{#FF58DF>}&lCHEST-SHOP{#FF58C4<} &8| &fInventory");
        
        ConfigurationSection playerOverview = menu.createSection("PlayerOverview");
        playerOverview.set("Name", "{#FF58DF>}&lCHEST-SHOP{#FF58C4<} &8| &fShop Owner [PlayerName]");
        playerOverview.set("Size", 54);
        // Slot 22 is left free by this menu: no decoration slot and none of the item slots (24, 28
        // to 30, 32 to 34, 40) equals 22.
        playerOverview.set("Trade-Item-Slot", 22);
        
        // Add Decorations
        ConfigurationSection decorations = playerOverview.createSection("Decorations");
        ConfigurationSection deco1 = decorations.createSection("1");
        deco1.set("Material", "BLACK_STAINED_GLASS_PANE");
        deco1.set("Name", " ");
        // The comma-separated slots frame a 54-slot, 9-wide grid. Slots 1 to 7 are the top row
        // without its corners, then 9/17, 18/26, 27/35 and 36/44 are the left and right edges, and
        // 46 to 52 are the bottom row.
        deco1.set("Slots", "1,2,3,4,5,6,7,9,17,18,26,27,35,36,44,46,47,48,49,50,51,52");
        deco1.set("Glowing", false);
        
        ConfigurationSection deco2 = decorations.createSection("2");
        deco2.set("Material", "IRON_BARS");
        deco2.set("Name", " ");
        // The four corners of the 6×9 grid: 0 and 8 on the top row, and 45 = 5×9 and 53 = 5×9+8 on
        // the bottom row.
        deco2.set("Slots", "0,8,45,53");
        deco2.set("Glowing", false);
        
        // Add PlayerOverview Items
        addDefaultPlayerOverviewItems(playerOverview);
        
        // Add OwnerShop menu
        addDefaultOwnerShopMenu(menu);
    }
    
    /**
     * Writes eight buttons under Items, keyed "1" to "8": three add buttons, three remove buttons,
     * a mode toggle and an execute button.
     */
    private void addDefaultPlayerOverviewItems(ConfigurationSection parent) {
        ConfigurationSection items = parent.createSection("Items");
        
        // Add and remove quantity buttons
        String[] addAmounts = {"1", "16", "32"};
        // The amount and slot arrays are read at the same index, so they must have equal length.
        // If an amounts array were longer than its slots array, the loop would throw
        // ArrayIndexOutOfBoundsException.
        String[] removeAmounts = {"1", "16", "32"};
        int[] addSlots = {28, 29, 30};
        int[] removeSlots = {32, 33, 34};
        
        for (int i = 0; i < addAmounts.length; i++) {
            // Keys start at 1. For example, i = 1 gives key "2", the name "Add 16x", Amount 16 and
            // slot 29.
            ConfigurationSection item = items.createSection(String.valueOf(i + 1));
            item.set("Material", "LIME_STAINED_GLASS_PANE");
            item.set("Name", "{#5CFF58}&lAdd " + addAmounts[i] + "x");
            item.set("Lore", Arrays.asList("{#FF58DF}Left-Click &8| &fAdd quantity " + addAmounts[i]));
            item.set("Action", "ADD_QUANTITY");
            // Parsing the same string used in the name keeps the label and the stored Amount
            // equal. A non-numeric entry would throw NumberFormatException.
            item.set("Amount", Integer.parseInt(addAmounts[i]));
            item.set("slot", addSlots[i]);
        }
        
        for (int i = 0; i < removeAmounts.length; i++) {
            // The offset i + 4 makes the keys "4" to "6" follow the add buttons. Reusing a key
            // would let createSection replace the earlier button. For example, i = 2 gives key
            // "6", "Remove 32x" and slot 34.
            ConfigurationSection item = items.createSection(String.valueOf(i + 4));
            item.set("Material", "RED_STAINED_GLASS_PANE");
            item.set("Name", "{#FF5858}&lRemove " + removeAmounts[i] + "x");
            item.set("Lore", Arrays.asList("{#FF58DF}Left-Click &8| &fRemove quantity " + removeAmounts[i]));
            item.set("Action", "REMOVE_QUANTITY");
            item.set("Amount", Integer.parseInt(removeAmounts[i]));
            item.set("slot", removeSlots[i]);
        }
        
        // Mode toggle
        ConfigurationSection modeToggle = items.createSection("7");
        modeToggle.set("Material", "SUNFLOWER");
        modeToggle.set("Name", "{#FF58DF}&lMode: &f[Mode]");
        modeToggle.set("Lore", Arrays.asList(
            "{#FF58DF}Left-Click &8| &fSwitch between &aBuying&f/&cSelling",
            "{#FF58DF}Current quantity: &f[Quantity]",
            "{#FF58DF}Price/piece: &f[Price]"
        ));
        modeToggle.set("Action", "TOGGLE_MODE");
        modeToggle.set("slot", 24);
        
        // Execute
        ConfigurationSection execute = items.createSection("8");
        execute.set("Material", "EMERALD");
        execute.set("Name", "{#5CFF58}&l[Mode] &f[Quantity]x");
        execute.set("Lore", Arrays.asList(
            "{#FF58DF}Left-Click &8| &fExecute [Mode]",
            "{#FF58DF}Total price: &f[TotalPrice]",
            "{#FF58DF}Quantity: &f[Quantity]x"
        ));
        execute.set("Action", "EXECUTE_TRADE");
        execute.set("slot", 40);
    }
    
    /**
     * OwnerShop gets its own copy of the same frame decorations. Editing one menu's layout in the
     * file does not change the other.
     */
    private void addDefaultOwnerShopMenu(ConfigurationSection parent) {
        ConfigurationSection ownerShop = parent.createSection("OwnerShop");
        ownerShop.set("Name", "{#FF58DF>}&lCHEST-SHOP{#FF58C4<} &8| &fSettings Menu");
        ownerShop.set("Size", 54);
        
        // Add decorations
        ConfigurationSection decorations = ownerShop.createSection("Decorations");
        ConfigurationSection deco1 = decorations.createSection("1");
        deco1.set("Material", "BLACK_STAINED_GLASS_PANE");
        deco1.set("Name", " ");
        deco1.set("Slots", "1,2,3,4,5,6,7,9,17,18,26,27,35,36,44,46,47,48,49,50,51,52");
        deco1.set("Glowing", false);
        
        ConfigurationSection deco2 = decorations.createSection("2");
        deco2.set("Material", "IRON_BARS");
        deco2.set("Name", " ");
        deco2.set("Slots", "0,8,45,53");
        deco2.set("Glowing", false);
        
        // Add items
        ConfigurationSection items = ownerShop.createSection("Items");
        
        // Set item (ItemFrame)
        ConfigurationSection setItem = items.createSection("1");
        setItem.set("Material", "ITEM_FRAME");
        setItem.set("Name", "{#FF58DF}&lSet item");
        setItem.set("Lore", Arrays.asList("{#FF58DF}Hold item in hand and click."));
        setItem.set("Action", "SET_ITEM");
        setItem.set("slot", 20);
        
        // Set Buy Price (Emerald)
        ConfigurationSection setBuyPrice = items.createSection("2");
        setBuyPrice.set("Material", "EMERALD");
        setBuyPrice.set("Name", "{#5CFF58}&lSet buy price");
        setBuyPrice.set("Lore", Arrays.asList(
            "{#FF58DF}Current: &f[Buy-Price] per piece",
            "{#FF58DF}Click to enter new price"
        ));
        setBuyPrice.set("Action", "SET_BUY_PRICE");
        setBuyPrice.set("slot", 22);
        
        // Set Sell Price (Redstone)
        ConfigurationSection setSellPrice = items.createSection("3");
        setSellPrice.set("Material", "REDSTONE");
        setSellPrice.set("Name", "{#FF5858}&lSet sell price");
        setSellPrice.set("Lore", Arrays.asList(
            "{#FF58DF}Current: &f[Sell-Price] per piece",
            "{#FF58DF}Click to enter new price"
        ));
        setSellPrice.set("Action", "SET_SELL_PRICE");
        setSellPrice.set("slot", 24);
        
        // Open Shop Inventory (Chest)
        ConfigurationSection openInventory = items.createSection("4");
        openInventory.set("Material", "CHEST");
        openInventory.set("Name", "{#FF58DF}&lOpen shop inventory");
        openInventory.set("Lore", Arrays.asList("{#FF58DF}Click to open inventory"));
        openInventory.set("Action", "OPEN_SHOP_INVENTORY");
        openInventory.set("slot", 40);
        
        // Team Management (Player Head)
        ConfigurationSection teamManagement = items.createSection("5");
        teamManagement.set("Material", "PLAYER_HEAD");
        teamManagement.set("Name", "{#58DFFF}&lTeam Management");
        // "/4" is literal lore text; nothing in this class enforces a member count.
        teamManagement.set("Lore", Arrays.asList(
            "&7Current team members:",
            "[TeamMembers]",
            "&7Limit: [TeamCount]/4 shop members",
            "",
            "{#FF58DF}Left-Click &8| &fAdd member to THIS shop",
            "{#FF58DF}Right-Click &8| &fRemove member from THIS shop", 
            "{#FF58DF}SHIFT+Left &8| &fAdd member to ALL shops",
            "{#FF58DF}SHIFT+Right &8| &fRemove member from ALL shops"
        ));
        teamManagement.set("Action", "TEAM_MANAGEMENT");
        teamManagement.set("slot", 42);
    }
    
    /**
     * Returns the built-in prefix when the key is missing. No check adds this key, so the default
     * applies until the file defines it.
     */
    public String getPrefix() {
        return config.getString("MrUltimateShop.Prefix", "&a[MrUltimateShop]&f ");
    }
    
    /**
     * As with the prefix, the fallback text is returned whenever the key is missing, because no
     * check ever writes it.
     */
    public String getMessage() {
        return config.getString("MrUltimateShop.Zprava", "Výchozí zpráva");
    }
    
    /**
     * Returns the same object the check methods modified, not a copy. It returns null before the
     * first load.
     */
    public FileConfiguration getConfig() {
        return config;
    }
    
    /**
     * Makes sure a Features section exists and holds the buy-price demand, sell-price demand and
     * Demand-Tracking blocks. Individual keys are backfilled only inside an existing
     * Demand-Tracking section.
     */
    private void checkAndAddMissingDemandTrackingConfig() {
        boolean configChanged = false;
        
        // Try both MrUltimateShop.Features and Features paths
        if (!config.contains("MrUltimateShop.Features") && !config.contains("Features")) {
            config.createSection("MrUltimateShop.Features");
            configChanged = true;
        }
        
        ConfigurationSection featuresSection = config.getConfigurationSection("MrUltimateShop.Features");
        if (featuresSection == null) {
            // Try alternative path without MrUltimateShop prefix
            featuresSection = config.getConfigurationSection("Features");
        }
        
        // Reached only when a key exists at one of the paths but holds a plain value instead of a
        // section. createSection then replaces the value at the prefixed path.
        if (featuresSection == null) {
            // Create Features section if it doesn't exist
            featuresSection = config.createSection("MrUltimateShop.Features");
            configChanged = true;
        }
        
        // Check if Increase-Decrease-Buy-Prices-According-To-Demand section exists
        if (!featuresSection.contains("Increase-Decrease-Buy-Prices-According-To-Demand")) {
            // The demand blocks for buy and sell prices are checked only for presence; a partly
            // filled block keeps its missing keys missing.
            addDefaultBuyPriceDemandConfig(featuresSection);
            configChanged = true;
        }
        
        // Check if Increase-Decrease-Sell-Prices-According-To-Demand section exists
        if (!featuresSection.contains("Increase-Decrease-Sell-Prices-According-To-Demand")) {
            addDefaultSellPriceDemandConfig(featuresSection);
            configChanged = true;
        }
        
        // Check if Demand-Tracking section exists
        if (!featuresSection.contains("Demand-Tracking")) {
            addDefaultDemandTrackingConfig(featuresSection);
            configChanged = true;
        } else {
            // Add any missing keys to the existing Demand-Tracking section
            ConfigurationSection demandTrackingSection = featuresSection.getConfigurationSection("Demand-Tracking");
            if (demandTrackingSection != null) {
                boolean needsUpdate = false;
                
                // Add Price-Change-Per-Transaction if missing
                if (!demandTrackingSection.contains("Price-Change-Per-Transaction")) {
                    // These backfill values match addDefaultDemandTrackingConfig one for one.
                    // Keeping them equal ensures older files and newly built sections end up with
                    // the same defaults.
                    demandTrackingSection.set("Price-Change-Per-Transaction", 0.00001);
                    needsUpdate = true;
                }
                
                // Add Max-Price-Change if missing
                if (!demandTrackingSection.contains("Max-Price-Change")) {
                    demandTrackingSection.set("Max-Price-Change", 0.5);
                    needsUpdate = true;
                }
                
                // Add Decay-Rate if missing
                if (!demandTrackingSection.contains("Decay-Rate")) {
                    demandTrackingSection.set("Decay-Rate", 0.001);
                    needsUpdate = true;
                }
                
                // Add Buy-Decay-Interval if missing
                if (!demandTrackingSection.contains("Buy-Decay-Interval")) {
                    demandTrackingSection.set("Buy-Decay-Interval", 600000);
                    needsUpdate = true;
                }
                
                // Add Sell-Decay-Interval if missing
                if (!demandTrackingSection.contains("Sell-Decay-Interval")) {
                    demandTrackingSection.set("Sell-Decay-Interval", 600000);
                    needsUpdate = true;
                }
                
                // Add Price-Format if missing
                if (!demandTrackingSection.contains("Price-Format")) {
                    demandTrackingSection.set("Price-Format", "&m[original]&r [current] &8([color][change]%&8)");
                    needsUpdate = true;
                }
                
                // Add High-Color if missing
                if (!demandTrackingSection.contains("High-Color")) {
                    demandTrackingSection.set("High-Color", "&a");
                    needsUpdate = true;
                }
                
                // Add Low-Color if missing
                if (!demandTrackingSection.contains("Low-Color")) {
                    demandTrackingSection.set("Low-Color", "&c");
                    needsUpdate = true;
                }
                
                // Add Normal-Color if missing
                if (!demandTrackingSection.contains("Normal-Color")) {
                    demandTrackingSection.set("Normal-Color", "&7");
                    needsUpdate = true;
                }
                
                // needsUpdate only feeds configChanged, so any backfilled key leads to the single
                // save below.
                if (needsUpdate) {
                    configChanged = true;
                }
            }
        }
        
        // Save config if we made changes
        if (configChanged) {
            try {
                config.save(new File(plugin.getDataFolder(), "config.yml"));
            } catch (Exception e) {
                plugin.getLogger().warning("Could not save config.yml: " + e.getMessage());
            }
        }
    }
    
    /**
     * The buy and sell demand blocks differ only in Min-Price-Multiplier: 0.1 here and 0.5 for
     * selling.
     */
    private void addDefaultBuyPriceDemandConfig(ConfigurationSection featuresSection) {
        ConfigurationSection buyDemandSection = featuresSection.createSection("Increase-Decrease-Buy-Prices-According-To-Demand");
        buyDemandSection.set("enabled", true);
        buyDemandSection.set("Min-Price-Multiplier", 0.1);
        buyDemandSection.set("Max-Price-Multiplier", 1.5);
        buyDemandSection.set("Min-Price-Multiplier-When-Demand-Is-Low", 0.2);
        buyDemandSection.set("Max-Price-Multiplier-When-Demand-Is-High", 0.8);
    }
    
    private void addDefaultSellPriceDemandConfig(ConfigurationSection featuresSection) {
        ConfigurationSection sellDemandSection = featuresSection.createSection("Increase-Decrease-Sell-Prices-According-To-Demand");
        sellDemandSection.set("enabled", true);
        sellDemandSection.set("Min-Price-Multiplier", 0.5);
        sellDemandSection.set("Max-Price-Multiplier", 1.5);
        sellDemandSection.set("Min-Price-Multiplier-When-Demand-Is-Low", 0.2);
        sellDemandSection.set("Max-Price-Multiplier-When-Demand-Is-High", 0.8);
    }
    
    private void addDefaultDemandTrackingConfig(ConfigurationSection featuresSection) {
        ConfigurationSection demandTrackingSection = featuresSection.createSection("Demand-Tracking");
        demandTrackingSection.set("Price-Change-Per-Transaction", 0.00001);
        demandTrackingSection.set("Max-Price-Change", 0.5);
        demandTrackingSection.set("Decay-Rate", 0.001);
        demandTrackingSection.set("Buy-Decay-Interval", 600000);
        demandTrackingSection.set("Sell-Decay-Interval", 600000);
        demandTrackingSection.set("Price-Format", "&m[original]&r [current] &8([color][change]%&8)");
        demandTrackingSection.set("High-Color", "&a");
        demandTrackingSection.set("Low-Color", "&c");
        demandTrackingSection.set("Normal-Color", "&7");
    }
    
    /**
     * For each basic block, a key at either the prefixed or the root path counts as present. New
     * blocks are always written at the root, so after the first save the root test succeeds.
     * Messages is looked for only at the root.
     */
    private void checkAndAddMissingBasicConfig() {
        boolean configChanged = false;
        
        // Check economy section
        if (!config.contains("MrUltimateShop.Economy") && !config.contains("economy")) {
            addDefaultEconomyConfig();
            configChanged = true;
        }
        
        // Check Logging section
        if (!config.contains("MrUltimateShop.Logging") && !config.contains("Logging")) {
            addDefaultLoggingConfig();
            configChanged = true;
        }
        
        // Check World-Settings section
        if (!config.contains("MrUltimateShop.World-Settings") && !config.contains("World-Settings")) {
            addDefaultWorldSettingsConfig();
            configChanged = true;
        }
        
        // Check shop section
        if (!config.contains("MrUltimateShop.shop") && !config.contains("shop")) {
            addDefaultShopConfig();
            configChanged = true;
        }
        
        // Check messages section
        if (!config.contains("messages")) {
            addDefaultMessagesConfig();
            configChanged = true;
        }
        
        // Save config if we made changes
        if (configChanged) {
            try {
                config.save(new File(plugin.getDataFolder(), "config.yml"));
            } catch (Exception e) {
                plugin.getLogger().warning("Could not save config.yml: " + e.getMessage());
            }
        }
    }
    
    private void addDefaultEconomyConfig() {
        ConfigurationSection economy = config.createSection("economy");
        economy.set("use-vault", true);
        economy.set("currency-symbol", "$");
        economy.set("number-format", "#,##0.00");
    }
    
    private void addDefaultLoggingConfig() {
        ConfigurationSection logging = config.createSection("Logging");
        logging.set("enabled", true);
        logging.set("file", "log.log");
    }
    
    private void addDefaultWorldSettingsConfig() {
        ConfigurationSection worldSettings = config.createSection("World-Settings");
        worldSettings.set("global-enabled", true);
        
        // Each world name is a key under worlds with a boolean value.
        ConfigurationSection worlds = worldSettings.createSection("worlds");
        worlds.set("world", true);
        worlds.set("world_nether", true);
        worlds.set("world_the_end", true);
    }
    
    private void addDefaultShopConfig() {
        ConfigurationSection shop = config.createSection("shop");
        // Together with the title and sound keys, this is written only when no shop block exists
        // at either path.
        shop.set("items-per-page", 45);
        shop.set("title", "&6&lShop");
        shop.set("sounds", true);
        shop.set("sound-type", "CLICK");
        shop.set("sound-volume", 1.0);
        shop.set("sound-pitch", 1.0);
    }
    
    private void addDefaultMessagesConfig() {
        ConfigurationSection messages = config.createSection("messages");
        messages.set("language", "en");
    }
}
