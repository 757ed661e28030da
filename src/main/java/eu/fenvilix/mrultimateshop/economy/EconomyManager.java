/*
 * Routes shop money operations to one of several EconomyProvider implementations, chosen by a name
 * string. The constructor builds the three fixed providers, registers them under upper-case keys
 * and then logs their status from config. getProvider turns a name into a provider: it creates and
 * caches per-currency MrUltimateEconomy providers on demand, and otherwise falls back to the Vault
 * provider. The methods without a name pass null and so always use Vault, while the overloads
 * taking a provider name go through the same lookup.
 */
package eu.fenvilix.mrultimateshop.economy;

import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;
import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;

/**
 * Central manager for economy providers (Vault, MrVoteTrain, MrUltimateEconomy, etc.)
 */
public class EconomyManager {

    private final MrUltimateShop plugin;
    /**
     * Keys are upper-case to match the toUpperCase lookup in getProvider and isProviderEnabled.
     */
    private final Map<String, EconomyProvider> providers;
    /**
     * Keyed by the full requested name including its prefix, so names that differ only in the case
     * of the currency part get separate providers.
     */
    private final Map<String, EconomyProvider> dynamicProviders; // For runtime-created providers
    private final VaultEconomyProvider vaultProvider;
    private final MrVoteTrainEconomyProvider voteTrainProvider;
    private final MrUltimateEconomyProvider ultimateEconomyProvider;

    public EconomyManager(MrUltimateShop plugin) {
        this.plugin = plugin;
        this.providers = new HashMap<>();
        this.dynamicProviders = new HashMap<>();

        // Register all economy providers
        this.vaultProvider = new VaultEconomyProvider();
        this.voteTrainProvider = new MrVoteTrainEconomyProvider(plugin);
        this.ultimateEconomyProvider = new MrUltimateEconomyProvider(plugin);

        providers.put("VAULT", vaultProvider);
        providers.put("MRVOTETRAIN", voteTrainProvider);
        providers.put("MRULTIMATEECONOMY", ultimateEconomyProvider);

        // Runs only after all three providers exist, because it queries their isEnabled; it only
        // logs and never adds or removes map entries.
        setupProviders();
    }

    /**
     * Setup and validate economy providers based on config
     */
    private void setupProviders() {
        // These Enabled flags only decide which status lines are logged; getProvider checks each
        // provider's own isEnabled, not the config.
        boolean vaultEnabled = plugin.getConfig().getBoolean("MrUltimateShop.Economy.Vault.Enabled", true);

        if (vaultEnabled) {
            if (vaultProvider.isEnabled()) {
                String symbol = plugin.getConfig().getString("MrUltimateShop.Economy.Vault.Symbol", "$");
                MrLibConsoleSayer.MrSay_Success("[MrUltimateShop] Vault economy enabled (Symbol: " + symbol + ")");
            } else {
                MrLibConsoleSayer.MrSay_Warning("[MrUltimateShop] Vault enabled in config but not available");
            }
        }

        boolean voteTrainEnabled = plugin.getConfig().getBoolean("MrUltimateShop.Economy.MrVoteTrain.Enabled", false);

        if (voteTrainEnabled) {
            if (voteTrainProvider.isEnabled()) {
                String symbol = plugin.getConfig().getString("MrUltimateShop.Economy.MrVoteTrain.Symbol", " VB");
                MrLibConsoleSayer.MrSay_Success("[MrUltimateShop] MrVoteTrain economy enabled (Symbol: " + symbol + ")");
            } else {
                MrLibConsoleSayer.MrSay_Warning("[MrUltimateShop] MrVoteTrain enabled in config but MrVoteTrain plugin not found");
            }
        }

        boolean ultimateEconomyEnabled = plugin.getConfig().getBoolean("MrUltimateShop.Economy.MrUltimateEconomy.Enabled", false);

        if (ultimateEconomyEnabled) {
            if (ultimateEconomyProvider.isEnabled()) {
                String currency = plugin.getConfig().getString("MrUltimateShop.Economy.MrUltimateEconomy.Default-Currency", "Dollars");
                // The symbol lookup nests under the chosen currency, e.g. Default-Currency Gold
                // reads ...Currencies.Gold.Symbol and defaults to $.
                String symbol = plugin.getConfig().getString("MrUltimateShop.Economy.MrUltimateEconomy.Currencies." + currency + ".Symbol", "$");
                MrLibConsoleSayer.MrSay_Success("[MrUltimateShop] MrUltimateEconomy enabled (Default Currency: " + currency + ", Symbol: " + symbol + ")");
            } else {
                MrLibConsoleSayer.MrSay_Warning("[MrUltimateShop] MrUltimateEconomy enabled in config but plugin not found");
            }
        }
    }

