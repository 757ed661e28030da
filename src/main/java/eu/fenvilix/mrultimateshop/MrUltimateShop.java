package eu.fenvilix.mrultimateshop;

import eu.fenvilix.mrlibcore.MrLibRegisterPlugin;
import eu.fenvilix.mrlibcore.holograms.MrLibHologramManager;
import eu.fenvilix.mrlibcore.messages.MrLibMessage;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;
import eu.fenvilix.mrlibcore.utils.MrLibHelper;
import eu.fenvilix.mrultimateshop.api.MrUltimateShopAPIImpl;
import eu.fenvilix.mrultimateshop.chestshop.ChestShopManager;
import eu.fenvilix.mrultimateshop.commands.MusCommand;
import eu.fenvilix.mrultimateshop.commands.ShopCommand;
import eu.fenvilix.mrultimateshop.database.ShopDatabaseManager;
import eu.fenvilix.mrultimateshop.economy.EconomyManager;
import eu.fenvilix.mrultimateshop.libs.faststats.bukkit.BukkitMetrics;
import eu.fenvilix.mrultimateshop.libs.faststats.core.ErrorTracker;
import eu.fenvilix.mrultimateshop.libs.faststats.core.data.Metric;
import eu.fenvilix.mrultimateshop.managers.BuySellMenuManager;
import eu.fenvilix.mrultimateshop.managers.ConfigManager;
import eu.fenvilix.mrultimateshop.managers.DemandTrackerManager;
import eu.fenvilix.mrultimateshop.managers.FeatureManager;
import eu.fenvilix.mrultimateshop.managers.LogManager;
import eu.fenvilix.mrultimateshop.managers.MenuManager;
import eu.fenvilix.mrultimateshop.managers.MessageManager;
import eu.fenvilix.mrultimateshop.managers.SellGuiManager;
import eu.fenvilix.mrultimateshop.managers.StatisticsManager;
import eu.fenvilix.mrultimateshop.managers.WorldManager;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. It builds and owns all managers in onEnable and hands them out to the rest of
 * the plugin through the getters and the static instance.
 */
public class MrUltimateShop extends JavaPlugin {

    /** Error tracker for FastStats metrics */
    public static final ErrorTracker ERROR_TRACKER = ErrorTracker.contextAware();

    /**
     * Null until FastStats is created in onEnable, and stays null if that fails; onDisable checks
     * this before shutting metrics down.
     */
    private BukkitMetrics metrics = null;

    private static MrUltimateShop instance;
    private ConfigManager configManager;
    private MessageManager messageManager;
    private MrLibMessage messageSystem;
    private MenuManager menuManager;
    private SellGuiManager sellGuiManager;
    private StatisticsManager statisticsManager;
    private DemandTrackerManager demandTrackerManager;
    private ShopDatabaseManager databaseManager;
    private EconomyManager economyManager;
    private LogManager logManager;
    private WorldManager worldManager;
    private FeatureManager featureManager;
    private ChestShopManager chestShopManager;

