/*
 * Bridges the shop's EconomyProvider calls to the MrUltimateEconomy API for one named currency,
 * fixed at construction. Each operation re-checks that the API instance exists, returns 0.0 or
 * false when it does not, and passes the currency name through to the API.
 */
package eu.fenvilix.mrultimateshop.economy;

import eu.fenvilix.mrultimateeconomy.api.MrUltimateEconomyAPI;
import eu.fenvilix.mrultimateshop.MrUltimateShop;

import org.bukkit.OfflinePlayer;

/**
 * MrUltimateEconomy integration for MrUltimateShop
 *
 * Supports multiple currencies via MrUltimateEconomyAPI
 * Configure currency in MrUltimateShop.Economy.MrUltimateEconomy.Default-Currency
 */
public class MrUltimateEconomyProvider implements EconomyProvider {

    private final MrUltimateShop plugin;
    /**
     * Either the configured default currency or a name that EconomyManager passes in for the
     * MrUltimateEconomy:Name form.
     */
    private final String currencyName;
    private final String currencySymbol;

    public MrUltimateEconomyProvider(MrUltimateShop plugin) {
        this.plugin = plugin;
        this.currencyName = plugin.getConfig().getString("MrUltimateShop.Economy.MrUltimateEconomy.Default-Currency", "Dollars");
        // A provider built this way falls back to $ when the currency has no Symbol entry.
        this.currencySymbol = plugin.getConfig().getString("MrUltimateShop.Economy.MrUltimateEconomy.Currencies." + currencyName + ".Symbol", "$");
    }

    /**
     * Create provider for a specific currency
     */
    public MrUltimateEconomyProvider(MrUltimateShop plugin, String currencyName) {
        this.plugin = plugin;
        this.currencyName = currencyName;
        // Here the fallback symbol is the currency name itself, e.g. Gold with no Symbol entry
        // formats amounts as "5.00 Gold".
        this.currencySymbol = plugin.getConfig().getString("MrUltimateShop.Economy.MrUltimateEconomy.Currencies." + currencyName + ".Symbol", currencyName);
    }

    @Override
    public boolean isEnabled() {
        // Checked on every call, so the provider follows the API appearing or disappearing after
        // construction.
        return MrUltimateEconomyAPI.getInstance() != null;
    }

    @Override
    public String getName() {
        return "MrUltimateEconomy";
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // Every player is treated as having an account
        return true;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        if (!isEnabled()) return 0.0;
        return MrUltimateEconomyAPI.getInstance().getBalance(player, currencyName);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        if (!isEnabled()) return false;
        return getBalance(player) >= amount;
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        if (!isEnabled()) return false;

        // Check if has enough
        if (!has(player, amount)) {
            return false;
        }

        MrUltimateEconomyAPI.getInstance().take(player, currencyName, amount);
        return true;
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        if (!isEnabled()) return false;

        MrUltimateEconomyAPI.getInstance().give(player, currencyName, amount);
        return true;
    }

    @Override
    public String format(double amount) {
        // Two decimals then the symbol, e.g. 12.5 with $ gives "12.50 $"; the decimal separator
        // follows the JVM default locale.
        return String.format("%.2f %s", amount, currencySymbol);
    }

    @Override
    public String getCurrencySymbol() {
        return currencySymbol;
    }
}
