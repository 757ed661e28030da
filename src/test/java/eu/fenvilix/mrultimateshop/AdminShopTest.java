/*
 * Drives the admin shops end to end. Each test starts a server in its own temporary folder and
 * joins Steve with a balance of 1000. It then sends console lines that click slots, view windows,
 * give items and read balances. Results are checked three ways: printed text through assertHas,
 * Steve's inventory through count, and the files the plug-in writes, such as statistics.yml,
 * log.log and tracker.yml. Tests that change config.yml or shop files either restart the server,
 * which replaces t, or run "mus reload" before acting again.
 */
package eu.fenvilix.mrultimateshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eu.fenvilix.mrultimateshop.api.MrUltimateShopAPI;
import eu.fenvilix.mrultimateshop.api.MrUltimateShopAPIImpl;

/** Admin shops, the sell commands and /mus, driven by console lines as a player would. */
class AdminShopTest {
    /** A shop file in the nested format, with a lower-case decoration material. */
    private static final String TRADE_SHOP = """
            MrUltimateShop:
              Shop:
                Name: "&lTrader"
                Size: 27
                Decorations:
                  Border: {Material: black_stained_glass_pane, Slots: "0,1"}
                Items:
                  Ruby: {slot: 10, Material: "ItemsAdder:ruby", Buy: {Price: 5.0}, Sell: {Price: 2.0}}
                  Gold: {slot: 11, Material: GOLD_INGOT, EconomyType: "MrUltimateEconomy:gems", Sell: {Price: 1.0}}
                  Stone: {slot: 12, Material: STONE, Buy: {Price: 2.0}, Sell: {Price: 0.5, Enable: true}}
            """;

    /**
     * JUnit gives each test a new empty folder, so every server writes its default config and shop
     * files afresh.
     */
    @TempDir
    File root;
    /**
     * Tests that restart the server reassign this field, and every helper reads whatever server it
     * currently holds.
     */
    TestServer t;

    @BeforeEach
    void start() throws Exception {
        t = TestServer.start(root);
        // Every balance checked below starts from this 1000.
        t.run("join Steve", "balance Steve 1000");
    }

    @AfterEach
    void stop() {
        // Shuts down whichever server t holds at the end, including one started by a restart
        // inside the test.
        t.close();
    }