    @Override
    public void onEnable() {
        // Set before the MrLibCore check, so getInstance() returns this plugin even when the check
        // below disables it and no managers get built.
        instance = this;

        // Check if MrLibCore is installed
        if (getServer().getPluginManager().getPlugin("MrLibCore") == null) {
            getLogger().severe("========================================");
            getLogger().severe("MrUltimateShop requires MrLibCore to run!");
            getLogger().severe("Please download MrLibCore from:");
            getLogger().severe("https://modrinth.com/plugin/mrlibcore");
            getLogger().severe("========================================");
            // Returning here leaves every manager null; onDisable still runs, which is why each
            // shutdown step there checks for null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Register plugin with MrLibCore
        MrLibRegisterPlugin.register(this, "mrultimateshop", true);

        // Initialize managers
        configManager = new ConfigManager(this);
        // These constructors only build objects; config and messages are read later by
        // loadConfiguration, so configManager and messageManager must exist before that call.
        messageManager = new MessageManager(this);
        messageSystem = new MrLibMessage(this);
        databaseManager = new ShopDatabaseManager(this);
        statisticsManager = new StatisticsManager(this);
        demandTrackerManager = new DemandTrackerManager(this);
        economyManager = new EconomyManager(this);
        logManager = new LogManager(this);
        worldManager = new WorldManager(this);
        featureManager = new FeatureManager(this);

        // Load configuration
        loadConfiguration();

        // Initialize ChestShop manager AFTER config is loaded
        chestShopManager = new ChestShopManager(this);
        chestShopManager.loadShopsFromDisk(); // Load persisted shops

        // Built after config and messages are loaded. getBuySellMenuManager() and
        // reloadConfiguration() go through menuManager, so they throw NullPointerException until
        // this line has run.
        menuManager = new MenuManager(this);
        sellGuiManager = new SellGuiManager(this);

        // Register commands
        registerCommands();

        // Start auto-save and price decay for demand tracker
        if (demandTrackerManager != null) {
            demandTrackerManager.scheduleAutoSave();
            demandTrackerManager.schedulePriceDecay();
        }

        // Initialize public API
        MrUltimateShopAPIImpl.initialize(this);

        // Register custom item integrations
        registerCustomItemIntegrations();

        // Initialize hologram provider (MrLibCore-TextDisplay)
        String hologramProvider = "MrLibCore-TextDisplay";
        // If setProvider returns false, only a warning is logged and enabling continues with
        // whatever provider the manager already uses.
        MrLibHologramManager hologramManager = MrLibHologramManager.getInstance();
        if (!hologramManager.setProvider(hologramProvider)) {
            MrLibConsoleSayer.MrSay_Warning("Failed to set TextDisplay provider, using default");
        } else {
            MrLibConsoleSayer.MrSay_Success("Hologram Provider: " + hologramProvider);
        }

        // Register help commands with MrLibCore
        registerHelpCommands();

        MrLibConsoleSayer.MrSay_Success("MrUltimateShop enabled!");

        // Initialize FastStats metrics
        try {
            // Metrics start after the enabled message and sit in a Throwable catch, so any failure
            // here is tracked and logged but never stops the plugin from running. metrics stays
            // null if create throws.
            this.metrics = BukkitMetrics.factory()
                    .token("YOUR_FASTSTATS_TOKEN")
                    .errorTracker(ERROR_TRACKER)
                    // Add custom metrics
                    .addMetric(Metric.stringArray("active_features", () -> {
                        // The metrics library calls this supplier when it collects data, not here.
                        // It reports each feature whose manager field is non-null at that moment.
                        java.util.List<String> features = new java.util.ArrayList<>();
                        if (chestShopManager != null) features.add("chest_shop");
                        if (demandTrackerManager != null) features.add("demand_tracker");
                        return features.toArray(new String[0]);
                    }))
                    .create(this);
            metrics.ready();
            MrLibConsoleSayer.MrSay_Success("MrUltimateShop FastStats enabled!");
        } catch (Throwable e) {
            ERROR_TRACKER.trackError(e);
            getLogger().warning("Failed to initialize FastStats: " + e.getMessage());
        }
    }

    /**
     * Register commands with MrLibCore's help system
     * Commands are registered by plugin name, with descriptions and examples
     */
    private void registerHelpCommands() {
        // Register main commands
        java.util.List<MrLibHelper.CommandInfo> commands = new java.util.ArrayList<>();

        // Main shop command
        commands.add(new MrLibHelper.CommandInfo(
            "/shop",
            "Open the main shop menu",
            "/shop"
        ));

        // Reload command
        commands.add(new MrLibHelper.CommandInfo(
            "/mus reload",
            "Reload plugin configuration",
            "/mus reload"
        ));

        // Help command
        commands.add(new MrLibHelper.CommandInfo(
            "/mus help [plugin] [page]",
            "Show help for registered plugins",
            "/mus help MrUltimateShop 1"
        ));

        // ChestShop commands
        commands.add(new MrLibHelper.CommandInfo(
            "/cshop create",
            "Create a new chest shop",
            "/cshop create"
        ));

        // Register all MrUltimateShop commands
        MrLibHelper.registerPluginCommands(this, "MrUltimateShop", commands);

        // Register ChestShop as a separate plugin with its own commands
        java.util.List<MrLibHelper.CommandInfo> chestShopCommands = new java.util.ArrayList<>();

        // "/cshop create" is also in the main list above, so it shows under both the
        // MrUltimateShop and ChestShop help entries.
        chestShopCommands.add(new MrLibHelper.CommandInfo(
            "/cshop create",
            "Create a new chest shop (hold item, look at chest/barrel)",
            "/cshop create"
        ));
        chestShopCommands.add(new MrLibHelper.CommandInfo(
            "/cshop give shop [player]",
            "Give a chest shop item to yourself or another player",
            "/cshop give shop Player123"
        ));
        chestShopCommands.add(new MrLibHelper.CommandInfo(
            "/cshop team invite <player> <Editor|Supplementer>",
            "Invite a player to your shop team (look at your shop first)",
            "/cshop team invite Player123 Editor"
        ));
        chestShopCommands.add(new MrLibHelper.CommandInfo(
            "/cshop team remove <player>",
            "Remove a player from your shop team (look at your shop first)",
            "/cshop team remove Player123"
        ));
        chestShopCommands.add(new MrLibHelper.CommandInfo(
            "/cshop team list",
            "List all team members of a shop (look at the shop first)",
            "/cshop team list"
        ));
        chestShopCommands.add(new MrLibHelper.CommandInfo(
            "/cshop help [plugin] [page]",
            "Show help for registered plugins",
            "/cshop help ChestShop 1"
        ));

        // Register ChestShop as a plugin
        MrLibHelper.registerPluginCommands(this, "ChestShop", chestShopCommands);
    }

    @Override
    public void onDisable() {
        // Close all open inventories belonging to MrUltimateShop
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Inventories are matched by title substring, so any open inventory whose title
            // contains either string is closed, whichever plugin opened it.
            if (player.getOpenInventory() != null) {
                String title = player.getOpenInventory().getTitle();
                if (title != null && (title.contains("MrUltimateShop") || title.contains("CHEST-SHOP"))) {
                    player.closeInventory();
                }
            }
        }
        
        // Save data and shutdown managers
        if (databaseManager != null) {
            // Each manager is checked for null because onEnable may have returned at the MrLibCore
            // check before creating them.
            databaseManager.close();
        }
        if (chestShopManager != null) {
            chestShopManager.saveShops();
            chestShopManager.shutdown();
        }
        if (statisticsManager != null) {
            statisticsManager.saveStatistics();
        }
        if (demandTrackerManager != null) {
            demandTrackerManager.shutdown();
        }

        // Clear custom item registry
        eu.fenvilix.mrultimateshop.api.CustomItemRegistry.clearAll();

        // Shutdown FastStats metrics
        if (metrics != null) {
            try {
                // Any error from metrics shutdown is swallowed so the final disable message is
                // still printed.
                metrics.shutdown();
            } catch (Throwable ignored) {
            }
        }

        MrLibConsoleSayer.MrSay_Info("MrUltimateShop disabled!");
    }

