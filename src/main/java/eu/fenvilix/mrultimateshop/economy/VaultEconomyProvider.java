package eu.fenvilix.mrultimateshop.economy;

import eu.fenvilix.mrlibcore.economy.MrLibVaultManager;

import org.bukkit.OfflinePlayer;

/**
 * Vault economy provider (currently using MrLibVaultManager)
 */
public class VaultEconomyProvider implements EconomyProvider {

    private final MrLibVaultManager vaultManager;

    public VaultEconomyProvider() {
        // The manager is captured once. If it is null at construction, this provider stays
        // disabled.
        this.vaultManager = MrLibVaultManager.getInstance();
    }

    @Override
    public boolean isEnabled() {
        return vaultManager != null;
    }

    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // Every player has an account while the manager exists
        return isEnabled();
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        if (!isEnabled()) return 0.0;
        // The OfflinePlayer itself is passed, as in withdraw and deposit, so an offline player's
        // balance is read too.
        return vaultManager.getBalance(player);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        if (!isEnabled()) return false;
        return getBalance(player) >= amount;
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        if (!isEnabled()) return false;
        return vaultManager.withdraw(player, amount);
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        if (!isEnabled()) return false;
        return vaultManager.deposit(player, amount);
    }

    @Override
    public String format(double amount) {
        // Without a manager, amounts show with two decimals and no symbol: 5 gives "5.00".
        if (!isEnabled()) return String.format("%.2f", amount);
        return vaultManager.format(amount);
    }

    @Override
    public String getCurrencySymbol() {
        // Default to $ for Vault
        return "$";
    }
}