    /**
     * Each part is checked as a plain substring of the output, and a failure message carries the
     * whole output so a mismatch shows what was printed.
     */
    private static void assertHas(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), "no \"" + part + "\" in:\n" + text);
    }

    /**
     * Adds up the stack amounts of one material over every slot of Steve's inventory, skipping
     * empty slots, so a stack of 64 plus one of 10 counts as 74.
     */
    private int count(Material type) {
        Player steve = t.server.getPlayerExact("Steve");
        int n = 0;
        for (var item : steve.getInventory().getContents()) if (item != null && item.getType() == type) n += item.getAmount();
        return n;
    }

    /**
     * Rejoining with the op flag makes Steve an operator, which the permission-gated shops below
     * need.
     */
    private void opSteve() {
        t.run("quit Steve", "join Steve op");
    }

    @Test
    void mainMenuButtonOpensAShopWithPrices() {
        // With no argument the command opens the main menu, where slot 11 is the Blocks button;
        // the first Blocks page shows stone with its $2.00 buy and $0.50 sell price in the lore.
        assertHas(t.run("as Steve shop", "view Steve"), "View: MrUltimateShop | Menu", "\"Blocks\"", "\"Food\"", "\"Close\"");
        assertHas(t.run("click Steve 11", "view Steve"), "View: MrUltimateShop | Blocks 1/2",
                "11: STONE x1 lore= | Buy: $2.00 | Sell: $0.50");
    }

    @Test
    void shopByNameNeedsItsPermission() {
        // Without op the food shop is refused, and Steve's view stays on his own Crafting window.
        assertHas(t.run("as Steve shop food", "view Steve"), "You don't have permission to access this shop!", "View: Crafting");
        opSteve();
        assertHas(t.run("as Steve shop food", "view Steve"), "View: MrUltimateShop | Food");
    }

    @Test
    void pageButtonsTurnPages() {
        opSteve();
        // Slot 26 pages forward to 2/2, where glass and cobblestone sit, and slot 18 pages back.
        assertHas(t.run("as Steve shop blocks", "click Steve 26", "view Steve"), "Blocks 2/2", "11: GLASS x1", "13: COBBLESTONE x1");
        assertHas(t.run("click Steve 18", "view Steve"), "Blocks 1/2", "11: STONE x1");
    }

    @Test
    void buyingWithQuantityButtonsMovesMoneyAndItemsAndIsRecorded() throws Exception {
        // Clicking stone on the Blocks page opens its buy menu, and after the quantity button in
        // slot 15 it reads 17 items: 1000 − 17 × $2.00 = 966.
        assertHas(t.run("as Steve shop", "click Steve 11", "click Steve 11", "click Steve 15", "view Steve"),
                "MrUltimateShop | Buy Stone", "\"Buy 17x Stone\"", "Balance after: 966.00");
        // Slot 24 leaves the buy menu for the Blocks page without charging anything.
        assertHas(t.run("click Steve 24", "view Steve"), "View: MrUltimateShop | Blocks 1/2");
        // Slot 20 confirms the same 17-item purchase, which moves $34.00 and 17 stone and is
        // written to both statistics.yml and log.log.
        assertHas(t.run("click Steve 11", "click Steve 15", "click Steve 20", "balance Steve"),
                "Successfully bought 17 Stone for $34.00!", "Steve balance: 966.00");
        assertEquals(17, count(Material.STONE));
        YamlConfiguration stats = YamlConfiguration.loadConfiguration(t.dataFile("statistics.yml"));
        // Player statistics are keyed by the player's UUID under players, not by name.
        String steve = "players." + t.server.getPlayerExact("Steve").getUniqueId();
        assertEquals(17, stats.getInt(steve + ".items.STONE.purchased"));
        assertEquals(34.0, stats.getDouble(steve + ".total-money-spent"));
        assertHas(Files.readString(t.dataFile("log.log").toPath()), "BUY: Steve bought 17x STONE for $34.00");

        // With $1 even a single stone at $2.00 is refused, so the balance and the stone count both
        // stay as they were.
        t.run("balance Steve 1");
        assertHas(t.run("as Steve shop", "click Steve 11", "click Steve 11", "click Steve 20", "balance Steve"),
                "You don't have enough money!", "Steve balance: 1.00");
        assertEquals(17, count(Material.STONE));
    }

    @Test
    void sellMenuTakesItemsAndPays() throws Exception {
        t.run("give Steve STONE 40");
        // Right-clicking the stone button opens its sell menu, where slot 14 raises the quantity
        // to 2, and the menu reports the 40 held; selling pays 2 × $0.50 = $1.00 and leaves 38
        // stone.
        assertHas(t.run("as Steve shop", "click Steve 11", "click Steve 11 right", "click Steve 14", "view Steve"),
                "MrUltimateShop | Sell Stone", "\"Sell 2x Stone\"", "In your inventory: 40");
        assertHas(t.run("click Steve 20", "balance Steve"), "Successfully sold 2 Stone for $1.00!", "Steve balance: 1001.00");
        assertEquals(38, count(Material.STONE));
        assertHas(Files.readString(t.dataFile("log.log").toPath()), "SELL: Steve sold 2x STONE for $1.00");
    }

    @Test
    void commandItemRunsItsCommandForTheQuantityBought() {
        opSteve();
        // Page two of Blocks holds an item whose purchase runs a command. Two of them cost $200,
        // which takes the balance from 1000 to 800, and the command's own output shows 2 diamonds
        // given.
        t.run("as Steve shop blocks", "click Steve 26", "click Steve 15", "click Steve 14");
        assertHas(t.run("click Steve 20", "balance Steve"), "Gave 2 [diamond] to Steve", "Steve balance: 800.00");
        assertEquals(2, count(Material.DIAMOND));
    }

    @Test
    void sellGuiSellsOnCloseAndReturnsWhatNoShopBuys() {
        t.run("give Steve DIRT 5", "give Steve GLASS 2", "as Steve shop sell gui");
        // The player's hotbar slots 0 and 1 are raw slots 81 and 82 below the 54-slot window.
        assertHas(t.run("click Steve 81 shift_left", "click Steve 82 shift_left", "view Steve"), "Sell All", "0: DIRT x5", "1: GLASS x2");
        // Closing the window sells the 5 dirt at $0.25 each, $1.25 in all, while the 2 glass,
        // which no shop buys, go back to Steve.
        assertHas(t.run("close Steve", "balance Steve"), "Successfully sold items for 1.25", "Steve balance: 1001.25");
        assertEquals(0, count(Material.DIRT));
        assertEquals(2, count(Material.GLASS));
    }

    @Test
    void openingTheSellGuiAgainSellsWhatTheOpenOneHolds() {
        t.run("give Steve DIRT 4", "as Steve shop sell gui", "click Steve 81 shift_left");
        // The second open sells the 4 dirt left in the first window, 4 × $0.25 = $1.00, before the
        // new window opens.
        assertHas(t.run("as Steve shop sell gui", "balance Steve"), "Steve balance: 1001.00");
        assertEquals(0, count(Material.DIRT));
    }

    @Test
    void sellHandSellsTheHeldStack() throws Exception {
        // An empty hand sells nothing; then 10 stone sell at $0.50 each for $5.00.
        assertHas(t.run("as Steve shop sell hand", "balance Steve"), "You don't have any item in your hand!", "Steve balance: 1000.00");
        assertHas(t.run("give Steve STONE 10", "as Steve shop sell hand", "balance Steve"), "Successfully sold 10x STONE for 5.00", "Steve balance: 1005.00");
        assertEquals(0, count(Material.STONE));
        // A price for a quantity of 4 pays a quarter of it per item
        File blocks = t.dataFile("Shops/blocks.yml");
        // The inserted line sits under DIRT at the file's item indentation and takes effect on
        // reload; 4 dirt at $0.25 per 4 pay $0.25 in all, so the balance rises from 1005 to
        // 1005.25.
        Files.writeString(blocks.toPath(), Files.readString(blocks.toPath()).replace("Material: DIRT", "Material: DIRT\n      quantity: 4"));
        assertHas(t.run("mus reload", "give Steve DIRT 4", "as Steve shop sell hand", "balance Steve"), "Successfully sold 4x DIRT for 0.25", "Steve balance: 1005.25");
    }

    @Test
    void sellAllSellsEverythingSellable() {
        // 10 stone at $0.50 plus 4 dirt at $0.25 make 14 items for $6.00, and the diamond is not
        // sold.
        assertHas(t.run("give Steve STONE 10", "give Steve DIRT 4", "give Steve DIAMOND 1", "as Steve shop sell all", "balance Steve"),
                "Successfully sold 14 items for 6.00", "Steve balance: 1006.00");
        assertEquals(0, count(Material.STONE) + count(Material.DIRT));
        assertEquals(1, count(Material.DIAMOND));
    }

    @Test
    void pricesFollowDemandAndTheTrackerIsSaved() throws Exception {
        // The demand setting is written while the server is stopped and read on the next start,
        // after which Steve has to join and be funded again.
        t.close();
        File config = t.dataFile("config.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(config);
        yml.set("MrUltimateShop.Features.Demand-Tracking.Price-Change-Per-Transaction", 0.01);
        yml.save(config);
        t = TestServer.start(root);
        // After this purchase, at 0.01 per transaction, the buy line shows +16.0%, that is $2.00 ×
        // 1.16 = $2.32, while the sell price stays at its base.
        t.run("join Steve", "balance Steve 1000", "as Steve shop", "click Steve 11", "click Steve 11", "click Steve 15", "click Steve 12", "click Steve 20");
        assertHas(t.run("as Steve shop", "click Steve 11", "view Steve"), "11: STONE x1 lore= | Buy: $2.00 $2.32 (+16.0%) | Sell: $0.50 $0.50 (0.0%)");
        // 6000 ticks pass, and by then the tracker has been saved to tracker.yml with stone in it.
        t.run("tick 6000");
        YamlConfiguration tracker = YamlConfiguration.loadConfiguration(t.dataFile("tracker.yml"));
        assertTrue(tracker.saveToString().contains("STONE"), tracker.saveToString());
        // With the demand feature switched off and a reload, the buy line drops back to the plain
        // base price, while the sell line keeps its tracked form.
        yml.set("MrUltimateShop.Features.Increase-Decrease-Buy-Prices-According-To-Demand.enabled", false);
        yml.save(config);
        assertHas(t.run("mus reload", "shop Steve blocks", "view Steve"), "11: STONE x1 lore= | Buy: $2.00 | Sell: $0.50 $0.50 (0.0%)");
    }

    @Test
    void demandDecayBringsPricesBackToBase() throws Exception {
        // Both sides decay by 0.1 of multiplier per interval of 2000.
        File config = t.dataFile("config.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(config);
        yml.set("MrUltimateShop.Features.Demand-Tracking.Decay-Rate", 0.1);
        yml.set("MrUltimateShop.Features.Demand-Tracking.Buy-Decay-Interval", 2000);
        yml.set("MrUltimateShop.Features.Demand-Tracking.Sell-Decay-Interval", 2000);
        yml.save(config);
        File tracker = t.dataFile("tracker.yml");
        // LastUpdate 0 lies so far back that both multipliers have decayed all the way, so buy and
        // sell show a 0.0% change.
        Files.writeString(tracker.toPath(), "Items: {STONE: {BuyPriceMultiplier: 1.5, SellPriceMultiplier: 0.8, LastUpdate: 0}}");
        assertHas(t.run("mus reload", "shop Steve blocks", "view Steve"), "11: STONE x1 lore= | Buy: $2.00 $2.00 (0.0%) | Sell: $0.50 $0.50 (0.0%)");
        // Half an interval, a price read, then the rest: one interval of decay
        Files.writeString(tracker.toPath(), "Items: {STONE: {BuyPriceMultiplier: 1.5, LastUpdate: " + (System.currentTimeMillis() - 1000) + "}}");
        t.run("mus reload", "shop Steve blocks");
        // After this sleep about 2500 ms have passed since LastUpdate, which is one whole interval
        // of 2000. The multiplier goes 1.5 − 0.1 = 1.4, and $2.00 × 1.4 = $2.80 is shown as
        // +40.0%.
        Thread.sleep(1500);
        assertHas(t.run("shop Steve blocks", "view Steve"), "Buy: $2.00 $2.80 (+40.0%)");
    }

    @Test
    void musListReloadAndHelp() throws Exception {
        assertHas(t.run("mus list"), "Available shops:", "- blocks", "- food");
        File food = t.dataFile("Shops/food.yml");
        // Bread's price goes from 3.0 to 9.0 in food.yml, and the change only shows after mus
        // reload.
        Files.writeString(food.toPath(), Files.readString(food.toPath()).replace("Price: 3.0", "Price: 9.0"));
        assertHas(t.run("mus reload"), "Configuration has been successfully loaded!");
        // Opened from the console, food opens for Steve even without op, unlike the player's own
        // command in shopByNameNeedsItsPermission.
        assertHas(t.run("shop Steve food", "view Steve"), "Opened shop 'food' for Steve", "11: BREAD x1 lore= | Buy: $9.00");
        assertHas(t.run("as Steve mus shop", "view Steve"), "View: MrUltimateShop | Menu");
        // Help without arguments lists its sections, and with a section name it lists that
        // section's commands.
        assertHas(t.run("as Steve mus help"), "MrUltimateShop", "ChestShop");
        assertHas(t.run("as Steve mus help MrUltimateShop"), "/mus reload - Reload plugin configuration");
        // Steve is not op here, so he may not reload.
        assertHas(t.run("as Steve mus reload"), "You don't have permission");
    }

    @Test
    void consoleOpensMenusForAPlayer() {
        assertHas(t.run("shop Steve", "view Steve"), "Opened main shop menu for Steve", "View: MrUltimateShop | Menu");
        assertHas(t.run("shop Nobody food"), "Player 'Nobody' not found!");
        assertHas(t.run("shop Steve nothing"), "Shop 'nothing' not found!");
    }

    @Test
    void shopTabCompletion() {
        Player steve = t.server.getPlayerExact("Steve");
        // A player's completion offers sell first, then the shop names, filtered by what is typed;
        // after "sell" it offers the three sell modes.
        assertEquals(List.of("sell", "blocks", "food"), t.server.tabComplete(steve, "shop "));
        assertEquals(List.of("food"), t.server.tabComplete(steve, "shop f"));
        assertEquals(List.of("gui", "hand", "all"), t.server.tabComplete(steve, "shop sell "));
        assertFalse(t.server.tabComplete(t.server.getConsoleSender(), "shop S").isEmpty());
    }

    /**
     * Files are read on start, so this stops the server before writing. It writes the trade shop,
     * lower-cases the menu's border material and defines ruby in an ItemsAdder items file under
     * plugins. It then starts again with Steve rejoined at 1000.
     */
    private void restartWithTradeShop() throws Exception {
        t.close();
        Files.writeString(t.dataFile("Shops/trade.yml").toPath(), TRADE_SHOP);
        Path menu = t.dataFile("menu.yml").toPath();
        Files.writeString(menu, Files.readString(menu).replace("BLACK_STAINED_GLASS_PANE", "black_stained_glass_pane"));
        File items = new File(root, "plugins/ItemsAdder/items.yml");
        items.getParentFile().mkdirs();
        Files.writeString(items.toPath(), "ruby: {Material: RED_DYE, Name: \"&cRuby\", Lore: [\"&7A gem\"]}\n");
        t = TestServer.start(root);
        t.run("join Steve", "balance Steve 1000");
    }

    @Test
    void clicksBelowTheMenuOrInAnotherWindowRunNoMenuAction() {
        // Player slot 11, beneath the menu's Blocks button, is raw slot 29 below the 27-slot menu.
        assertHas(t.run("give Steve STONE 768", "as Steve shop", "click Steve 29", "view Steve"), "View: MrUltimateShop | Menu");
        // A window the plug-in did not open, titled like a shop and with an apple at 11; clicking
        // there must leave that window open.
        Inventory other = Bukkit.createInventory(null, 27, "Food");
        other.setItem(11, new ItemStack(Material.APPLE));
        t.server.getPlayerExact("Steve").openInventory(other);
        assertHas(t.run("click Steve 11", "view Steve"), "View: Food");
    }

    @Test
    void nestedShopFilesAndMistypedDecorationMaterialsWork() throws Exception {
        restartWithTradeShop();
        // The main menu still opens with a pane in slot 0 after the lower-case edit, and slot 12
        // of the nested trade shop opens stone's buy menu.
        assertHas(t.run("as Steve shop", "view Steve"), "View: MrUltimateShop | Menu", "0: GRAY_STAINED_GLASS_PANE");
        assertHas(t.run("shop Steve trade", "click Steve 12", "view Steve"), "View: MrUltimateShop | Buy Stone");
        // ItemsAdder:ruby resolves through getCustomItem to an item the API reports as buyable.
        assertTrue(MrUltimateShopAPI.getInstance().canBuyItem(MrUltimateShopAPIImpl.getCustomItem("ItemsAdder", "ruby")));
    }

    @Test
    void boughtCustomItemsSellBackAndFailedSalesKeepTheItems() throws Exception {
        restartWithTradeShop();
        t.run("shop Steve trade", "click Steve 10", "click Steve 20");
        // Buying one ruby costs $5 and selling it back pays $2: 1000 − 5 + 2 = 997.
        assertHas(t.run("shop Steve trade", "click Steve 10 right", "click Steve 20", "balance Steve"), "Successfully sold 1 Ruby", "Steve balance: 997.00");
        // Gold is priced in MrUltimateEconomy gems, so with that plug-in disabled the sale fails
        // and all 5 ingots stay.
        t.server.getPluginManager().disablePlugin(t.server.getPluginManager().getPlugin("MrUltimateEconomy"));
        assertHas(t.run("give Steve GOLD_INGOT 5", "shop Steve trade", "click Steve 11 right", "click Steve 20"), "Transaction failed!");
        assertEquals(5, count(Material.GOLD_INGOT));
        // The combined menu of an item with Sell.Enable sells, up to what the player holds.
        MrUltimateShop plugin = (MrUltimateShop) t.server.getPluginManager().getPlugin("MrUltimateShop");
        t.run("close Steve", "give Steve STONE 3");
        // The combined menu is opened directly through the managers; selling 3 stone at $0.50 pays
        // $1.50, taking the balance from 997 to 998.50.
        plugin.getBuySellMenuManager().openBuySellMenu(t.server.getPlayerExact("Steve"),
                plugin.getMenuManager().getShopConfigs().get("trade").getConfigurationSection("MrUltimateShop.Shop.Items.Stone"), "trade");
        assertHas(t.run("click Steve 15", "click Steve 20", "balance Steve"), "Successfully sold 3 Stone for $1.50!", "Steve balance: 998.50");
        assertEquals(0, count(Material.STONE));
    }
}