    private void loadConfiguration() {
        // Create default configuration files
        createDefaultFiles();
        
        // Load main config
        configManager.loadConfig();
        
        // Load messages
        messageManager.loadMessages();
    }

    private void createDefaultFiles() {
        // Create data folder structure
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        
        // Create default Shops if first run
        createDefaultShopsIfFirstRun();
    }
    
    /**
     * Create the Shops folder and mark default shops as created on first plugin run
     */
    private void createDefaultShopsIfFirstRun() {
        // data.yml holds only the two first-run flags; a missing key reads as false.
        File dataFile = new File(getDataFolder(), "data.yml");
        org.bukkit.configuration.file.FileConfiguration dataConfig;
        
        // Load or create data.yml
        if (!dataFile.exists()) {
            dataConfig = new org.bukkit.configuration.file.YamlConfiguration();
            dataConfig.set("first-run-completed", false);
            dataConfig.set("default-shops-created", false);
            try {
                dataConfig.save(dataFile);
            } catch (java.io.IOException e) {
                getLogger().warning("Could not create data.yml: " + e.getMessage());
                // If the fresh file cannot be written, the method stops with no flags saved, so
                // the next start runs this again.
                return;
            }
        } else {
            dataConfig = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(dataFile);
        }
        
        // Check if default shops were already created
        if (dataConfig.getBoolean("default-shops-created", false)) {
            // Once the flag is true this method does nothing on later starts, even if the Shops
            // folder has since been deleted.
            return; // Already created, skip
        }
        
        // Create Shops folder
        File shopsFolder = new File(getDataFolder(), "Shops");
        // Create the Shops folder only when it is not already there; this step runs only until the
        // flag is saved as true.
        if (!shopsFolder.exists()) {
            shopsFolder.mkdirs();
        }
        
        // Mark default shops as created
        dataConfig.set("default-shops-created", true);
        dataConfig.set("first-run-completed", true);
        try {
            dataConfig.save(dataFile);
        } catch (java.io.IOException e) {
            // Only logged; the flag is not persisted, so the next start repeats this step, which
            // does no harm because the folder already exists.
            getLogger().warning("Could not save data.yml: " + e.getMessage());
        }
    }

