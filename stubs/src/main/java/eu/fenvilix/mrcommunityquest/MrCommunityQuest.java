// Stand-in for the MrCommunityQuest plug-in (written for this project from the shop plug-in's calls): its
// shop listener prints each purchase and sale it is handed.
package eu.fenvilix.mrcommunityquest;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MrCommunityQuest extends JavaPlugin {
    private final ShopListener listener = new ShopListener();

    public ShopListener getMrUltimateShopListener() { return listener; }

    public class ShopListener {
        public void processPurchase(Player player, String material, int quantity, double price) {
            getLogger().info(String.format(Locale.ROOT, "Quest progress: %s bought %dx %s for %.2f", player.getName(), quantity, material, price));
        }

        public void processSale(Player player, String material, int quantity, double price) {
            getLogger().info(String.format(Locale.ROOT, "Quest progress: %s sold %dx %s for %.2f", player.getName(), quantity, material, price));
        }
    }
}
