/*
 * Tests chest shops through console lines. Each test starts a server in its own temporary folder
 * inside try-with-resources, so the block's end shuts it down and the shop data is saved. The
 * SHOP, PRICES and STOCK sets build the common shop in that order: create it at 10 64 10, set its
 * prices and fill its storage. Checks read printed text, entity and block listings, and the
 * chestshops.yml and chestlog.log files. aRestartKeepsShopPricesTeamAndStock starts twice in one
 * folder to test what survives.
 */
package eu.fenvilix.mrultimateshop.chestshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrultimateshop.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chest shops driven by console lines: create, trade, team, break, hoppers, holograms, restart. */
class ChestShopTest {
    @TempDir
    File root;

    /** Alice (op, 200 money) creates a shop at 10 64 10 trading the 10 diamonds in her hand. */
    static final String[] SHOP = {"setblock 10 64 10 CHEST", "join Alice op", "balance Alice 200",
            "give Alice DIAMOND 10", "look Alice 10 64 10", "as Alice cshop create"};
    /** Buy price 12.5 and sell price 4 through the owner menu and chat. */
    static final String[] PRICES = {"use Alice 10 64 10", "click Alice 22", "chat Alice 12.5",
            "use Alice 10 64 10", "click Alice 24", "chat Alice 4"};
    /** Alice shift-clicks what is in her hand into the shop's storage. */
    static final String[] STOCK = {"use Alice 10 64 10", "click Alice 40", "click Alice 81 shift_left", "close Alice"};