    private void registerCommands() {
        MusCommand musCommand = new MusCommand(this);
        ShopCommand shopCommand = new ShopCommand(this);
        
        // The mus and shop commands must be declared in plugin.yml; getCommand returns null for an
        // undeclared name and the chained call would then throw.
        getCommand("mus").setExecutor(musCommand);
        getCommand("mus").setTabCompleter(musCommand);
        
        getCommand("shop").setExecutor(shopCommand);
        getCommand("shop").setTabCompleter(shopCommand);
        
        // registerCommands runs only after the chest shop manager is built in onEnable, so this
        // branch wires up cshop whenever that constructor returned.
        if (chestShopManager != null) {
            eu.fenvilix.mrultimateshop.chestshop.ChestShopCommand cshopCommand =
                new eu.fenvilix.mrultimateshop.chestshop.ChestShopCommand(this, chestShopManager);
            getCommand("cshop").setExecutor(cshopCommand);
            getCommand("cshop").setTabCompleter(cshopCommand);
        }
    }

    /**
     * Register custom item integrations (ItemsAdder, HeadDatabase, Oraxen)
     * Called during plugin enable and configuration reload
     */
    private void registerCustomItemIntegrations() {
        // Called on enable and again on every reload. Each provider is registered anew, and a
        // false return is logged as a warning rather than treated as an error.
        registerItemsAdderIntegration();
        registerHeadDatabaseIntegration();
        registerOraxenIntegration();
    }

    /**
     * Register ItemsAdder integration if the plugin is available
     */
    private void registerItemsAdderIntegration() {
        // Exceptions are caught for each integration separately, so one that fails does not stop
        // the others from registering.
        try {
            // Check if ItemsAdder plugin is available
            if (Bukkit.getPluginManager().getPlugin("ItemsAdder") != null) {
                // Create ItemsAdder integration instance
                eu.fenvilix.mrultimateshop.integration.ItemsAdderIntegration itemsAdderIntegration =
                    new eu.fenvilix.mrultimateshop.integration.ItemsAdderIntegration(this);

                // Register with CustomItemRegistry
                boolean registered = eu.fenvilix.mrultimateshop.api.CustomItemRegistry.registerItemProvider(itemsAdderIntegration);

                if (registered) {
                    MrLibConsoleSayer.MrSay_Success("ItemsAdder integration registered!");
                } else {
                    getLogger().warning("Failed to register ItemsAdder integration - provider may already be registered");
                }
            }
        } catch (Exception e) {
            getLogger().warning("Error registering ItemsAdder integration: " + e.getMessage());
        }
    }

