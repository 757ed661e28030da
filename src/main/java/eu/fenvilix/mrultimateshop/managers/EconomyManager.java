/*
 * Wraps a configured economy backend behind balance, withdrawal, deposit and formatting calls for
 * the rest of the plugin. setupEconomy must run first. It reads the type and symbol from config,
 * and only the "vault" type can find a provider and set economyEnabled. Until that succeeds, every
 * balance reads as 0 and every withdrawal or deposit returns false. Any other type name therefore
 * behaves as if no economy exists.
 */
package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrultimateshop.MrUltimateShop;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyManager {

    private final MrUltimateShop plugin;
    private Economy vaultEconomy;
    private String economyType;
    private String currencySymbol;
    /**
     * Becomes true only after a Vault provider is found, and nothing here resets it to false.
     */
    private boolean economyEnabled;

    public EconomyManager(MrUltimateShop plugin) {
        this.plugin = plugin;
        this.economyEnabled = false;
    }

    public void setupEconomy() {
        economyType = plugin.getConfigManager().getConfig().getString("MrUltimateShop.EconomyType.Type", "Vault");
        // The symbol is set whatever the type, so formatted amounts always carry one.
        currencySymbol = plugin.getConfigManager().getConfig().getString("MrUltimateShop.EconomyType.Vault.Currency-Symbol", "\u20ac");
        // Lower-casing lets "Vault", "VAULT" or "vault" all pick the Vault branch; the other cases
        // do nothing and leave the economy disabled.
        switch (economyType.toLowerCase()) {
            case "vault":
                setupVaultEconomy();
                break;
            case "playerpoints":
                break;
            case "tokenmanager":
                break;
            default:
                break;
        }
    }

    /**
     * Each guard returns early with economyEnabled still false. The config toggle defaults to true
     * when the key is absent, then the Vault plugin must be loaded and an Economy service must be
     * registered.
     */
    private void setupVaultEconomy() {
        if (!plugin.getConfigManager().getConfig().getBoolean("MrUltimateShop.EconomyType.Vault.Enable", true)) {
            return;
        }
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return;
        }
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return;
        }
        vaultEconomy = rsp.getProvider();
        economyEnabled = true;
    }

    public boolean isEconomyEnabled() {
        return economyEnabled;
    }

    /**
     * With the economy disabled this yields 0, so hasEnough then passes only for amounts of 0 or
     * less.
     */
    public double getBalance(Player player) {
        if (!economyEnabled)
            return 0;
        return vaultEconomy != null ? vaultEconomy.getBalance(player)
                : 0;
    }

    public boolean hasEnough(Player player, double amount) {
        return getBalance(player) >= amount;
    }

    public boolean withdrawMoney(Player player, double amount) {
        if (!economyEnabled)
            return false;
        // The result comes from the provider's transaction response, so a withdrawal the provider
        // refuses returns false rather than throwing.
        switch (economyType.toLowerCase()) {
            case "vault":
                if (vaultEconomy != null)
                    return vaultEconomy.withdrawPlayer(player, amount).transactionSuccess();
                break;
            case "playerpoints":
                break;
            case "tokenmanager":
                break;
            default:
                break;
        }
        return false;
    }

    public boolean depositMoney(Player player, double amount) {
        if (!economyEnabled)
            return false;
        switch (economyType.toLowerCase()) {
            case "vault":
                if (vaultEconomy != null)
                    return vaultEconomy.depositPlayer(player, amount).transactionSuccess();
                break;
            case "playerpoints":
                break;
            case "tokenmanager":
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Prints two decimals, then a space, then the symbol, so 12.5 with symbol "$" gives "12.50 $".
     * No locale is passed, so the server's default locale picks the decimal separator.
     */
    public String formatMoney(double amount) {
        return String.format("%.2f %s", amount, currencySymbol);
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getEconomyType() {
        return economyType;
    }
}
