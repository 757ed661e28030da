/*
 * Exposes MrVoteTrain vote bodies as a whole-number currency, using reflection only. The
 * constructor looks up the MrVoteTrain plugin once and stores what its static getInstance returns;
 * that stored object is the sole enabled flag, so a plugin loaded later is not picked up. Balance,
 * removal and addition each look up a method by name on that object per call, and any reflection
 * failure is logged and turned into 0.0 or false. Fractional amounts are rounded per operation: up
 * for charges and display, down for payouts.
 */
package eu.fenvilix.mrultimateshop.economy;

import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Integration with MrVoteTrain Vote Bodies system
 */
public class MrVoteTrainEconomyProvider implements EconomyProvider {

    private final Plugin plugin;
    private Object voteTrainAPI; // Use Object to avoid hard dependency on MrVoteTrain

    public MrVoteTrainEconomyProvider(Plugin plugin) {
        this.plugin = plugin;
        this.voteTrainAPI = null;

        // Try to hook into MrVoteTrain
        Plugin voteTrainPlugin = Bukkit.getPluginManager().getPlugin("MrVoteTrain");
        if (voteTrainPlugin != null) {
            try {
                // Get MrVoteTrain main class and instance
                Class<?> apiClass = Class.forName("eu.fenvilix.mrVoteTrain.MrVoteTrain");
                // getInstance is invoked statically with a null target, and whatever it returns
                // becomes the enabled flag.
                voteTrainAPI = apiClass.getMethod("getInstance").invoke(null);
                MrLibConsoleSayer.MrSay_Success("[MrUltimateShop] MrVoteTrain economy provider enabled!");
            } catch (Exception e) {
                MrLibConsoleSayer.MrSay_Error("[MrUltimateShop] Failed to hook into MrVoteTrain: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return voteTrainAPI != null;
    }

    @Override
    public String getName() {
        return "MrVoteTrain";
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // Every player has an account while MrVoteTrain is hooked
        return isEnabled();
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        if (!isEnabled()) return 0.0;

        try {
            Class<?> apiClass = voteTrainAPI.getClass();
            // The method is resolved on the runtime class of the stored instance on every call.
            Object result = apiClass.getMethod("getVoteBodies", OfflinePlayer.class).invoke(voteTrainAPI, player);

            // Handle both int and double return types
            if (result instanceof Integer) {
                return ((Integer) result).doubleValue();
            } else if (result instanceof Double) {
                return (Double) result;
            }

            // Any other return type, including null, counts as a zero balance.
            return 0.0;
        } catch (Exception e) {
            MrLibConsoleSayer.MrSay_Error("[MrUltimateShop] Error getting vote bodies for " + player.getName() + ": " + e.getMessage());
            return 0.0;
        }
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        // There is no isEnabled guard here; when unhooked, getBalance returns 0.0, so only amounts
        // of zero or less pass.
        return getBalance(player) >= amount;
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        if (!isEnabled()) return false;

        try {
            // For example a charge of 2.3 needs and removes 3 bodies, and the balance test uses
            // that rounded figure.
            Class<?> apiClass = voteTrainAPI.getClass();
            // Round up to nearest integer for vote bodies (can't have 0.5 bodies)
            int bodies = (int) Math.ceil(amount);

            // Check if player has enough bodies
            if (!has(player, bodies)) {
                return false;
            }

            // The parameter type must be primitive int to match the lookup; a
            // NoSuchMethodException or a failure inside MrVoteTrain is caught below and reported
            // as false.
            apiClass.getMethod("removeVoteBodies", OfflinePlayer.class, int.class)
                    .invoke(voteTrainAPI, player, bodies);
            return true;
        } catch (Exception e) {
            MrLibConsoleSayer.MrSay_Error("[MrUltimateShop] Error withdrawing vote bodies from " + player.getName() + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        if (!isEnabled()) return false;

        try {
            Class<?> apiClass = voteTrainAPI.getClass();
            // Round down to whole vote bodies, so a payout below one body gives none
            int bodies = (int) Math.floor(amount);

            // For example 2.7 adds 2 bodies, and the call still returns true.
            apiClass.getMethod("addVoteBodies", OfflinePlayer.class, int.class)
                    .invoke(voteTrainAPI, player, bodies);
            return true;
        } catch (Exception e) {
            MrLibConsoleSayer.MrSay_Error("[MrUltimateShop] Error depositing vote bodies to " + player.getName() + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public String format(double amount) {
        // Format as integer with suffix
        int bodies = (int) Math.ceil(amount);
        // Uses the same ceiling as withdraw, so the shown price equals the bodies charged, e.g.
        // 2.1 shows "3 Vote Bodies".
        return bodies + " Vote Bodies";
    }

    @Override
    public String getCurrencySymbol() {
        return " VB";
    }
}