    /**
     * Register HeadDatabase integration if the plugin is available
     */
    private void registerHeadDatabaseIntegration() {
        try {
            // Check if HeadDatabase plugin is available
            if (Bukkit.getPluginManager().getPlugin("HeadDatabase") != null) {
                // Create HeadDatabase integration instance
                eu.fenvilix.mrultimateshop.integration.HeadDatabaseIntegration headDatabaseIntegration =
                    new eu.fenvilix.mrultimateshop.integration.HeadDatabaseIntegration(this);

                // Register with CustomItemRegistry
                boolean registered = eu.fenvilix.mrultimateshop.api.CustomItemRegistry.registerItemProvider(headDatabaseIntegration);

                if (registered) {
                    MrLibConsoleSayer.MrSay_Success("HeadDatabase integration registered!");
                } else {
                    getLogger().warning("Failed to register HeadDatabase integration - provider may already be registered");
                }
            }
        } catch (Exception e) {
            getLogger().warning("Error registering HeadDatabase integration: " + e.getMessage());
        }
    }

    /**
     * Register Oraxen integration if the plugin is available
     */
    private void registerOraxenIntegration() {
        try {
            // Check if Oraxen plugin is available
            if (Bukkit.getPluginManager().getPlugin("Oraxen") != null) {
                // Create Oraxen integration instance
                eu.fenvilix.mrultimateshop.integration.OraxenIntegration oraxenIntegration =
                    new eu.fenvilix.mrultimateshop.integration.OraxenIntegration(this);

                // Register with CustomItemRegistry
                boolean registered = eu.fenvilix.mrultimateshop.api.CustomItemRegistry.registerItemProvider(oraxenIntegration);

                if (registered) {
                    MrLibConsoleSayer.MrSay_Success("Oraxen integration registered!");
                } else {
                    getLogger().warning("Failed to register Oraxen integration - provider may already be registered");
                }
            }
        } catch (Exception e) {
            getLogger().warning("Error registering Oraxen integration: " + e.getMessage());
        }
    }

    /**
     * Config and messages are reloaded before menus and GUIs so those read the new values.
     * Integrations are re-registered last.
     */
    public void reloadConfiguration() {
        configManager.reloadConfig();
        messageManager.reloadMessages();
        menuManager.reloadMenus();
        sellGuiManager.reloadConfiguration();
        sellGuiManager.reloadSellAllGui();
        getBuySellMenuManager().reloadConfigurations();
        if (chestShopManager != null) {
            chestShopManager.refreshAllHolograms();
        }
        if (demandTrackerManager != null) {
            demandTrackerManager.reloadTrackerData();
        }
        // Re-register custom item integrations
        registerCustomItemIntegrations();
    }

