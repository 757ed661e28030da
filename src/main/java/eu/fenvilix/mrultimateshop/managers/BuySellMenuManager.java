package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimateshop.MrUltimateShop;
import eu.fenvilix.mrultimateshop.api.MrUltimateShopAPIImpl;
import eu.fenvilix.mrultimateshop.economy.EconomyProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manager for Buy/Sell menu system
 */
public class BuySellMenuManager implements Listener {

  private final MrUltimateShop plugin;
  /**
   * One session is kept per player, from opening the menu until confirm, cancel or removeSession.
   * Clicks from players without a session are ignored.
   */
  private final Map<Player, BuySellSession> activeSessions;
  private FileConfiguration buyGuiConfig;
  private FileConfiguration sellGuiConfig;

  public BuySellMenuManager(MrUltimateShop plugin) {
    this.plugin = plugin;
    this.activeSessions = new HashMap<>();
    loadConfigurations();
    // The manager registers itself as a listener on construction, so each instance adds another
    // click handler.
    Bukkit.getPluginManager().registerEvents(this, plugin);
  }

  /**
   * Load buy and sell GUI configurations
   */
  private void loadConfigurations() {
    loadBuyGuiConfig();
    loadSellGuiConfig();
  }

  private void loadBuyGuiConfig() {
    File buyGuiFile = new File(plugin.getDataFolder(), "buy-gui.yml");
    buyGuiConfig = YamlConfiguration.loadConfiguration(buyGuiFile);
  }

  private void loadSellGuiConfig() {
    File sellGuiFile = new File(plugin.getDataFolder(), "sell-gui.yml");
    sellGuiConfig = YamlConfiguration.loadConfiguration(sellGuiFile);
  }

  /**
   * Open buy menu for player
   */
  public void openBuyMenu(Player player, ConfigurationSection itemSection, String shopName) {
    openBuySellMenu(player, itemSection, shopName, "Buy");
  }

  /**
   * Open sell menu for player
   */
  public void openSellMenu(Player player, ConfigurationSection itemSection, String shopName) {
    // Check if item is Command type - cannot sell Command type items
    String itemType = itemSection.getString("type", "VANILLA").toUpperCase();
    if ("COMMAND".equals(itemType)) {
      plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.cannot-sell-command-item", "{Prefix}&cYou cannot sell command items!"));
      return;
    }
    
    openBuySellMenu(player, itemSection, shopName, "Sell");
  }

  /**
   * Open buy+sell menu for player (used when both buy and sell are enabled)
   */
  public void openBuySellMenu(Player player, ConfigurationSection itemSection, String shopName) {
    // Selling is off unless Sell.Enable is explicitly true. Command items are always offered as
    // buy only.
    boolean sellEnabled = itemSection.getBoolean("Sell.Enable", false);
    
    // Check if item is Command type - cannot sell Command type items
    String itemType = itemSection.getString("type", "VANILLA").toUpperCase();
    if (sellEnabled && "COMMAND".equals(itemType)) {
      // Command type items can only be bought, not sold
      sellEnabled = false;
    }
    
    String action = sellEnabled ? "BuySell" : "Buy";
    
    openBuySellMenu(player, itemSection, shopName, action);
  }

  /**
   * Open buy/sell menu for player
   */
  public void openBuySellMenu(Player player, ConfigurationSection itemSection, String shopName, String action) {
    MrLibColors.colorize(itemSection.getString("Name", "&fItem"));
    String materialString = itemSection.getString("Material", "STONE");
    
    // Try to parse as Material, fallback to STONE if it's custom item
    Material material;
    // A Material value containing ':' is a plugin:item reference. STONE stands in here only for
    // its stack size, so such items are limited as 64-stacking.
    if (materialString.contains(":")) {
      // Custom item - use STONE as fallback for material
      material = Material.STONE;
    } else {
      try {
        material = Material.valueOf(materialString);
      } catch (IllegalArgumentException e) {
        material = Material.STONE;
      }
    }

    int configQuantity = itemSection.getInt("quantity", 1);
    int initialQuantity = configQuantity;

    // Adjust initial quantity based on action type
    if ("Buy".equals(action)) {
      // For buying: check how much player can actually buy
      int freeSlots = getFreeInventorySlots(player);

      // Calculate max buyable based on actual max stack size
      int maxStackSize = material.getMaxStackSize();
      int maxBuyable;

      // Only completely empty storage slots count toward the limit; partly filled stacks of the
      // same item add nothing. For example, 10 free slots give 10 for a stack size of 1, 160 for
      // 16, and 640 for 64.
      if (maxStackSize == 1) {
        maxBuyable = freeSlots;
      } else if (maxStackSize == 16) {
        maxBuyable = freeSlots * maxStackSize;
      } else {
        maxBuyable = freeSlots * maxStackSize;
      }

      // Set initial quantity to minimum of config quantity and max buyable
      initialQuantity = Math.min(configQuantity, maxBuyable);
    } else {
      // For selling (also the combined action): check how much player has in inventory
      ItemStack shopItem = createShopItemForComparison(itemSection);
      int itemsInInventory = getMatchingItemsInInventory(player, shopItem);

      initialQuantity = Math.min(configQuantity, itemsInInventory);
    }

    // If initial quantity is 0, don't open the menu
    if (initialQuantity <= 0) {
      if ("Buy".equals(action)) {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.no-inventory-space", "{Prefix}&cYou don't have enough inventory space!"));
      } else {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.no-items-to-sell", "{Prefix}&cYou don't have any items to sell!"));
      }
      return;
    }

    BuySellSession session = new BuySellSession(itemSection, shopName, action, initialQuantity);
    activeSessions.put(player, session);
    
    createBuySellInventory(player, session);
  }

  /**
   * Get number of free inventory slots
   */
  private int getFreeInventorySlots(Player player) {
    // Only main storage slots are counted, not armour or off-hand slots. A slot holding AIR counts
    // as free.
    int freeSlots = 0;
    ItemStack[] contents = player.getInventory().getStorageContents();
    
    for (ItemStack item : contents) {
      if (item == null || item.getType() == Material.AIR) {
        freeSlots++;
      }
    }
    
    return freeSlots;
  }

  /**
   * Get number of items of specific material in player's inventory
   */
  private int getItemsInInventory(Player player, Material material) {
    int count = 0;
    // This counts every stack of the material, regardless of its name, lore or other meta.
    ItemStack[] contents = player.getInventory().getContents();
    
    for (ItemStack item : contents) {
      if (item != null && item.getType() == material) {
        count += item.getAmount();
      }
    }
    
    return count;
  }

