// Stand-in for the Vault plug-in (written for this project): registers a plain in-memory economy, whose
// balances the console's balance line sets.
package net.milkbowl.vault;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {
    @Override
    public void onEnable() {
        // Vault itself carries no economy and only registers bridges to other economy plug-ins;
        // this stub registers its own in-memory MemoryEconomy, so balances start at zero and end
        // with the process.
        getServer().getServicesManager().register(Economy.class, new MemoryEconomy(), this, ServicePriority.Normal);
    }

    /** Balances by player id, starting at zero. */
    static final class MemoryEconomy implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override public boolean isEnabled() { return true; }
        @Override public String getName() { return "Memory"; }
        @Override public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }
        @Override public double getBalance(OfflinePlayer p) { return balances.getOrDefault(p.getUniqueId(), 0.0); }
        @Override public boolean has(OfflinePlayer p, double amount) { return getBalance(p) >= amount; }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(p), ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (!has(p, amount)) return new EconomyResponse(0, getBalance(p), ResponseType.FAILURE, "Insufficient funds");
            balances.put(p.getUniqueId(), getBalance(p) - amount);
            return new EconomyResponse(amount, getBalance(p), ResponseType.SUCCESS, null);
        }

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(p), ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(p.getUniqueId(), getBalance(p) + amount);
            return new EconomyResponse(amount, getBalance(p), ResponseType.SUCCESS, null);
        }
    }
}