    /**
     * Get economy provider by name (supports both static and dynamic MrUltimateEconomy providers)
     *
     * Formats supported:
     * - "VAULT" - Vault economy
     * - "MRVOTETRAIN" - MrVoteTrain vote bodies
     * - "MRULTIMATEECONOMY" - MrUltimateEconomy default currency
     * - "MrUltimateEconomy:CurrencyName" - Specific MrUltimateEconomy currency
     */
    public EconomyProvider getProvider(String providerName) {
        if (providerName == null) {
            // Null is how the single-currency methods below ask for Vault.
            return vaultProvider; // Default fallback
        }

        // Handle dynamic MrUltimateEconomy currencies
        if (providerName.startsWith("MrUltimateEconomy:")) {
            // For example "MrUltimateEconomy:Gold" yields Gold. The prefix test is case-sensitive,
            // so "mrultimateeconomy:Gold" skips this branch, misses the static map after
            // upper-casing and ends at the Vault fallback.
            String currencyName = providerName.substring("MrUltimateEconomy:".length());

            // Check cache
            if (dynamicProviders.containsKey(providerName)) {
                return dynamicProviders.get(providerName);
            }

            // Create new dynamic provider
            MrUltimateEconomyProvider provider = new MrUltimateEconomyProvider(plugin, currencyName);
            // Because of the cache, a currency's symbol is read from config only on the first
            // request for that name.
            dynamicProviders.put(providerName, provider);
            return provider;
        }

        // Handle static providers
        EconomyProvider provider = providers.get(providerName.toUpperCase());
        // An unknown name or a registered but unavailable provider falls through to Vault, so a
        // provider is still returned; "vault", for instance, upper-cases to VAULT and matches.
        if (provider != null && provider.isEnabled()) {
            return provider;
        }

        return vaultProvider; // Fallback to Vault
    }

    /**
     * Check if a provider is available (supports dynamic providers)
     */
    public boolean isProviderEnabled(String providerName) {
        if (providerName == null) {
            return false;
        }

        // Handle MrUltimateEconomy:CurrencyName format
        if (providerName.startsWith("MrUltimateEconomy:")) {
            // Any currency suffix is accepted here; the answer depends only on the
            // MrUltimateEconomy API being present, not on whether that currency exists.
            return ultimateEconomyProvider.isEnabled();
        }

        EconomyProvider provider = providers.get(providerName.toUpperCase());
        return provider != null && provider.isEnabled();
    }

    /**
     * Check if the Vault economy is enabled
     */
    public boolean isEnabled() {
        // Reports Vault alone, independent of the other providers.
        return vaultProvider.isEnabled();
    }

    // ===== Main economy methods (use Vault by default) =====

    public boolean hasEnough(OfflinePlayer player, double amount) {
        // Passing null to getProvider always selects the Vault provider.
        return getProvider(null).has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        return getProvider(null).withdraw(player, amount);
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        return getProvider(null).deposit(player, amount);
    }

    public String format(double amount) {
        return getProvider(null).format(amount);
    }

    public String getCurrencySymbol() {
        return getProvider(null).getCurrencySymbol();
    }

    // ===== Provider-specific methods (for multi-currency support) =====

    public double getBalance(OfflinePlayer player, String providerName) {
        // Unknown or unavailable names resolve to Vault, so these overloads then read and move
        // Vault balances.
        EconomyProvider provider = getProvider(providerName);
        return provider.getBalance(player);
    }

    public boolean has(OfflinePlayer player, double amount, String providerName) {
        EconomyProvider provider = getProvider(providerName);
        return provider.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount, String providerName) {
        EconomyProvider provider = getProvider(providerName);
        return provider.withdraw(player, amount);
    }

    public boolean deposit(OfflinePlayer player, double amount, String providerName) {
        EconomyProvider provider = getProvider(providerName);
        return provider.deposit(player, amount);
    }

    public String format(double amount, String providerName) {
        EconomyProvider provider = getProvider(providerName);
        return provider.format(amount);
    }

    public String getCurrencySymbol(String providerName) {
        EconomyProvider provider = getProvider(providerName);
        return provider.getCurrencySymbol();
    }

    /**
     * Get the Vault provider
     */
    public VaultEconomyProvider getVaultProvider() {
        return vaultProvider;
    }

    /**
     * Get the MrVoteTrain provider
     */
    public MrVoteTrainEconomyProvider getVoteTrainProvider() {
        return voteTrainProvider;
    }
}