    // Getters for managers
    public static MrUltimateShop getInstance() {
        // Null until onEnable has run.
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    public MrLibMessage getMessageSystem() {
        return messageSystem;
    }
    
    /**
     * Smart message sender - detects if recipient is Player or CommandSender
     * Handles prefix based on NOPREFIX flag
     */
    public void sendMessage(org.bukkit.command.CommandSender sender, String message) {
        // Null/empty check
        if (message == null || message.isEmpty()) {
            // Null or empty messages are dropped silently for both senders.
            return;
        }

        if (sender instanceof Player) {
            // Player: add prefix and send via the message system
            sendMessage((Player) sender, message);
        } else {
            // Console/CommandBlock: plain chat text without the (!message!) marker

            // Check for NOPREFIX flag (just remove the flag)
            boolean noPrefix = message.contains("(!NOPREFIX!)");
            // Console example: "(!NOPREFIX!)Saved" is sent as "Saved"; "Saved" becomes the prefix
            // followed directly by "Saved", with no space, unlike the player path.
            if (noPrefix) {
                message = message.replace("(!NOPREFIX!)", "");
            }

            // Remove (!message!) block marker if present
            if (message.contains("(!message!)")) {
                // Only the player message system reads this marker, so console output drops every
                // occurrence.
                message = message.replace("(!message!)", "");
            }

            // Add prefix unless NOPREFIX flag was present
            if (!noPrefix) {
                String prefix = getPrefix();
                if (prefix != null && !prefix.isEmpty()) {
                    message = prefix + message;
                }
            }

            // Format colors and send
            sender.sendMessage(eu.fenvilix.mrlibcore.utils.MrLibColors.colorize(message));
        }
    }
    
    /**
     * Send message with prefix via the message system
     * Automatically adds prefix unless NOPREFIX flag is present
     * Supports (!message!) marker for command output (inserts after prefix)
     * @param player The player to send message to
     * @param message The message to send
     */
    public void sendMessage(Player player, String message) {
        // Null/empty check
        if (message == null || message.isEmpty()) {
            return;
        }

        // Check for NOPREFIX flag
        if (message.contains("(!NOPREFIX!)")) {
            message = message.replace("(!NOPREFIX!)", "");
            // With NOPREFIX no "(!message!)" marker is added; the text goes to the message system
            // as it stands.
            messageSystem.send(player, message);
        } else {
            // Get global prefix
            String prefix = getPrefix();

            // Check if message contains (!message!) marker for command output
            if (message.contains("(!message!)")) {
                // Insert prefix AFTER (!message!) marker
                message = message.replace("(!message!)", "(!message!)" + prefix + " ");
            } else {
                // Add prefix normally at start
                message = "(!message!)" + prefix + " " + message;
            }

            // Example: "Done" becomes "(!message!)" + prefix + " Done"; "Header(!message!)Done"
            // becomes "Header(!message!)" + prefix + " Done". Each marker in the text gets its own
            // prefix.
            messageSystem.send(player, message);
        }
    }
    
    /**
     * Get global prefix from messages, falling back to the default prefix
     * @return Formatted prefix with colors
     */
    public String getPrefix() {
        // A missing or empty Prefix message falls back to the built-in coloured prefix; either way
        // the result is colourised.
        String prefix = messageManager.getMessage("MrUltimateShop.Prefix");
        if (prefix == null || prefix.isEmpty()) {
            return eu.fenvilix.mrlibcore.utils.MrLibColors.colorize("{#FF58DF>}&lMrUltimateShop{#FF58C4<} &8|");
        }
        return eu.fenvilix.mrlibcore.utils.MrLibColors.colorize(prefix);
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }
    
    public SellGuiManager getSellGuiManager() {
        return sellGuiManager;
    }
    
    public BuySellMenuManager getBuySellMenuManager() {
        // Delegates to menuManager, so it throws before MenuManager is built or after an enable
        // that stopped early.
        return menuManager.getBuySellMenuManager();
    }
    
    public LogManager getLogManager() {
        return logManager;
    }
    
    public WorldManager getWorldManager() {
        return worldManager;
    }
    
    public FeatureManager getFeatureManager() {
        return featureManager;
    }
    
    public ChestShopManager getChestShopManager() {
        return chestShopManager;
    }
    
    public StatisticsManager getStatisticsManager() {
        return statisticsManager;
    }
    
    /**
     * Get demand tracker manager for dynamic pricing
     * @return DemandTrackerManager instance or null
     */
    public DemandTrackerManager getDemandTrackerManager() {
        return demandTrackerManager;
    }
}
