// Stand-in for the maker's helper library (written for this project from the plug-in's calls): money
// through the economy registered with Vault.
package eu.fenvilix.mrlibcore.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class MrLibVaultManager {
    private final Economy economy;

    private MrLibVaultManager(Economy economy) {
        this.economy = economy;
    }

    /** Null while no economy is registered. */
    public static MrLibVaultManager getInstance() {
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        return rsp == null ? null : new MrLibVaultManager(rsp.getProvider());
    }

    public double getBalance(OfflinePlayer player) {
        return player == null ? 0 : economy.getBalance(player);
    }

    public boolean has(OfflinePlayer player, double amount) {
        return economy.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    public String format(double amount) {
        return economy.format(amount);
    }
}
