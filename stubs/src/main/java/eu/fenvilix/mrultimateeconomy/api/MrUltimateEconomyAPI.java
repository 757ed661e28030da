// Stand-in for the maker's economy plug-in API (written for this project from the plug-in's calls):
// balances per player and currency. getInstance() is null until the stand-in MrUltimateEconomy plug-in
// is enabled.
package eu.fenvilix.mrultimateeconomy.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class MrUltimateEconomyAPI {
    private static volatile MrUltimateEconomyAPI instance;

    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    public static MrUltimateEconomyAPI getInstance() { return instance; }

    /** Set by the plug-in that serves the API, cleared (null) when it stops. */
    public static void setInstance(MrUltimateEconomyAPI api) { instance = api; }

    private static String key(OfflinePlayer player, String currency) {
        return player.getUniqueId() + "/" + currency.toLowerCase();
    }

    public double getBalance(OfflinePlayer player, String currency) {
        return balances.getOrDefault(key(player, currency), 0.0);
    }

    public synchronized void give(OfflinePlayer player, String currency, double amount) {
        balances.merge(key(player, currency), amount, Double::sum);
    }

    public synchronized void take(OfflinePlayer player, String currency, double amount) {
        balances.merge(key(player, currency), -amount, Double::sum);
    }
}