  /**
   * Create buy/sell inventory
   */
  private void createBuySellInventory(Player player, BuySellSession session) {
    // Any action other than "Buy", including "BuySell", uses sell-gui.yml. The section name is
    // then chosen by identity comparison with buyGuiConfig.
    FileConfiguration config = "Buy".equals(session.action) ? buyGuiConfig : sellGuiConfig;
    String configSection = (config == buyGuiConfig) ? "Buy-GUI" : "Sell-GUI";
    
    // Create title
    String title = MrLibColors.colorize(config.getString(configSection + ".Title", "&6[action] - [item]")
        .replace("[action]", session.action)
        .replace("[item]", getItemDisplayName(session.itemSection))
        .replace("[quantity]", String.valueOf(session.quantity)));
    
    // Create inventory - get size from YML
    int size = config.getInt(configSection + ".Size", 54);
    
    // Size comes straight from config, and a Bukkit chest inventory needs a multiple of 9 up to
    // 54.
    Inventory inventory = Bukkit.createInventory(null, size, title);
    
    // Add background from YML
    ConfigurationSection backgroundSection = config.getConfigurationSection(configSection + ".Background");
    if (backgroundSection != null) {
      Material backgroundMaterial;
      try {
        backgroundMaterial = Material.valueOf(backgroundSection.getString("Material", "GRAY_STAINED_GLASS_PANE"));
      } catch (IllegalArgumentException e) {
        backgroundMaterial = Material.GRAY_STAINED_GLASS_PANE;
      }
      
      ItemStack background = new ItemStack(backgroundMaterial);
      ItemMeta backgroundMeta = background.getItemMeta();
      backgroundMeta.setDisplayName(MrLibColors.colorize(backgroundSection.getString("Name", " ")));
      background.setItemMeta(backgroundMeta);
      
      List<Integer> slots = backgroundSection.getIntegerList("Slots");
      for (int slot : slots) {
        // Slots outside the configured inventory size are skipped instead of failing.
        if (slot >= 0 && slot < size) {
          inventory.setItem(slot, background);
        }
      }
    }

    // Add decorations from YML
    ConfigurationSection decorationsSection = config.getConfigurationSection(configSection + ".Decorations");
    if (decorationsSection != null) {
      for (String decorationKey : decorationsSection.getKeys(false)) {
        ConfigurationSection decorationSection = decorationsSection.getConfigurationSection(decorationKey);
        if (decorationSection == null) continue;

        Material decorationMaterial;
        try {
          decorationMaterial = Material.valueOf(decorationSection.getString("Material", "GRAY_STAINED_GLASS_PANE"));
        } catch (IllegalArgumentException e) {
          decorationMaterial = Material.GRAY_STAINED_GLASS_PANE;
        }

        ItemStack decoration = new ItemStack(decorationMaterial);
        ItemMeta decorationMeta = decoration.getItemMeta();
        decorationMeta.setDisplayName(MrLibColors.colorize(decorationSection.getString("Name", " ")));

        // Add glowing effect if enabled
        boolean glowing = decorationSection.getBoolean("Glowing", false);
        if (glowing) {
          // An enchantment with its flag hidden gives the glint without visible enchantment text.
          // The true argument allows the level regardless of item type.
          decorationMeta.addEnchant(Enchantment.DURABILITY, 1, true);
          decorationMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        decoration.setItemMeta(decorationMeta);

        // Handle slots (can be single slot or comma-separated list)
        List<Integer> slots = new ArrayList<>();
        // Slots can be a YAML list or a comma-separated string such as "10, 11,12". Entries that
        // aren't numbers are dropped.
        if (decorationSection.contains("Slots")) {
          // Check if it's a list first
          if (decorationSection.isList("Slots")) {
            slots = decorationSection.getIntegerList("Slots");
          } else {
            // Try to parse as comma-separated string
            String slotsString = decorationSection.getString("Slots", "");
            if (!slotsString.isEmpty()) {
              String[] slotStrings = slotsString.split(",");
              for (String slotString : slotStrings) {
                try {
                  slots.add(Integer.parseInt(slotString.trim()));
                } catch (NumberFormatException e) {
                  // Ignore invalid slot numbers
                }
              }
            }
          }
        }

        for (int slot : slots) {
          if (slot >= 0 && slot < size) {
            inventory.setItem(slot, decoration);
          }
        }
      }
    }

    // Add main item display
    ConfigurationSection itemDisplaySection = config.getConfigurationSection(configSection + ".Main-Item");
    if (itemDisplaySection != null) {
      int slot = itemDisplaySection.getInt("Slot", 22);

      // Create item based on type (VANILLA or custom plugin)
      String materialString = session.itemSection.getString("Material", "STONE");
      ItemStack displayItem;

      // A plugin:item reference is resolved through the provider. When the provider has no such
      // item, or the value has no part after ':', the display shows STONE instead.
      if (materialString.contains(":")) {
        // Custom plugin item
        String[] parts = materialString.split(":", 2);
        if (parts.length == 2) {
          String pluginName = parts[0];
          String itemName = parts[1];
          displayItem = MrUltimateShopAPIImpl.getCustomItem(pluginName, itemName);
          if (displayItem == null) {
            // Fallback to STONE if custom item not found
            displayItem = new ItemStack(Material.STONE, session.quantity);
          } else {
            displayItem = displayItem.clone();
            // One slot shows a single stack, so the displayed amount is capped at the stack size.
            // For example, a quantity of 200 of a 64-stacking item shows 64, while the name and
            // lore still show 200.
            displayItem.setAmount(Math.min(session.quantity, displayItem.getMaxStackSize()));
          }
        } else {
          displayItem = new ItemStack(Material.STONE, session.quantity);
        }
      } else {
        // Vanilla item
        try {
          Material material = Material.valueOf(materialString.toUpperCase());
          displayItem = new ItemStack(material, Math.min(session.quantity, material.getMaxStackSize()));
        } catch (IllegalArgumentException e) {
          displayItem = new ItemStack(Material.STONE, session.quantity);
        }
      }

      ItemMeta displayMeta = displayItem.getItemMeta();

      // Set custom name
      String itemName = MrLibColors.colorize(
        itemDisplaySection.getString("Name", "&f[item]")
          .replace("[item]", getItemDisplayName(session.itemSection))
          .replace("[quantity]", String.valueOf(session.quantity))
      );
      displayMeta.setDisplayName(itemName);

      // Calculate prices
      double configuredPrice = getPrice(session);
      int configuredQuantity = session.itemSection.getInt("quantity", 1);
      // The configured price covers the configured quantity, so the unit price is derived from
      // both. For example, a Buy.Price of 64.0 with a quantity of 16 gives 4.0 per item, and a
      // session quantity of 10 shows a total of 40.0.
      double pricePerItem = configuredPrice / configuredQuantity;
      double totalPrice = calculateTotalPrice(session, session.quantity);
      String economyType = session.itemSection.getString("EconomyType");

      // Set lore with placeholders replaced
      List<String> lore = new ArrayList<>();
      for (String line : itemDisplaySection.getStringList("Lore")) {
        lore.add(MrLibColors.colorize(line
          .replace("[quantity]", String.valueOf(session.quantity))
          .replace("[price-per-item]", plugin.getEconomyManager().format(pricePerItem, economyType))
          .replace("[total-price]", plugin.getEconomyManager().format(totalPrice, economyType))
        ));
      }
      displayMeta.setLore(lore);
      displayItem.setItemMeta(displayMeta);

      inventory.setItem(slot, displayItem);
    }

    // Add quantity buttons
    ConfigurationSection quantitySection = config.getConfigurationSection(configSection + ".Quantity-Buttons");
    if (quantitySection != null) {
      // Decrease buttons
      createQuantityButton(inventory, quantitySection, "Decrease-64", -64, session);
      createQuantityButton(inventory, quantitySection, "Decrease-16", -16, session);
      createQuantityButton(inventory, quantitySection, "Decrease-1", -1, session);
      
      // Increase buttons
      createQuantityButton(inventory, quantitySection, "Increase-1", 1, session);
      createQuantityButton(inventory, quantitySection, "Increase-16", 16, session);
      createQuantityButton(inventory, quantitySection, "Increase-64", 64, session);
      
      // Current amount button
      ConfigurationSection currentSection = quantitySection.getConfigurationSection("Current-Amount");
      if (currentSection != null) {
        int slot = currentSection.getInt("Slot", 13);
        Material material;
        try {
          material = Material.valueOf(currentSection.getString("Material", "YELLOW_STAINED_GLASS_PANE"));
        } catch (IllegalArgumentException e) {
          material = Material.YELLOW_STAINED_GLASS_PANE;
        }

        ItemStack currentItem = new ItemStack(material);
        ItemMeta currentMeta = currentItem.getItemMeta();

        // Calculate total price
        double totalPrice = calculateTotalPrice(session, session.quantity);

        // Get economy type
        String economyType = session.itemSection.getString("EconomyType");

        String currentName = MrLibColors.colorize(currentSection.getString("Name", "&eQuantity: [quantity]")
          .replace("[quantity]", String.valueOf(session.quantity))
        );

        currentMeta.setDisplayName(currentName);

        // Set lore with placeholders replaced
        List<String> currentLore = new ArrayList<>();
        for (String line : currentSection.getStringList("Lore")) {
          currentLore.add(MrLibColors.colorize(line
            .replace("[quantity]", String.valueOf(session.quantity))
            .replace("[total-price]", plugin.getEconomyManager().format(totalPrice, economyType))
          ));
        }
        currentMeta.setLore(currentLore);
        
        currentItem.setItemMeta(currentMeta);
        inventory.setItem(slot, currentItem);
      }
    }
    
    // Add action buttons
    ConfigurationSection actionSection = config.getConfigurationSection(configSection + ".Action-Buttons");
    if (actionSection != null) {
      createActionButton(inventory, actionSection, "Confirm", session, player);
      createActionButton(inventory, actionSection, "Cancel", session, player);
    }

    // Add inventory info item
    ConfigurationSection inventoryInfoSection = config.getConfigurationSection(configSection + ".Inventory-Info");
    if (inventoryInfoSection != null) {
      int slot = inventoryInfoSection.getInt("Slot", 31);

      Material material;
      try {
        material = Material.valueOf(inventoryInfoSection.getString("Material", "CHEST"));
      } catch (IllegalArgumentException e) {
        material = Material.CHEST;
      }

      ItemStack infoItem = new ItemStack(material);
      ItemMeta infoMeta = infoItem.getItemMeta();

      if ("Buy".equals(session.action)) {
        // Buy action - show free slots and max buyable
        int freeSlots = getFreeInventorySlots(player);
        String materialString = session.itemSection.getString("Material", "STONE");
        Material itemMaterial;

        // For custom items, use STONE as default for calculation
        if (materialString.contains(":")) {
          itemMaterial = Material.STONE;
        } else {
          try {
            itemMaterial = Material.valueOf(materialString);
          } catch (IllegalArgumentException e) {
            itemMaterial = Material.STONE;
          }
        }

        int maxStackSize = itemMaterial.getMaxStackSize();
        int maxBuyable;

        if (maxStackSize == 1) {
          maxBuyable = freeSlots;
        } else if (maxStackSize == 16) {
          maxBuyable = freeSlots * maxStackSize;
        } else {
          maxBuyable = freeSlots * maxStackSize;
        }

        String infoName = MrLibColors.colorize(inventoryInfoSection.getString("Name", "&bInventory Space")
          .replace("[free-slots]", String.valueOf(freeSlots))
          .replace("[max-buyable]", String.valueOf(maxBuyable))
        );
        infoMeta.setDisplayName(infoName);

        List<String> infoLore = new ArrayList<>();
        for (String line : inventoryInfoSection.getStringList("Lore")) {
          infoLore.add(MrLibColors.colorize(line
            .replace("[free-slots]", String.valueOf(freeSlots))
            .replace("[max-buyable]", String.valueOf(maxBuyable))
          ));
        }
        infoMeta.setLore(infoLore);
      } else {
        // Sell action (also the combined action) - show items in inventory
        String materialString = session.itemSection.getString("Material", "STONE");
        Material itemMaterial;
        try {
          // A plugin:item reference is counted as STONE here.
          itemMaterial = materialString.contains(":") ? Material.STONE : Material.valueOf(materialString);
        } catch (IllegalArgumentException e) {
          itemMaterial = Material.STONE;
        }
        
        // This info line counts by material alone, not the name and lore match used by the sell
        // limits.
        int itemsInInventory = getItemsInInventory(player, itemMaterial);
        int maxSellable = itemsInInventory; // Can't sell more than you have
        
        String infoName = MrLibColors.colorize(inventoryInfoSection.getString("Name", "&bYour Items")
          .replace("[items-in-inventory]", String.valueOf(itemsInInventory))
          .replace("[max-sellable]", String.valueOf(maxSellable))
        );
        infoMeta.setDisplayName(infoName);

        List<String> infoLore = new ArrayList<>();
        for (String line : inventoryInfoSection.getStringList("Lore")) {
          infoLore.add(MrLibColors.colorize(line
            .replace("[items-in-inventory]", String.valueOf(itemsInInventory))
            .replace("[max-sellable]", String.valueOf(maxSellable))
          ));
        }
        infoMeta.setLore(infoLore);
      }

      infoItem.setItemMeta(infoMeta);

      inventory.setItem(slot, infoItem);
    }

    player.openInventory(inventory);
  }

  /**
   * Create quantity button
   */
  private void createQuantityButton(Inventory inventory, ConfigurationSection quantitySection, String buttonKey, int change, BuySellSession session) {
    ConfigurationSection buttonSection = quantitySection.getConfigurationSection(buttonKey);
    if (buttonSection != null) {
      int slot = buttonSection.getInt("Slot", 0);
      Material material;
      try {
        material = Material.valueOf(buttonSection.getString("Material", "STONE"));
      } catch (IllegalArgumentException e) {
        material = Material.STONE;
      }
      
      ItemStack button = new ItemStack(material);
      ItemMeta meta = button.getItemMeta();
      
      String name = MrLibColors.colorize(buttonSection.getString("Name", "&fButton")
        .replace("[change]", String.valueOf(Math.abs(change)))
        .replace("[quantity]", String.valueOf(session.quantity))
      );
      
      meta.setDisplayName(name);
      
      List<String> lore = new ArrayList<>();
      for (String line : buttonSection.getStringList("Lore")) {
        lore.add(MrLibColors.colorize(line
          .replace("[change]", String.valueOf(Math.abs(change)))
          .replace("[quantity]", String.valueOf(session.quantity))
        ));
      }
      meta.setLore(lore);
      
      button.setItemMeta(meta);
      inventory.setItem(slot, button);
    }
  }

  /**
   * Create action button (Confirm/Cancel)
   */
  private void createActionButton(Inventory inventory, ConfigurationSection actionSection, String buttonKey, BuySellSession session, Player player) {
    ConfigurationSection buttonSection = actionSection.getConfigurationSection(buttonKey);
    if (buttonSection != null) {
      int slot = buttonSection.getInt("Slot", 0);
      Material material;
      try {
        material = Material.valueOf(buttonSection.getString("Material", "STONE"));
      } catch (IllegalArgumentException e) {
        material = Material.STONE;
      }
      ItemStack button = new ItemStack(material);
      ItemMeta meta = button.getItemMeta();
      
      // Calculate dynamic values
      double price = calculateTotalPrice(session, session.quantity);
      String currencySymbol = getCurrencySymbol(session.itemSection);

      // Calculate balance information
      double currentBalance = 0.0;
      double balanceAfter = 0.0;
      // Without an economy manager, both balances are shown as 0.00.
      if (plugin.getEconomyManager() != null) {
        EconomyProvider provider = getProvider(session.itemSection);
        currentBalance = provider.getBalance(player);
        if ("Buy".equals(session.action)) {
          // For a buy the preview subtracts the total price; for any other action it adds it.
          balanceAfter = currentBalance - price;
        } else {
          // Sell action
          balanceAfter = currentBalance + price;
        }
      }

      String name = MrLibColors.colorize(buttonSection.getString("Name", "&fButton")
        .replace("[action]", session.action)
        .replace("[price]", String.format("%.2f", price) + " " + currencySymbol)
        .replace("[quantity]", String.valueOf(session.quantity))
        .replace("[item]", getItemDisplayName(session.itemSection))
        .replace("[total-price]", String.format("%.2f", price) + " " + currencySymbol)
        .replace("[balance]", String.format("%.2f", currentBalance) + " " + currencySymbol)
        .replace("[balance-after]", String.format("%.2f", balanceAfter) + " " + currencySymbol));

      meta.setDisplayName(name);

      List<String> lore = new ArrayList<>();
      for (String line : buttonSection.getStringList("Lore")) {
        lore.add(MrLibColors.colorize(line
          .replace("[action]", session.action.toLowerCase())
          .replace("[price]", String.format("%.2f", price) + " " + currencySymbol)
          .replace("[quantity]", String.valueOf(session.quantity))
          .replace("[item]", getItemDisplayName(session.itemSection))
          .replace("[total-price]", String.format("%.2f", price) + " " + currencySymbol)
          .replace("[balance]", String.format("%.2f", currentBalance) + " " + currencySymbol)
          .replace("[balance-after]", String.format("%.2f", balanceAfter) + " " + currencySymbol)
        ));
      }
      meta.setLore(lore);

      button.setItemMeta(meta);
      inventory.setItem(slot, button);
    }
  }

  /**
   * Calculate current price considering demand/supply and dynamic pricing
   */
  private double getPrice(BuySellSession session) {
    double basePrice;
    
    if (session.action.equals("Buy")) {
      basePrice = session.itemSection.getDouble("Buy.Price", 1.0);
    } else {
      basePrice = session.itemSection.getDouble("Sell.Price", 1.0);
    }
    
    // Check if demand/supply tracking is enabled for this item
    boolean trackingEnabled = session.itemSection.getBoolean("Tracker", true);
    
    if (trackingEnabled && plugin.getDemandTrackerManager() != null) {
      // Create ItemStack for price calculation
      ItemStack itemStack = createItemToGive(session.itemSection, 1);
      if (itemStack != null) {
        String materialString = session.itemSection.getString("Material", "STONE");
        String economyType = session.itemSection.getString("EconomyType");
        
        if (session.action.equals("Buy")) {
          return plugin.getDemandTrackerManager().getDynamicBuyPrice(itemStack, basePrice, materialString, economyType);
        } else {
          return plugin.getDemandTrackerManager().getDynamicSellPrice(itemStack, basePrice, materialString, economyType);
        }
      }
    }
    
    return basePrice;
  }
  
  /**
   * Calculate total price based on base price for quantity
   */
  private double calculateTotalPrice(BuySellSession session, int quantity) {
    double configuredPrice = getPrice(session);
    int configuredQuantity = session.itemSection.getInt("quantity", 1);
    
    // Calculate price per item, then multiply by requested quantity
    double pricePerItem = configuredPrice / configuredQuantity;
    return pricePerItem * quantity;
  }

  /**
   * Get currency symbol from economy provider
   */
  private String getCurrencySymbol() {
    return plugin.getEconomyManager().getCurrencySymbol();
  }

  /**
   * Get currency symbol for specific item based on EconomyType
   */
  private String getCurrencySymbol(ConfigurationSection itemSection) {
    EconomyProvider provider = getProvider(itemSection);
    return provider.getCurrencySymbol();
  }

  /**
   * Get economy provider for specific item based on EconomyType
   */
  private EconomyProvider getProvider(ConfigurationSection itemSection) {
    String economyType = itemSection.getString("EconomyType");
    return plugin.getEconomyManager().getProvider(economyType);
  }

  /**
   * Handle inventory click events
   */
  @EventHandler
  public void onInventoryClick(InventoryClickEvent event) {
    if (!(event.getWhoClicked() instanceof Player)) return;

    Player player = (Player) event.getWhoClicked();
    BuySellSession session = activeSessions.get(player);
    if (session == null) return;

    // Get the top inventory (the custom GUI inventory)
    Inventory topInventory = event.getView().getTopInventory();
    
    // Handle clicks in the top inventory (custom GUI) only; clicks outside have no inventory
    if (event.getClickedInventory() == null || !event.getClickedInventory().equals(topInventory)) {
      return;
    }

    // Check if this is our buy/sell inventory
    String title = event.getView().getTitle();
    FileConfiguration titleConfig = "Buy".equals(session.action) ? buyGuiConfig : sellGuiConfig;
    String configSection = (titleConfig == buyGuiConfig) ? "Buy-GUI" : "Sell-GUI";
    
    String expectedTitle = MrLibColors.colorize(titleConfig.getString(configSection + ".Title", "&6[action] - [item]")
      .replace("[action]", session.action)
      .replace("[item]", getItemDisplayName(session.itemSection))
      .replace("[quantity]", String.valueOf(session.quantity)));
    
    // The title is rebuilt from the session's current state and must match the one built in
    // createBuySellInventory character for character, so both places have to use the same
    // template, default and placeholders. If the template contains [quantity], the title changes
    // with every quantity change.
    if (!title.equals(expectedTitle)) {
      return;
    }

    int slot = event.getSlot();
    
    // Determine which config file to use based on action
    FileConfiguration config = "Buy".equals(session.action) ? buyGuiConfig : sellGuiConfig;
    
    // Cancel the event for all clicks in our custom GUIs
    event.setCancelled(true);
    
    // Now check if it's a button
    // Check quantity buttons
    if (isQuantityButton(config, slot, "Decrease-1", session)) {
      handleQuantityChange(player, session, -1);
    } else if (isQuantityButton(config, slot, "Increase-1", session)) {
      handleQuantityChange(player, session, 1);
    } else if (isQuantityButton(config, slot, "Increase-16", session)) {
      handleQuantityChange(player, session, 16);
    } else if (isQuantityButton(config, slot, "Increase-64", session)) {
      handleQuantityChange(player, session, 64);
    } else if (isQuantityButton(config, slot, "Decrease-16", session)) {
      handleQuantityChange(player, session, -16);
    } else if (isQuantityButton(config, slot, "Decrease-64", session)) {
      handleQuantityChange(player, session, -64);
    }
    // Check action buttons
    else if (isActionButton(config, slot, "Confirm", session)) {
      handleConfirm(player, session);
    } else if (isActionButton(config, slot, "Cancel", session)) {
      handleCancel(player, session);
    }
  }

  /**
   * Check if slot is a quantity button
   */
  private boolean isQuantityButton(FileConfiguration config, int slot, String buttonKey, BuySellSession session) {
    String configSection = (config == buyGuiConfig) ? "Buy-GUI" : "Sell-GUI";
    ConfigurationSection quantitySection = config.getConfigurationSection(configSection + ".Quantity-Buttons");
    if (quantitySection != null) {
      ConfigurationSection section = quantitySection.getConfigurationSection(buttonKey);
      if (section == null) return false;
      // A missing Slot defaults to -1, which never equals a clicked slot, so that button can't be
      // triggered.
      int configSlot = section.getInt("Slot", -1);
      return (configSlot == slot);
    }
    return false;
  }

  /**
   * Check if slot is an action button
   */
  private boolean isActionButton(FileConfiguration config, int slot, String buttonKey, BuySellSession session) {
    String configSection = (config == buyGuiConfig) ? "Buy-GUI" : "Sell-GUI";
    ConfigurationSection actionSection = config.getConfigurationSection(configSection + ".Action-Buttons");
    if (actionSection != null) {
      ConfigurationSection section = actionSection.getConfigurationSection(buttonKey);
      if (section == null) return false;
      int configSlot = section.getInt("Slot", -1);
      return (configSlot == slot);
    }
    return false;
  }

  /**
   * Check if slot is a decoration slot from YML configuration
   */
  private boolean isDecorationSlot(FileConfiguration config, int slot, BuySellSession session) {
    String configSection = (config == buyGuiConfig) ? "Buy-GUI" : "Sell-GUI";
    
    // Check background slots
    ConfigurationSection backgroundSection = config.getConfigurationSection(configSection + ".Background");
    if (backgroundSection != null) {
      List<Integer> backgroundSlots = backgroundSection.getIntegerList("Slots");
      if (backgroundSlots.contains(slot)) return true;
    }

    // Check decoration slots
    ConfigurationSection decorationsSection = config.getConfigurationSection(configSection + ".Decorations");
    if (decorationsSection != null) {
      for (String decorationKey : decorationsSection.getKeys(false)) {
        ConfigurationSection decorationSection = decorationsSection.getConfigurationSection(decorationKey);
        if (decorationSection == null) continue;

        // Handle slots parsing
        List<Integer> decorationSlots = new ArrayList<>();
        if (decorationSection.contains("Slots")) {
          if (decorationSection.isList("Slots")) {
            decorationSlots = decorationSection.getIntegerList("Slots");
          } else {
            String slotsString = decorationSection.getString("Slots", "");
            if (!slotsString.isEmpty()) {
              String[] slotStrings = slotsString.split(",");
              for (String slotString : slotStrings) {
                try {
                  decorationSlots.add(Integer.parseInt(slotString.trim()));
                } catch (NumberFormatException e) {
                  // Ignore invalid slot numbers
                }
              }
            }
          }
        }

        if (decorationSlots.contains(slot)) {
          return true;
        }
      }
    }
    
    return false;
  }

  /**
   * Handle quantity change
   */
  private void handleQuantityChange(Player player, BuySellSession session, int change) {
    int newQuantity = session.quantity + change;
    
    // Ensure quantity is at least 1
    newQuantity = Math.max(1, newQuantity);
    
    // Check limits
    if ("Buy".equals(session.action)) {
      String materialString = session.itemSection.getString("Material", "STONE");
      Material material;
      if (materialString.contains(":")) {
        // Custom item - use STONE as fallback for material calculations
        material = Material.STONE;
      } else {
        try {
          material = Material.valueOf(materialString);
        } catch (IllegalArgumentException e) {
          material = Material.STONE;
        }
      }
      
      int freeSlots = getFreeInventorySlots(player);
      
      // Calculate max buyable based on actual max stack size
      int maxStackSize = material.getMaxStackSize();
      int maxBuyable;
      
      if (maxStackSize == 1) {
        // Items that don't stack beyond 1 (like some custom items)
        maxBuyable = freeSlots;
      } else if (maxStackSize == 16) {
        // Items that stack to max 16 (like ender pearls, eggs)
        maxBuyable = freeSlots * maxStackSize;
      } else {
        // Items that stack to 64
        maxBuyable = freeSlots * maxStackSize;
      }
      
      // Check if player can afford the new quantity (using dynamic pricing)
      double totalPrice = calculateTotalPrice(session, newQuantity);
      EconomyProvider provider = getProvider(session.itemSection);
      // Affordability is checked for the requested quantity before it is clamped to inventory
      // space. An unaffordable request leaves the quantity unchanged and the GUI is not redrawn.
      if (!provider.has(player, totalPrice)) {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.not-enough-money", "{Prefix}&cYou don't have enough money!"));
        return; // Don't change quantity if player can't afford it
      }
      
      // Enforce inventory space limit
      newQuantity = Math.min(newQuantity, maxBuyable);
      
      // This is reached only when maxBuyable is 0, because newQuantity was at least 1 before the
      // clamp.
      if (newQuantity <= 0) {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.no-inventory-space", "{Prefix}&cYou don't have enough inventory space!"));
        return;
      }
    } else {
      // Sell, or the combined action, which sells
      // Check if item is Command type - cannot sell Command type items
      String itemType = session.itemSection.getString("type", "VANILLA").toUpperCase();
      if ("COMMAND".equals(itemType)) {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.cannot-sell-command-item", "{Prefix}&cYou cannot sell command items!"));
        return; // Don't change quantity if item is Command type
      }
      
      ItemStack shopItem = createShopItemForComparison(session.itemSection);
      int availableItems = getMatchingItemsInInventory(player, shopItem);
      
      // Enforce available items limit
      newQuantity = Math.min(newQuantity, availableItems);
      
      if (newQuantity <= 0) {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.no-items-to-sell", "{Prefix}&cYou don't have any matching items to sell!"));
        return;
      }
    }
    
    // The quantity must be stored before the GUI is rebuilt. The new title and every [quantity]
    // placeholder read session.quantity, and the next click's title check compares against that
    // same value.
    session.quantity = newQuantity;
    createBuySellInventory(player, session);
  }

  /**
   * Handle confirm button
   */
  private void handleConfirm(Player player, BuySellSession session) {
    // Calculate price using dynamic pricing with proper currency handling
    double totalPrice = calculateTotalPrice(session, session.quantity);
    String economyType = session.itemSection.getString("EconomyType");
    
    // Get item material for inventory space calculation
    String materialString = session.itemSection.getString("Material", "STONE");
    Material material;
    if (materialString.contains(":")) {
      // Custom item - use STONE as fallback for material calculations
      material = Material.STONE;
    } else {
      try {
        material = Material.valueOf(materialString);
      } catch (IllegalArgumentException e) {
        material = Material.STONE;
      }
    }
    
    if ("Buy".equals(session.action)) {
      // Check if player has enough money for buying
      EconomyProvider provider = getProvider(session.itemSection);
      // Money, then space, are checked before anything is withdrawn. The withdrawal result below
      // is checked again because the provider can still refuse it.
      if (!provider.has(player, totalPrice)) {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.not-enough-money", "{Prefix}&cYou don't have enough money!"));
        return;
      }
      
      // Check inventory space for buying
      int freeSlots = getFreeInventorySlots(player);
      int maxStackSize = material.getMaxStackSize();
      int maxBuyable;
      
      if (maxStackSize == 1) {
        maxBuyable = freeSlots;
      } else if (maxStackSize == 16) {
        maxBuyable = freeSlots * maxStackSize;
      } else {
        maxBuyable = freeSlots * maxStackSize;
      }
    
      // This uses the same empty-slot rule as the quantity buttons, so a player whose free slots
      // dropped since the last redraw is refused here.
      if (session.quantity > maxBuyable) {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.no-inventory-space", "{Prefix}&cYou don't have enough inventory space!"));
        return;
      }
      
      // Withdraw money
      boolean withdrawSuccess = getProvider(session.itemSection).withdraw(player, totalPrice);
      
      if (!withdrawSuccess) {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.transaction-failed", "{Prefix}&cTransaction failed!"));
        return;
      }
      
      // Check item type and execute accordingly
      String itemType = session.itemSection.getString("type", "VANILLA").toUpperCase();
      
      if ("COMMAND".equals(itemType)) {
        // Execute command instead of giving item
        String command = session.itemSection.getString("command", "");
        if (!command.isEmpty()) {
          // Replace placeholders
          command = command.replace("[PlayerName]", player.getName())
                          .replace("[Count]", String.valueOf(session.quantity))
                          .replace("[Price]", String.valueOf(totalPrice));
          
          // Process mathematical expressions
          command = processMathematicalExpressions(command, session.quantity);
          
          // The command runs as the console sender, not as the player.
          Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
      } else {
        // Give items to player (VANILLA or custom plugin items)
        ItemStack itemToGive = createItemToGive(session.itemSection, session.quantity);
        if (itemToGive == null) {
          plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.failed-to-create-item", "{Prefix}&cError: Failed to create item!"));
          return;
        }
        
        // Record purchase in statistics
        plugin.getStatisticsManager().recordPurchase(player, itemToGive, session.quantity, totalPrice);
        
        // Record transaction in dynamic pricing system
        if (plugin.getDemandTrackerManager() != null) {
          // The tracker is keyed by the raw Material string, so plugin:item references keep their
          // prefix.
          String itemIdentifier = session.itemSection.getString("Material", "STONE");
          plugin.getDemandTrackerManager().recordBuyTransaction(itemToGive, totalPrice, session.quantity, itemIdentifier);
        }
        
        // Add items to inventory
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemToGive);
        
        // Drop leftover items
        if (!leftover.isEmpty()) {
          for (ItemStack item : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
          }
        }
      }
      
      // Send success message with real economy type
      plugin.sendMessage(player, plugin.getMessageManager().getMessage("buysell.buy-success", "{Prefix}&aSuccessfully bought [quantity] [item] for [price]!")
        .replace("[quantity]", String.valueOf(session.quantity))
        .replace("[item]", getItemDisplayName(session.itemSection))
        .replace("[price]", plugin.getEconomyManager().format(totalPrice, economyType)));
        
    } else {
      // Sell, or the combined action, which sells
      // Check if item is Command type - cannot sell Command type items
      String itemType = session.itemSection.getString("type", "VANILLA").toUpperCase();
      // Command items are rejected again at confirm, in addition to the checks when the menu is
      // opened and when the quantity changes.
      if ("COMMAND".equals(itemType)) {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.cannot-sell-command-item", "{Prefix}&cYou cannot sell command items!"));
        return;
      }
      
      ItemStack shopItem = createShopItemForComparison(session.itemSection);
      int availableItems = getMatchingItemsInInventory(player, shopItem);
      
      // Availability is checked before anything is removed, so the loop below always finds enough
      // matching items.
      if (availableItems < session.quantity) {
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.not-enough-items", "{Prefix}&cYou don't have enough matching items to sell!"));
        return;
      }
      
      // Remove items from inventory, keeping copies to give back if the payment fails
      int toRemove = session.quantity;
      List<ItemStack> removedItems = new ArrayList<>();
      
      // This walks every slot of the player inventory in index order and takes from the first
      // matching stacks. For example, stacks of 10 and 64 with 30 to remove: the first slot is
      // cleared (20 left), and the second drops to 44.
      for (int i = 0; i < player.getInventory().getSize() && toRemove > 0; i++) {
        ItemStack item = player.getInventory().getItem(i);
        if (item != null && itemsMatchWithNBT(item, shopItem)) {
          int amount = item.getAmount();
          if (amount <= toRemove) {
            removedItems.add(item.clone());
            player.getInventory().setItem(i, null);
            toRemove -= amount;
          } else {
            removedItems.add(item.asQuantity(toRemove));
            item.setAmount(amount - toRemove);
            toRemove = 0;
          }
        }
      }
      
      // Give money with correct currency provider
      boolean depositSuccess = getProvider(session.itemSection).deposit(player, totalPrice);
        
      if (!depositSuccess) {
        player.getInventory().addItem(removedItems.toArray(new ItemStack[0]));
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.transaction-failed", "&cTransaction failed!"));
        return;
      }
      
      // Record sale in statistics
      plugin.getStatisticsManager().recordSale(player, shopItem, session.quantity, totalPrice);
      
      // Record transaction in dynamic pricing system
      if (plugin.getDemandTrackerManager() != null) {
        String itemIdentifier = session.itemSection.getString("Material", "STONE");
        plugin.getDemandTrackerManager().recordSellTransaction(shopItem, totalPrice, session.quantity, itemIdentifier);
      }
      
      // Send success message with real economy type
      plugin.sendMessage(player, plugin.getMessageManager().getMessage("buysell.sell-success", "{Prefix}&aSuccessfully sold [quantity] [item] for [price]!")
        .replace("[quantity]", String.valueOf(session.quantity))
        .replace("[item]", getItemDisplayName(session.itemSection))
        .replace("[price]", plugin.getEconomyManager().format(totalPrice, economyType)));
    }
    
    // Clean up session and close inventory
    activeSessions.remove(player);
    player.closeInventory();
  }

  /**
   * Handle cancel button
   */
  private void handleCancel(Player player, BuySellSession session) {
    // Clean up session
    activeSessions.remove(player);

    // Reopen shop inventory instead of closing
    if (session.shopName != null && !session.shopName.isEmpty()) {
      plugin.getMenuManager().openShop(player, session.shopName);
    } else {
      player.closeInventory();
    }
  }

  /**
   * Reload configurations
   */
  public void reloadConfigurations() {
    loadConfigurations();
  }

  /**
   * Remove session for player
   */
  public void removeSession(Player player) {
    // After removal, clicks from this player are ignored until a menu is opened again.
    activeSessions.remove(player);
  }

  /**
   * Create shop item for comparison (without quantity, amount=1)
   */
  private ItemStack createShopItemForComparison(ConfigurationSection itemSection) {
    // This builds an amount-1 template with the shop's Name, Lore and CustomModelData applied, so
    // player items are matched against what the shop would give. Any exception yields null, which
    // callers treat as no match.
    try {
      String materialString = itemSection.getString("Material", "STONE");
      
      // Check if it's a custom plugin item (contains ":")
      if (materialString.contains(":")) {
        String[] parts = materialString.split(":", 2);
        if (parts.length == 2) {
          String pluginName = parts[0];
          String itemName = parts[1];
          
          // Try to get custom item from plugin
          ItemStack customItem = MrUltimateShopAPIImpl.getCustomItem(pluginName, itemName);
          if (customItem != null) {
            // Clone the item from the plugin to preserve all its properties
            ItemStack clonedItem = customItem.clone();
            // Don't set amount here - this is for comparison only

            boolean enableCustomItemLore = itemSection.getBoolean("EnableCustomItemLore", false);

            // If EnableCustomItemLore is true and no Name/Lore in shop config, use original item as-is
            if (enableCustomItemLore && !itemSection.contains("Name") && !itemSection.contains("Lore")) {
              return clonedItem; // Perfect match for comparison
            }

            ItemMeta meta = clonedItem.getItemMeta();
            
            if (meta != null) {
              // Apply custom name if specified
              if (itemSection.contains("Name")) {
                meta.setDisplayName(MrLibColors.colorize(itemSection.getString("Name")));
              }

              // Apply custom lore if specified; otherwise the original lore stays, as on the
              // items createItemToGive hands out
              if (itemSection.contains("Lore")) {
                List<String> lore = new ArrayList<>();

                // Only use Lore from YML
                for (String line : itemSection.getStringList("Lore")) {
                  lore.add(MrLibColors.colorize(line));
                }

                meta.setLore(lore);
              }
              
              clonedItem.setItemMeta(meta);
            }
            
            return clonedItem;
          }
        }
      }
      
      // Default to vanilla item
      Material material;
      // A plugin:item reference whose provider returns nothing falls through to here. Its full
      // string is not a Material name, so the template becomes STONE.
      try {
        material = Material.valueOf(materialString);
      } catch (IllegalArgumentException e) {
        material = Material.STONE;
      }
      
      ItemStack item = new ItemStack(material);
      ItemMeta meta = item.getItemMeta();
      
      if (meta != null) {
        // Check if this is a custom item with custom name/lore
        if (itemSection.contains("Name")) {
          meta.setDisplayName(MrLibColors.colorize(itemSection.getString("Name")));
        }
        if (itemSection.contains("Lore")) {
          List<String> lore = new ArrayList<>();
          for (String line : itemSection.getStringList("Lore")) {
            lore.add(MrLibColors.colorize(line));
          }
          meta.setLore(lore);
        }
        if (itemSection.contains("CustomModelData")) {
          meta.setCustomModelData(itemSection.getInt("CustomModelData"));
        }
        
        item.setItemMeta(meta);
      }
      
      return item;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Compare two items by type, name, lore, custom model data and enchantments
   */
  private boolean itemsMatchWithNBT(ItemStack item1, ItemStack item2) {
    // Two items match only if their type, display name, lore, custom model data presence and
    // value, and enchantments are all equal. Amount, durability and any other meta are ignored. A
    // missing name or lore is compared as null on both sides.
    if (item1 == null || item2 == null) return false;

    // Compare base material
    if (item1.getType() != item2.getType()) return false;

    // Compare item meta (name, lore, custom model data, etc.)
    ItemMeta meta1 = item1.getItemMeta();
    ItemMeta meta2 = item2.getItemMeta();

    // If one has meta and the other doesn't, they don't match
    if ((meta1 == null) != (meta2 == null)) return false;
    // Both metas are null here, for example for AIR, so only the type decided the match.
    if (meta1 == null) return true; // Both have no meta

    // Compare display name
    String name1 = meta1.hasDisplayName() ? meta1.getDisplayName() : null;
    String name2 = meta2.hasDisplayName() ? meta2.getDisplayName() : null;
    if (!Objects.equals(name1, name2)) return false;

    // Compare lore
    List<String> lore1 = meta1.hasLore() ? meta1.getLore() : null;
    List<String> lore2 = meta2.hasLore() ? meta2.getLore() : null;
    if (!Objects.equals(lore1, lore2)) return false;

    // Compare custom model data
    if (meta1.hasCustomModelData() != meta2.hasCustomModelData()) return false;
    if (meta1.hasCustomModelData() && meta1.getCustomModelData() != meta2.getCustomModelData()) return false;

    // Compare enchantments
    if (!meta1.getEnchants().equals(meta2.getEnchants())) return false;

    return true;
  }

  /**
   * Get number of matching items in player's inventory using NBT comparison
   */
  private int getMatchingItemsInInventory(Player player, ItemStack shopItem) {
    int count = 0;
    // Every slot of getContents is checked, and matching stack amounts are summed.
    ItemStack[] contents = player.getInventory().getContents();
    
    for (ItemStack item : contents) {
      if (item != null && itemsMatchWithNBT(item, shopItem)) {
        count += item.getAmount();
      }
    }
    
    return count;
  }

  /**
   * Process mathematical expressions in command placeholders
   */
  private String processMathematicalExpressions(String command, int playerBuyed) {
    String result = command;
    
    // Replace [PlayerBuyed] with actual value
    result = result.replace("[PlayerBuyed]", String.valueOf(playerBuyed));
    
    // Pattern to match simple expressions of two whole numbers, e.g. "4 + 10" or "4+10", with the
    // same spacing on both sides of the operator, so "100 -64" (a negative number) and the digits
    // of a decimal such as "2.5" are left alone
    Pattern pattern = Pattern.compile("(?<![\\d.])(\\d+)(\\s*)([+\\-*/])\\2(\\d+)(?![\\d.])");
    Matcher matcher = pattern.matcher(result);
    
    // Matcher.appendReplacement and appendTail take a StringBuffer in this API form.
    StringBuffer sb = new StringBuffer();
    while (matcher.find()) {
      int firstNumber = Integer.parseInt(matcher.group(1));
      String operator = matcher.group(3);
      int secondNumber = Integer.parseInt(matcher.group(4));
      
      int calculatedResult;
      switch (operator) {
        case "+":
          calculatedResult = firstNumber + secondNumber;
          break;
        case "-":
          calculatedResult = firstNumber - secondNumber;
          break;
        case "*":
          calculatedResult = firstNumber * secondNumber;
          break;
        case "/":
          calculatedResult = secondNumber != 0 ? firstNumber / secondNumber : firstNumber;
          break;
        default:
          calculatedResult = firstNumber;
          break;
      }
      
      // The replacement holds only digits and possibly a leading minus sign, so the characters '$'
      // and '\' that appendReplacement treats specially never occur.
      matcher.appendReplacement(sb, String.valueOf(calculatedResult));
    }
    matcher.appendTail(sb);
    
    return sb.toString();
  }

  /**
   * Get buy price for specific ItemStack - for API use
   */
  public double getBuyPrice(ItemStack item) {
    // This returns the configured base Buy.Price, not the dynamic price, of the first matching
    // item in the order shops are listed. It returns 0.0 when no shop sells a matching item.
    if (item == null) return 0.0;
    
    // Check all available shops and get buy price from any shop that has this item
    for (String shopName : plugin.getMenuManager().getAvailableShops()) {
      Map<String, FileConfiguration> shopConfigs = plugin.getMenuManager().getShopConfigs();
      FileConfiguration shopConfig = shopConfigs.get(shopName);
      if (shopConfig == null) continue;
      
      ConfigurationSection itemsSection = shopConfig.getConfigurationSection("MrUltimateShop.Shop.Items");
      if (itemsSection == null) {
        itemsSection = shopConfig.getConfigurationSection("Shop.Items");
      }
      if (itemsSection == null) continue;
      
      for (String key : itemsSection.getKeys(false)) {
        ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
        if (itemSection == null) continue;
        
        // Skip items without Buy section or with Buy.Enable false
        if (!itemSection.contains("Buy.Price") || !itemSection.getBoolean("Buy.Enable", true)) {
          continue;
        }
        
        // Create ItemStack to compare with NBT
        ItemStack shopItem = createShopItemForComparison(itemSection);
        if (shopItem != null && itemsMatchWithNBT(item, shopItem)) {
          return itemSection.getDouble("Buy.Price", 0.0);
        }
      }
    }
    
    return 0.0;
  }
  
  /**
   * Check if item can be bought - for API use
   */
  public boolean canBuyItem(ItemStack item) {
    if (item == null) return false;
    // A matching item priced at 0.0 counts as not buyable.
    return getBuyPrice(item) > 0.0;
  }

  /**
   * Create item to give to player
   */
  private ItemStack createItemToGive(ConfigurationSection itemSection, int quantity) {
    // Check if it's a custom plugin item
    String materialString = itemSection.getString("Material", "STONE");
    
    // The value is split at the first ':' only, so the item part may itself contain ':'.
    if (materialString.contains(":")) {
      String[] parts = materialString.split(":", 2);
      if (parts.length == 2) {
        String pluginName = parts[0];
        String itemName = parts[1];
        
        // Try to get custom item from plugin
        ItemStack customItem = MrUltimateShopAPIImpl.getCustomItem(pluginName, itemName);
        if (customItem != null) {
          // Clone the item from the plugin, preserving all its properties
          ItemStack clonedItem = customItem.clone();
          // The full quantity goes into one stack, even beyond the item's stack size.
          clonedItem.setAmount(quantity);
          
          // Apply name/lore overrides if specified
          if (itemSection.contains("Name") || itemSection.contains("Lore")) {
            ItemMeta meta = clonedItem.getItemMeta();
            if (meta != null) {
              // Apply custom name if specified
              if (itemSection.contains("Name")) {
                String name = MrLibColors.colorize(itemSection.getString("Name"));
                meta.setDisplayName(name);
              }
              
              // Apply custom lore if specified
              if (itemSection.contains("Lore")) {
                List<String> finalLore = new ArrayList<>();
                for (String line : itemSection.getStringList("Lore")) {
                  finalLore.add(MrLibColors.colorize(line));
                }
                meta.setLore(finalLore);
              }
              
              clonedItem.setItemMeta(meta);
            }
          }
          
          return clonedItem;
        }
      }
    }
    
    // Fallback to vanilla item
    Material material;
    try {
      material = Material.valueOf(materialString);
    } catch (IllegalArgumentException e) {
      material = Material.STONE;
    }
    
    ItemStack item = new ItemStack(material, quantity);
    ItemMeta meta = item.getItemMeta();
    
    if (meta != null) {
      // Set display name
      if (itemSection.contains("Name")) {
        meta.setDisplayName(MrLibColors.colorize(itemSection.getString("Name")));
      }

      // Set lore
      List<String> finalLore = new ArrayList<>();
      if (itemSection.contains("Lore")) {
        for (String line : itemSection.getStringList("Lore")) {
          finalLore.add(MrLibColors.colorize(line));
        }
      }
      // Vanilla items always get their lore replaced: the configured Lore, or an empty list when
      // none is set.
      meta.setLore(finalLore);
      
      // Set custom model data
      if (itemSection.contains("CustomModelData")) {
        meta.setCustomModelData(itemSection.getInt("CustomModelData"));
      }
      
      item.setItemMeta(meta);
    }
    
    return item;
  }

  /**
   * Get item display name from config
   */
  private String getItemDisplayName(ConfigurationSection itemSection) {
    // The configured Name is returned without colour translation; callers colorize it where
    // needed.
    if (itemSection.contains("Name")) {
      return itemSection.getString("Name");
    }

    String materialString = itemSection.getString("Material", "STONE");
    
    // Check if it's a custom plugin item
    if (materialString.contains(":")) {
      String[] parts = materialString.split(":", 2);
      if (parts.length == 2) {
        String pluginName = parts[0];
        String itemName = parts[1];
        
        ItemStack customItem = MrUltimateShopAPIImpl.getCustomItem(pluginName, itemName);
        if (customItem != null && customItem.hasItemMeta() && customItem.getItemMeta().hasDisplayName()) {
          return customItem.getItemMeta().getDisplayName();
        }
        
        // This is the fallback when the provider has no display name. For example,
        // "myplugin:ruby_gem" shows "ruby gem".
        return itemName.replace("_", " ");
      }
    }
    
    try {
      Material material = Material.valueOf(materialString.toUpperCase());
      // For example, DIAMOND_SWORD becomes "Diamond Sword".
      return formatMaterialName(material.name());
    } catch (IllegalArgumentException e) {
      return "Unknown Item";
    }
  }

  /**
   * Format material name for display
   */
  private String formatMaterialName(String materialName) {
    String[] words = materialName.toLowerCase().split("_");
    StringBuilder formatted = new StringBuilder();
    
    for (String word : words) {
      if (formatted.length() > 0) {
        formatted.append(" ");
      }
      formatted.append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
    }
    
    return formatted.toString();
  }


  /**
   * Buy/Sell session data class
   */
  private static class BuySellSession {
    public final ConfigurationSection itemSection;
    public final String shopName;
    public final String action; // "Buy", "Sell" or "BuySell"
    public int quantity;

    public BuySellSession(ConfigurationSection itemSection, String shopName, String action, int quantity) {
      this.itemSection = itemSection;
      this.shopName = shopName;
      this.action = action;
      this.quantity = quantity;
    }
  }
}
