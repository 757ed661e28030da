package eu.fenvilix.mrultimateshop.economy;

import org.bukkit.OfflinePlayer;

/**
 * Interface for economy providers (Vault, MrVoteTrain, etc.)
 */
public interface EconomyProvider {

    /**
     * Check if this economy provider is enabled and available
     */
    boolean isEnabled();

    /**
     * Get the name of this economy provider
     * @return Provider name (e.g., "Vault", "MrVoteTrain")
     */
    String getName();

    /**
     * Check if a player has an account
     * @return true if the player has an account, false otherwise
     */
    boolean hasAccount(OfflinePlayer player);

    /**
     * Get the balance of a player
     * @return The player's balance
     */
    double getBalance(OfflinePlayer player);

    /**
     * Check if a player has enough balance
     * @return true if the player has enough balance, false otherwise
     */
    boolean has(OfflinePlayer player, double amount);

    /**
     * Withdraw a certain amount from a player's balance
     * @return true if the withdrawal was successful, false otherwise
     */
    boolean withdraw(OfflinePlayer player, double amount);

    /**
     * Deposit a certain amount to a player's balance
     * @return true if the deposit was successful, false otherwise
     */
    boolean deposit(OfflinePlayer player, double amount);

    /**
     * Format a value to a formatted string
     * @return The formatted string representation of the amount
     */
    String format(double amount);

    /**
     * Get the currency symbol for this economy provider
     * @return Currency symbol (e.g., "$", " VB")
     */
    String getCurrencySymbol();
}