    /**
     * Every part must appear as a substring, and lacks below checks the reverse; either failure
     * message shows the whole output.
     */
    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "missing \"" + p + "\" in:\n" + out);
    }

    static void lacks(String out, String... parts) {
        for (String p : parts) assertFalse(out.contains(p), "unexpected \"" + p + "\" in:\n" + out);
    }

    @Test
    void createChargesThePriceAndRefusesWithoutItemAllowedBlockOrRoom() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            // Two chests one block apart and a stone block, with Alice holding $150.
            t.run("setblock 10 64 10 CHEST", "setblock 11 64 10 CHEST", "setblock 20 64 10 STONE",
                    "join Alice op", "balance Alice 150", "look Alice 10 64 10");
            has(t.run("as Alice cshop create"), "Hold an item in your main hand!");
            t.run("give Alice DIAMOND 32");
            has(t.run("look Alice 20 64 10", "as Alice cshop create"), "Look at an allowed block");
            // Creating costs $100 here: 150 − 100 = 50.
            has(t.run("look Alice 10 64 10", "as Alice cshop create", "balance Alice"),
                    "Shop created!", "Alice balance: 50.00");
            has(t.run("as Alice cshop create"), "A shop already exists");
            has(t.run("look Alice 11 64 10", "as Alice cshop create"), "at least 2 blocks apart");
            // With $50 left, the third shop at 30 is refused, so the fee exceeds $50, and the
            // balance does not change.
            has(t.run("setblock 30 64 10 CHEST", "look Alice 30 64 10", "as Alice cshop create", "balance Alice"),
                    "You don't have enough money!", "Alice balance: 50.00");
            // The shop's visuals are an armor stand and a one-diamond preview item.
            has(t.run("entities"), "ARMOR_STAND", "item=DIAMOND x1");
            // Bob's create permission is turned off explicitly.
            has(t.run("join Bob", "perm Bob mrultimateshop.cshop.create false", "give Bob DIAMOND 1",
                    "look Bob 30 64 10", "as Bob cshop create"), "[Bob] MrUltimateShop | You don't have permission");
        }
    }

    @Test
    void giveShopHandsTheShopItemToSelfOrAnotherPlayer() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.run("join Alice op", "join Bob");
            String out = t.run("as Alice cshop give shop", "as Alice cshop give shop Bob",
                    "as Alice cshop give shop Nobody", "as Bob cshop give shop");
            // One give command covers all four cases: self, another player, a missing player and a
            // player without permission.
            has(out, "[Alice] MrUltimateShop | You received a shop item!", "Gave shop item to Bob!",
                    "[Bob] MrUltimateShop | You received a shop item from Alice!", "Player not found!",
                    "[Bob] MrUltimateShop | You don't have permission");
            has(t.run("inv Alice", "inv Bob"), "Alice's inventory (hand: slot 0):\n  0: CHEST x1 \"Shop Item\"",
                    "Bob's inventory (hand: slot 0):\n  0: CHEST x1 \"Shop Item\"");
        }
    }

    @Test
    void placingTheShopItemMakesAShopUnlessTooClose() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.run("join Alice op", "as Alice cshop give shop");
            has(t.run("place Alice 10 64 10"), "Shop created!");
            has(t.run("use Alice 10 64 10", "view Alice"), "View: CHEST-SHOP | Settings Menu");
            // At 11 the shop would be too close to the one at 10, so nothing is placed and the
            // shop item stays in slot 0.
            has(t.run("close Alice", "as Alice cshop give shop", "place Alice 11 64 10", "block 11 64 10", "inv Alice"),
                    "at least 2 blocks apart", "AIR at world 11 64 10", "0: CHEST x1 \"Shop Item\"");
            // A plain block of the configured shop-item material makes a shop that gives no shop item back.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(t.dataFile("config.yml"));
            config.set("MrUltimateShop.ChestShops.Shop-Item.Material", "BARREL");
            config.save(t.dataFile("config.yml"));
            // The held shop item is placed at 30 first, which frees slot 0; the given barrel
            // carries no name, as the line ending right after x1 shows.
            has(t.run("place Alice 30 64 10", "mus reload", "give Alice BARREL 1", "inv Alice"), "0: BARREL x1\n");
            // The barrel placed at 20, ten blocks from 30, makes a shop, and breaking it leaves
            // air.
            has(t.run("place Alice 20 64 10", "break Alice 20 64 10", "block 20 64 10"), "Shop created!", "AIR at world 20 64 10");
            lacks(t.run("inv Alice"), "\"Shop Item\"");
        }
    }

    @Test
    void ownerMenuSetsItemAndPricesByChatAndOpensStorage() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.run("join Alice op", "as Alice cshop give shop", "place Alice 10 64 10", "give Alice DIAMOND 5",
                    "use Alice 10 64 10");
            // Slot 20 takes the held diamond as the trade item, which shows up as a one-diamond
            // preview entity.
            has(t.run("click Alice 20", "entities"), "item=DIAMOND x1");
            has(t.run("click Alice 22", "chat Alice abc"), "Enter new buy price in chat:", "Invalid price!");
            // A comma decimal is accepted as 12.50, and the price typed in chat is not broadcast
            // as a chat line.
            String out = t.run("chat Alice 12,5", "use Alice 10 64 10", "click Alice 24", "chat Alice 4");
            has(out, "Price updated.");
            lacks(out, "<Alice>");
            has(t.run("use Alice 10 64 10", "view Alice"), "Current: $12.50 per piece", "Current: $4.00 per piece");
            // Slot 40 opens the 54-slot storage, where raw slot 81 is hotbar slot 0, after 54
            // storage and 27 main inventory slots, so the 5 diamonds move in.
            has(t.run("click Alice 40", "click Alice 81 shift_left", "view Alice"),
                    "View: CHEST-SHOP | Inventory (54 slots)", "0: DIAMOND x5");
            // A shift click in her own inventory stays there; a cursor trade item that no longer fits is dropped.
            has(t.run("close Alice", "give Alice STONE 2304", "use Alice 10 64 10", "click Alice 81 shift_left",
                    "close Alice", "inv Alice"), "0: STONE x64");
            // The 2304 stone are 36 stacks of 64, which fill every slot. Picking up slot 81 onto
            // the cursor and giving 64 more refills that slot, so setting the trade item with slot
            // 20 leaves the cursor's 64 stone with nowhere to go.
            has(t.run("use Alice 10 64 10", "click Alice 81", "give Alice STONE 64", "click Alice 20", "entities"),
                    "item=STONE x64");
            // Without a configured name the menu has its default title and still handles clicks.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(t.dataFile("config.yml"));
            // Removing the configured name makes the menu fall back to its default title.
            config.set("MrUltimateShop.ChestShops.Menu.OwnerShop.Name", null);
            config.save(t.dataFile("config.yml"));
            has(t.run("close Alice", "mus reload", "use Alice 10 64 10", "view Alice", "click Alice 22"),
                    "View: Owner Shop", "Enter new buy price in chat:");
        }
    }

    @Test
    void visitorBuysAndSellsWithTaxAndStockAndTheLogRecordsIt() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.run(SHOP);
            t.run(PRICES);
            t.run(STOCK);
            t.run("join Bob", "balance Bob 500");
            // Slot 28 sets the quantity to 2, so the total is 2 × $12.50 = $25.00.
            has(t.run("use Bob 10 64 10", "click Bob 28", "view Bob"), "View: CHEST-SHOP | Shop Owner Alice",
                    "22: DIAMOND", "Total price: $25.00");
            // Alice had 200 − 100 for the shop, so 100 + 25 = 125, and Bob has 500 − 25 = 475.
            has(t.run("click Bob 40", "balance Bob", "balance Alice"), "bought 2x DIAMOND for $25.00",
                    "Bob balance: 475.00", "Alice balance: 125.00");
            assertEquals(2, t.server.getPlayerExact("Bob").getInventory().getItem(0).getAmount());
            // Asking for more than the 8 left in storage is refused.
            has(t.run("click Bob 29", "click Bob 40"), "Shop doesn't have enough items!");
            // Selling 2 at $4.00 costs Alice $8.00, leaving her 117. Bob gets $8.00 less $2.80
            // tax, so 475 + 5.20 = 480.20, and the log records the gross $8.00 along with the tax.
            has(t.run("click Bob 33", "click Bob 24", "click Bob 40", "balance Bob", "balance Alice"),
                    "sold 2x DIAMOND for $5.20 (Tax: $2.80)", "Bob balance: 480.20", "Alice balance: 117.00");
            assertNull(t.server.getPlayerExact("Bob").getInventory().getItem(0));
            has(t.run("click Bob 40"), "You don't have enough items!");
            has(t.run("balance Bob 1", "click Bob 24", "click Bob 40"), "You don't have enough money!");
            // Storage is back at 10 − 2 bought + 2 sold = 10.
            has(t.run("close Bob", "use Alice 10 64 10", "click Alice 40", "view Alice"), "0: DIAMOND x10");
            String log = Files.readString(t.dataFile("chestlog.log").toPath());
            has(log, "SHOP_BUY: Bob bought 2x DIAMOND for $25.00 (tax: $0.00) at (world: 10,64,10)",
                    "SHOP_SELL: Bob sold 2x DIAMOND for $8.00 (tax: $2.80) at (world: 10,64,10)",
                    "INVENTORY_ACCESS: Alice opened shop inventory");
        }
    }

    @Test
    void anOfflineOwnerPaysAndIsPaidAndBoughtItemsThatDoNotFitAreDropped() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.run(SHOP);
            t.run(PRICES);
            t.run(STOCK);
            t.run("quit Alice", "join Bob", "balance Bob 500", "give Bob DIAMOND 1");
            // With Alice offline she still pays for Bob's sale: 100 − 4 = 96.
            has(t.run("use Bob 10 64 10", "click Bob 24", "click Bob 40", "balance Alice"), "sold 1x DIAMOND",
                    "Alice balance: 96.00");
            // Bob's one diamond is gone, so 2304 stone fill all 36 slots. The 2 diamonds he buys
            // drop as an entity, and Alice gets 96 + 25 = 121.
            has(t.run("give Bob STONE 2304", "click Bob 24", "click Bob 28", "click Bob 40", "balance Alice", "entities"),
                    "bought 2x DIAMOND", "Alice balance: 121.00", "item=DIAMOND x2");
        }
    }

    @Test
    void teamInviteRemoveAndListAreOwnerOnly() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.run(SHOP);
            t.run("join Bob", "join Carl", "look Bob 10 64 10", "sneak Bob on");
            has(t.run("as Alice cshop team invite Bob Boss"), "Invalid role!");
            has(t.run("as Alice cshop team invite Bob Editor"), "[Alice] MrUltimateShop | Added Bob as EDITOR",
                    "[Bob] MrUltimateShop | You have been added to Alice's shop as EDITOR!");
            has(t.run("as Alice cshop team list"), "Alice (Owner)", "Bob (Editor)");
            has(t.run("as Bob cshop team invite Carl Editor"), "You must be the owner");
            has(t.run("as Alice cshop team remove Carl"), "Carl is not a team member!");
            // Carl is removed even while offline.
            has(t.run("as Alice cshop team invite Carl Supplementer", "quit Carl", "as Alice cshop team remove Carl"),
                    "Removed Carl from your shop!");
            has(t.run("join Carl", "perm Carl mrultimateshop.cshop.team false", "as Carl cshop team list"),
                    "[Carl] MrUltimateShop | You don't have permission");
            // As an editor, Bob gets the settings menu; once removed, he gets the visitor menu at
            // the same spot.
            has(t.run("use Bob 10 64 10", "view Bob"), "View: CHEST-SHOP | Settings Menu");
            has(t.run("close Bob", "as Alice cshop team remove Bob"), "Removed Bob from your shop!");
            lacks(t.run("as Alice cshop team list"), "Bob (");
            has(t.run("use Bob 10 64 10", "view Bob"), "View: CHEST-SHOP | Shop Owner Alice");
        }
    }

    @Test
    void breakingIsOwnerOnlyOnAnEmptyShopAndRemovesItsVisuals() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.run("join Alice op", "join Bob", "as Alice cshop give shop", "place Alice 10 64 10",
                    "give Alice DIAMOND 3", "look Alice 10 64 10", "use Alice 10 64 10", "click Alice 20");
            t.run(STOCK);
            // After 20 ticks the armor stand, the preview item and the text display all exist.
            has(t.run("tick 20", "entities"), "ARMOR_STAND", "item=DIAMOND x1", "TEXT_DISPLAY");
            // Bob is refused as not the owner, and the chest also survives Alice's attempt while
            // its storage still holds diamonds.
            has(t.run("break Bob 10 64 10", "break Alice 10 64 10", "block 10 64 10"),
                    "Only the owner can break this shop!", "CHEST at world 10 64 10");
            // Shift-clicking raw slot 0 moves the stock from storage back to Alice, leaving the
            // storage empty.
            t.run("use Alice 10 64 10", "click Alice 40", "click Alice 0 shift_left", "close Alice");
            // With storage empty the break returns the shop item, removes the visuals, and later
            // use of the spot opens nothing, so the view stays Crafting.
            has(t.run("break Alice 10 64 10", "block 10 64 10"), "Shop item returned", "AIR at world 10 64 10");
            lacks(t.run("tick 20", "entities"), "ARMOR_STAND", "DIAMOND", "TEXT_DISPLAY");
            has(t.run("inv Alice"), "CHEST x1 \"Shop Item\"");
            has(t.run("use Alice 10 64 10", "view Alice"), "View: Crafting");
        }
    }

    @Test
    void hoppersMoveItemsIntoAndOutOfTheStorage() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            // The chest itself holds 4 diamonds, so a hopper below it has something to pull.
            t.run("setblock 10 64 10 CHEST", "setblock 10 65 10 HOPPER", "setblock 10 63 10 HOPPER",
                    "join Alice op", "balance Alice 100", "give Alice DIAMOND 4", "use Alice 10 64 10",
                    "click Alice 54 shift_left", "close Alice", "give Alice DIAMOND 3", "use Alice 10 65 10",
                    "click Alice 32 shift_left", "close Alice", "give Alice DIAMOND 1", "look Alice 10 64 10",
                    "as Alice cshop create");
            // Two moves in leave 1 in the top hopper, and one move out gives the bottom hopper 1.
            // The chest block keeps its own 4, so the moves go through the shop storage: 2 in and
            // 1 out leave 1.
            String out = t.run("hopper 10 65 10 10 64 10", "hopper 10 65 10 10 64 10", "hopper 10 64 10 10 63 10",
                    "block 10 65 10", "block 10 64 10", "block 10 63 10");
            has(out, "HOPPER at world 10 65 10\n  0: DIAMOND x1", "CHEST at world 10 64 10\n  0: DIAMOND x4",
                    "HOPPER at world 10 63 10\n  0: DIAMOND x1");
            // A hopper next to the shop passing on to another hopper keeps its items out of the shop.
            has(t.run("setblock 11 65 10 HOPPER", "hopper 10 65 10 11 65 10", "block 11 65 10"),
                    "HOPPER at world 11 65 10\n  0: DIAMOND x1");
            has(t.run("use Alice 10 64 10", "click Alice 40", "view Alice"), "0: DIAMOND x1");
        }
    }

    @Test
    void hologramShowsTheShopLinesAndFollowsAPriceChange() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            t.run(SHOP);
            // Before any stock or prices, both counts are 0 and unset prices show as dashes; the
            // output spells Avaible as checked here.
            has(t.run("tick 20", "entities"), "TEXT_DISPLAY", "text=Owner: Alice", "text=Item: Diamond",
                    "text=Avaible to buy 0 | Avaible to sell 0", "text=Price: - | Sell-Price: -");
            t.run(STOCK);
            t.run(PRICES);
            has(t.run("entities"), "text=Price: $12.50 | Sell-Price: $4.00", "text=Avaible to buy 10");
            // A preview item that despawned comes back.
            for (var e : t.server.getWorlds().get(0).getEntities()) if (e instanceof Item) e.remove();
            t.run(PRICES);
            has(t.run("tick", "entities"), "item=DIAMOND x1");
        }
    }

    @Test
    void aRestartKeepsShopPricesTeamAndStock() throws Exception {
        // Closing this first server at the end of the block writes chestshops.yml.
        try (TestServer t = TestServer.start(root)) {
            t.run(SHOP);
            t.run(PRICES);
            t.run("join Bob", "as Alice cshop team invite Bob Supplementer");
            t.run(STOCK);
        }
        File data = new File(root, "plugins/MrUltimateShop/chestshops.yml");
        assertTrue(Files.readString(data.toPath()).contains("buy: 12.5"));
        // A shop in a world that is not loaded stays in the file when the others are saved.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(data);
        // Adds an entry for the nether world, which is not loaded, with a fixed owner UUID.
        yml.set("chestshops.nether:1,64,1", Map.of("world", "nether", "x", 1, "y", 64, "z", 1, "owner", new UUID(0, 1).toString()));
        yml.save(data);
        // On the second start the price, stock, Bob's Supplementer role and the hologram come
        // back, and a sneaking Bob opens the storage.
        try (TestServer t = TestServer.start(root)) {
            t.run("join Alice op", "join Bob");
            has(t.run("use Bob 10 64 10", "view Bob"), "Shop Owner Alice", "22: DIAMOND", "Price/piece: $12.50");
            has(t.run("close Bob", "sneak Bob on", "use Bob 10 64 10", "view Bob"),
                    "View: CHEST-SHOP | Inventory", "0: DIAMOND x10");
            has(t.run("close Bob", "look Alice 10 64 10", "tick 20", "entities"), "ARMOR_STAND", "text=Avaible to buy 10");
            // After a new shop is created, the file still holds the nether entry.
            has(t.run("as Alice cshop give shop", "place Alice 20 64 10"), "Shop created!");
            assertTrue(Files.readString(data.toPath()).contains("nether:1,64,1"));
        }
    }
}
