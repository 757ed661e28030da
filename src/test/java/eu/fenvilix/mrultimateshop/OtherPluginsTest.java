/*
 * Tests the public price API and the shop's links to other plug-ins: custom items, a second
 * currency, vote bodies and quest progress. Before each server starts, gems.yml is written into
 * the Shops folder so that the first load already includes it, and Steve joins with 100. Console
 * lines such as iaitem, oxitem, currency and votebodies set up the other plug-ins' items and
 * balances. The assertions then read the printed output or the API's answers.
 */
package eu.fenvilix.mrultimateshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fenvilix.mrultimateshop.api.CustomItemProvider;
import eu.fenvilix.mrultimateshop.api.MrUltimateShopAPI;
import eu.fenvilix.mrultimateshop.api.MrUltimateShopAPIImpl;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public API and the plug-ins the shop talks to: custom items, other currencies, quests. */
class OtherPluginsTest {
    /**
     * A shop file without the MrUltimateShop wrapper, mixing custom items from two plug-ins, a
     * MrUltimateEconomy currency and the MRVOTETRAIN economy type.
     */
    private static final String GEMS_SHOP = """
            Shop:
              Name: "&lGem Trader"
              Size: 27
              Items:
                Ruby: {slot: 10, Material: "ItemsAdder:ruby", Buy: {Price: 5.0}}
                Blade: {slot: 11, Material: "Oraxen:blade", Buy: {Price: 1.0}}
                Gold: {slot: 12, Material: GOLD_INGOT, EconomyType: "MrUltimateEconomy:gems", Buy: {Price: 3.0}}
                Emerald: {slot: 13, Material: EMERALD, EconomyType: MRVOTETRAIN, Buy: {Price: 2.0}, Sell: {Price: 0.5}}
            """;

    @TempDir
    File root;
    TestServer t;

    @BeforeEach
    void start() throws Exception {
        File gems = new File(root, "plugins/MrUltimateShop/Shops/gems.yml");
        gems.getParentFile().mkdirs();
        Files.writeString(gems.toPath(), GEMS_SHOP);
        t = TestServer.start(root);
        t.run("join Steve", "balance Steve 100");
    }

    @AfterEach
    void stop() {
        t.close();
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), "no \"" + part + "\" in:\n" + text);
    }

    @Test
    void publicApiAnswersPriceQuestionsAndTakesItemProviders() {
        MrUltimateShopAPI api = MrUltimateShopAPI.getInstance();
        Player steve = t.server.getPlayerExact("Steve");
        t.run("give Steve STONE 10");
        // Stone sells at $0.50, so 10 are worth 5.0, and getTotalSellValue gives the same 5.0 from
        // the 10 stone Steve holds; glass can only be bought, and cobblestone cannot be bought.
        assertEquals(5.0, api.getItemStackPriceSell(new ItemStack(Material.STONE, 10)));
        assertEquals(1.0, api.getItemStackPriceBuy(new ItemStack(Material.DIRT)));
        assertEquals(5.0, api.getTotalSellValue(steve, new ItemStack(Material.STONE)));
        assertTrue(api.canBuyItem(new ItemStack(Material.GLASS)));
        assertFalse(api.canSellItem(new ItemStack(Material.GLASS)));
        assertFalse(api.canBuyItem(new ItemStack(Material.COBBLESTONE)));

        ItemStack wand = new ItemStack(Material.STICK);
        // Providers are keyed by getPluginName, so getCustomItem("Wands", "wand") reaches this
        // one, and once it is unregistered the lookup returns null.
        assertTrue(api.registerItemProvider(new CustomItemProvider() {
            @Override public String getPluginName() { return "Wands"; }
            @Override public ItemStack getCustomItem(String name) { return name.equals("wand") ? wand : null; }
            @Override public boolean hasCustomItem(String name) { return name.equals("wand"); }
            @Override public String[] getAvailableItems() { return new String[] {"wand"}; }
        }));
        assertEquals(Material.STICK, MrUltimateShopAPIImpl.getCustomItem("Wands", "wand").getType());
        assertTrue(api.unregisterItemProvider("Wands"));
        assertNull(MrUltimateShopAPIImpl.getCustomItem("Wands", "wand"));
    }

    @Test
    void customItemsOfOtherPluginsShowAndAreBought() {
        // The reload lets the shop resolve the two items defined just before it, and the view
        // shows each one's material and name.
        t.run("iaitem ruby RED_DYE &cRuby", "oxitem blade IRON_SWORD Blade", "mus reload");
        assertHas(t.run("shop Steve gems", "view Steve"), "10: RED_DYE x1 \"Ruby\"", "11: IRON_SWORD x1 \"Blade\"");
        // One ruby costs $5, so 100 − 5 = 95.
        assertHas(t.run("click Steve 10", "click Steve 20", "inv Steve", "balance Steve"),
                "Successfully bought 1 Ruby", "0: RED_DYE x1 \"Ruby\"", "Steve balance: 95.00");
    }

    @Test
    void itemsPricedInOtherCurrenciesTakeThatCurrency() {
        // Gold costs 3 gems, leaving 10 − 3 = 7, and the emerald costs 2 vote bodies, leaving 5 −
        // 2 = 3; money stays at 100 throughout.
        t.run("currency Steve gems 10", "votebodies Steve 5");
        assertHas(t.run("shop Steve gems", "click Steve 12", "click Steve 20", "currency Steve gems", "balance Steve"),
                "Successfully bought 1 Gold Ingot for 3.00 gems", "Steve gems: 7.00", "Steve balance: 100.00");
        assertHas(t.run("shop Steve gems", "click Steve 13", "click Steve 20", "votebodies Steve", "balance Steve"),
                "Steve vote bodies: 3", "Steve balance: 100.00");
        // Selling all sells the emerald, and the vote bodies still read 3 afterwards.
        assertHas(t.run("as Steve shop sell all", "votebodies Steve"), "Successfully sold 1 items", "Steve vote bodies: 3");
    }

    @Test
    void purchasesAndSalesReachCommunityQuests() {
        // A hand sale and a shop purchase each print a quest progress line with player, quantity,
        // material and amount.
        assertHas(t.run("give Steve STONE 2", "as Steve shop sell hand"), "Quest progress: Steve sold 2x STONE for 1.00");
        assertHas(t.run("shop Steve blocks", "click Steve 11", "click Steve 20"), "Quest progress: Steve bought 1x STONE for 2.00");
    }
}
