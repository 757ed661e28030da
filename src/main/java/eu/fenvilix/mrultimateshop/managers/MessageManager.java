/*
 * Keeps the plugin's player-facing texts in messages.yml in the plugin data folder. Loading or
 * reloading reads the file, attaches the messages.yml bundled with the plugin as defaults, then
 * runs three checks that write any missing required keys into the file. The three checks share one
 * section named MrUltimateShop, and use the Chest-Shop, errors and commands sections only as
 * fallbacks; each check saves the file on its own when it changed something. Lookups read the same
 * in-memory config, strip the {Prefix} marker, substitute the currency symbol from the economy
 * manager and colorize the text through MrLibColors.
 */
package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageManager {

    /**
     * Source of the data folder, the bundled messages.yml resource and the economy manager used
     * for the currency symbol.
     */
    private final MrUltimateShop plugin;
    /**
     * Null until the first load, so getMessage or getPrefix called before loadMessages or
     * reloadMessages throws NullPointerException. Each load or reload swaps in a new object, so a
     * reference taken earlier from getMessagesConfig stops reflecting later reloads.
     */
    private FileConfiguration messagesConfig;
    /**
     * Target of saveMessages; set by either load method, and saveMessages does nothing while it is
     * still null.
     */
    private File messagesFile;

    /**
     * Only stores the plugin; no file is read until loadMessages runs.
     */
    public MessageManager(MrUltimateShop plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads messages.yml fresh, layers the bundled defaults under it and fills in required keys.
     * The file may be written up to three times, once for each check that added something.
     */
    public void loadMessages() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        // For a file that does not exist yet, YamlConfiguration.loadConfiguration gives an empty
        // config, so on first start the checks below treat every required key as missing.
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        // Výchozí hodnoty z přibaleného messages.yml
        InputStream defConfigStream = plugin.getResource("messages.yml");
        // getResource returns null when the jar has no messages.yml. Then there are no defaults,
        // and both lookups and the chest-shop default case see only what is in the file.
        if (defConfigStream != null) {
            // The stream is decoded as UTF-8, so non-ASCII texts such as the Nákup label load
            // intact whatever the platform encoding is.
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
            // Defaults answer getString lookups for keys the file lacks. They are not copied into
            // the file and do not count for isSet, which is why the checks below still write
            // missing keys out.
            messagesConfig.setDefaults(defConfig);
        }

        // Order matters: the chest-shop check runs first and creates MrUltimateShop when no
        // section exists, so the error and command checks then only top up that same section. A
        // key listed by two checks keeps the text written by the first.
        checkAndAddMissingChestShopMessages();
        checkAndAddMissingErrorMessages();
        checkAndAddMissingCommandMessages();
    }

    /**
     * Same steps as loadMessages, except that an already known file object is reused. Values
     * changed in memory but not saved are dropped by the fresh read.
     */
    public void reloadMessages() {
        // Lets a reload work even if loadMessages was never called.
        if (messagesFile == null) {
            messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        }

        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        // Výchozí hodnoty z přibaleného messages.yml
        InputStream defConfigStream = plugin.getResource("messages.yml");
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
            messagesConfig.setDefaults(defConfig);
        }

        // Same order dependency as in loadMessages.
        checkAndAddMissingChestShopMessages();
        checkAndAddMissingErrorMessages();
        checkAndAddMissingCommandMessages();
    }

    /**
     * Finds the section to fill, preferring MrUltimateShop over Chest-Shop. With neither, it
     * writes the full default block; otherwise it adds only the keys not set in the file. A
     * Chest-Shop section is filled in place, not renamed. Example: a MrUltimateShop section that
     * lacks shop-full gets the shop-full text from the switch below, and the file is saved once at
     * the end.
     */
    private void checkAndAddMissingChestShopMessages() {
        boolean messagesChanged = false;

        // Zkusit načíst podle obou jmen sekcí
        ConfigurationSection chestShopSection = messagesConfig.getConfigurationSection("MrUltimateShop");
        // Chest-Shop is consulted only when MrUltimateShop is absent; with both present,
        // Chest-Shop is ignored.
        if (chestShopSection == null) {
            chestShopSection = messagesConfig.getConfigurationSection("Chest-Shop");
        }

        // Neither section is present, so MrUltimateShop is built from scratch.
        if (chestShopSection == null) {
            addDefaultChestShopMessages();
            messagesChanged = true;
        } else {
            // Přidej další zprávy, pokud nejsou nastavené
            String[] requiredMessages = {
                    // Základní zprávy
                    "disabled", "create-start", "create-item-required", "create-look-at-allowed",
                    "create-no-economy", "create-not-enough-money", "create-transaction-failed",
                    "create-success", "create-already-exists", "buy-price-disabled", "sell-price-disabled",
                    "buy-price-enabled", "sell-price-enabled", "enter-buy-price", "enter-sell-price",
                    "invalid-price", "price-updated", "limit-reached", "break-not-owner",

                    // Help zprávy
                    "help-header", "help-create", "help-give", "help-team",

                    // Give zprávy
                    "give-usage", "give-success-self", "give-success-other", "give-received",

                    // Team zprávy
                    "team-help-header", "team-help-invite", "team-help-remove", "team-help-list",
                    "team-invite-usage", "team-remove-usage", "team-look-at-shop", "team-not-owner",
                    "team-cannot-invite-self", "team-invalid-role", "team-invite-success",
                    "team-invited", "team-remove-success", "team-removed", "team-not-member",
                    "team-no-access", "team-list-header", "team-list-owner", "team-list-member",

                    // Team GUI zprávy
                    "team-enter-add-shop", "team-enter-add-global", "team-enter-remove-shop",
                    "team-enter-remove-global", "team-enter-role", "team-shop-invite-success",
                    "team-shop-invited", "team-shop-remove-success", "team-shop-removed",
                    "team-global-invite-success", "team-global-invited", "team-global-remove-success",
                    "team-global-removed", "team-global-remove-usage", "team-nobody",

                    // Team limity
                    "team-limit-reached",

                    // GUI zprávy
                    "mode-buy", "mode-sell", "unknown-player", "no-item",
                    "team-type-global", "team-type-shop", "team-more-members",

                    // Hlášky obchodu
                    "no-item-set", "no-buy-price", "not-enough-money", "not-enough-items",
                    "buy-success", "no-sell-price", "not-enough-items-player", "shop-full",
                    "owner-not-enough-money", "sell-success", "create-too-close",
                    "break-shop-item-returned", "break-trade-item-dropped"
            };

            for (String messagePath : requiredMessages) {
                // isSet looks only at the file's own values, so a key present only in the bundled
                // defaults still counts as missing here and gets written.
                if (!chestShopSection.isSet(messagePath)) {
                    addMissingChestShopMessage(chestShopSection, messagePath);
                    messagesChanged = true;
                }
            }
        }

        // Saving only on change keeps an up-to-date file from being rewritten on every load.
        if (messagesChanged) {
            saveMessages();
        }
    }

    /**
     * Creates MrUltimateShop with the prefix and every chest-shop key; createSection replaces
     * whatever sits at that path, and the check calls this only when it found no section.
     * help-header, not-enough-money and not-enough-items are also in the command or error lists,
     * and since this block is written first, those later checks leave these texts in place.
     */
    private void addDefaultChestShopMessages() {
        ConfigurationSection chestShop = messagesConfig.createSection("MrUltimateShop");
        // Read back by getPrefix. Texts that carry the {Prefix} marker do not get this value from
        // getMessage, which replaces the marker with nothing.
        chestShop.set("Prefix", "{#FF58DF>}&lMrUltimateShop{#FF58C4<} &8| ");

        // Základní zprávy
        chestShop.set("disabled", "{Prefix}&cChest-Shops are disabled.");
        chestShop.set("create-start", "{Prefix}&fLook at allowed block and hold item to create.");
        chestShop.set("create-item-required", "{Prefix}&cHold an item in your main hand!");
        chestShop.set("create-look-at-allowed", "{Prefix}&cLook at an allowed block and try again!");
        chestShop.set("create-no-economy", "{Prefix}&cEconomy is not enabled!");
        chestShop.set("create-not-enough-money", "{Prefix}&cYou don't have enough money!");
        chestShop.set("create-transaction-failed", "{Prefix}&cPayment failed!");
        chestShop.set("create-success", "{Prefix}&aShop created!");
        chestShop.set("create-already-exists", "{Prefix}&cA shop already exists at this block!");
        chestShop.set("buy-price-disabled", "{Prefix}&eBuy price disabled.");
        chestShop.set("sell-price-disabled", "{Prefix}&eSell price disabled.");
        chestShop.set("buy-price-enabled", "{Prefix}&aBuy price enabled (set a value).");
        chestShop.set("sell-price-enabled", "{Prefix}&aSell price enabled (set a value).");
        chestShop.set("enter-buy-price", "{Prefix}&fEnter new buy price in chat:");
        chestShop.set("enter-sell-price", "{Prefix}&fEnter new sell price in chat:");
        chestShop.set("invalid-price", "{Prefix}&cInvalid price!");
        chestShop.set("price-updated", "{Prefix}&aPrice updated.");
        chestShop.set("limit-reached", "{Prefix}&cYou have reached your shop limit!");
        chestShop.set("break-not-owner", "{Prefix}&cOnly the owner can break this shop!");

        // Help zprávy
        chestShop.set("help-header", "{Prefix}&aChest Shop Commands:");
        chestShop.set("help-create", "&e/cshop create &f- Create a new chest shop");
        chestShop.set("help-give", "&e/cshop give shop [player] &f- Give shop item");
        chestShop.set("help-team", "&e/cshop team &f- Manage shop team members");

        // Give zprávy
        chestShop.set("give-usage", "{Prefix}&cUsage: /cshop give shop [player]");
        chestShop.set("give-success-self", "{Prefix}&aYou received a shop item!");
        chestShop.set("give-success-other", "{Prefix}&aGave shop item to [player]!");
        chestShop.set("give-received", "{Prefix}&aYou received a shop item from [player]!");

        // Team zprávy
        chestShop.set("team-help-header", "{Prefix}&aTeam Commands:");
        chestShop.set("team-help-invite", "&e/cshop team invite <player> <Editor|Supplementer> &f- Invite team member");
        chestShop.set("team-help-remove", "&e/cshop team remove <player> &f- Remove team member");
        chestShop.set("team-help-list", "&e/cshop team list &f- List team members");
        chestShop.set("team-invite-usage", "{Prefix}&cUsage: /cshop team invite <player> <Editor|Supplementer>");
        chestShop.set("team-remove-usage", "{Prefix}&cUsage: /cshop team remove <player>");
        chestShop.set("team-look-at-shop", "{Prefix}&cLook at your chest shop!");
        chestShop.set("team-not-owner", "{Prefix}&cYou must be the owner to manage team members!");
        chestShop.set("team-cannot-invite-self", "{Prefix}&cYou cannot invite yourself!");
        chestShop.set("team-invalid-role", "{Prefix}&cInvalid role! Use 'Editor' or 'Supplementer'");
        chestShop.set("team-invite-success", "{Prefix}&aAdded [player] as [role] to your shop!");
        chestShop.set("team-invited", "{Prefix}&aYou have been added to [owner]'s shop as [role]!");
        chestShop.set("team-remove-success", "{Prefix}&aRemoved [player] from your shop!");
        chestShop.set("team-removed", "{Prefix}&cYou have been removed from [owner]'s shop!");
        chestShop.set("team-not-member", "{Prefix}&c[player] is not a team member!");
        chestShop.set("team-no-access", "{Prefix}&cYou don't have access to this shop!");
        chestShop.set("team-list-header", "{Prefix}&aShop Team Members:");
        chestShop.set("team-list-owner", "&e[player] &7(Owner)");
        chestShop.set("team-list-member", "&a[player] &7([role])");

        // Team GUI zprávy
        chestShop.set("team-enter-add-shop", "{Prefix}&fEnter player name to add to THIS shop:");
        chestShop.set("team-enter-add-global", "{Prefix}&fEnter player name to add to ALL shops:");
        chestShop.set("team-enter-remove-shop", "{Prefix}&fEnter player name to remove from THIS shop:");
        chestShop.set("team-enter-remove-global", "{Prefix}&fEnter player name to remove from ALL shops:");
        chestShop.set("team-enter-role", "{Prefix}&fEnter role (Editor/Supplementer):");
        chestShop.set("team-shop-invite-success", "{Prefix}&aAdded [player] as [role] to THIS shop!");
        chestShop.set("team-shop-invited", "{Prefix}&aYou have been added to [owner]'s shop as [role]!");
        chestShop.set("team-shop-remove-success", "{Prefix}&aRemoved [player] from THIS shop!");
        chestShop.set("team-shop-removed", "{Prefix}&cYou have been removed from [owner]'s shop!");
        chestShop.set("team-global-invite-success", "{Prefix}&aAdded [player] as [role] to ALL your shops!");
        chestShop.set("team-global-invited", "{Prefix}&aYou have been added to [owner]'s ALL shops as [role]!");
        chestShop.set("team-global-remove-success", "{Prefix}&aRemoved [player] from ALL your shops!");
        chestShop.set("team-global-removed", "{Prefix}&cYou have been removed from [owner]'s ALL shops!");
        chestShop.set("team-global-remove-usage", "{Prefix}&cUsage: /cshop team remove <player>");
        chestShop.set("team-nobody", "Nobody");

        // Team limity
        chestShop.set("team-limit-reached", "{Prefix}&cThis shop already has the maximum number of team members (4)!");

        // GUI zprávy
        chestShop.set("mode-buy", "&aNákup");
        chestShop.set("mode-sell", "&cProdej");
        chestShop.set("unknown-player", "Unknown");
        chestShop.set("no-item", "None");
        chestShop.set("team-type-global", "&7(Global)");
        chestShop.set("team-type-shop", "&7(Shop)");
        chestShop.set("team-more-members", "&7... and {count} more");

        // Hlášky obchodu
        chestShop.set("no-item-set", "{Prefix}&cNo item set for trade!");
        chestShop.set("no-buy-price", "{Prefix}&cBuy price not set!");
        chestShop.set("not-enough-money", "{Prefix}&cYou don't have enough money!");
        chestShop.set("not-enough-items", "{Prefix}&cShop doesn't have enough items!");
        chestShop.set("buy-success", "{Prefix}&aSuccessfully bought {quantity}x {item} for {price}!");
        chestShop.set("no-sell-price", "{Prefix}&cSell price not set!");
        chestShop.set("not-enough-items-player", "{Prefix}&cYou don't have enough items!");
        chestShop.set("shop-full", "{Prefix}&cShop storage is full!");
        chestShop.set("owner-not-enough-money", "{Prefix}&cShop owner doesn't have enough money!");
        chestShop.set("sell-success", "{Prefix}&aSuccessfully sold {quantity}x {item} for {price}!");
        chestShop.set("create-too-close", "{Prefix}&cShops must be at least {distance} blocks apart from each other!");
        chestShop.set("break-shop-item-returned", "{Prefix}&aShop destroyed! Shop item returned to your inventory.");
        chestShop.set("break-trade-item-dropped", "{Prefix}&aShop destroyed! Trade item dropped.");
    }

    /**
     * Writes one missing chest-shop key. Only some required keys have a hard-coded text here; the
     * others, including every help, give and price-toggle key and most team keys, fall to the
     * default case.
     */
    private void addMissingChestShopMessage(ConfigurationSection chestShopSection, String messagePath) {
        switch (messagePath) {
            // Základní zprávy
            case "disabled":
                chestShopSection.set(messagePath, "{Prefix}&cChest-Shops are disabled.");
                break;
            case "create-start":
                chestShopSection.set(messagePath, "{Prefix}&fLook at allowed block and hold item to create.");
                break;
            case "create-item-required":
                chestShopSection.set(messagePath, "{Prefix}&cHold an item in your main hand!");
                break;
            case "create-look-at-allowed":
                chestShopSection.set(messagePath, "{Prefix}&cLook at an allowed block and try again!");
                break;
            case "create-no-economy":
                chestShopSection.set(messagePath, "{Prefix}&cEconomy is not enabled!");
                break;
            case "create-not-enough-money":
                chestShopSection.set(messagePath, "{Prefix}&cYou don't have enough money!");
                break;
            case "create-transaction-failed":
                chestShopSection.set(messagePath, "{Prefix}&cPayment failed!");
                break;
            case "create-success":
                chestShopSection.set(messagePath, "{Prefix}&aShop created!");
                break;
            case "create-already-exists":
                chestShopSection.set(messagePath, "{Prefix}&cA shop already exists at this block!");
                break;

            // Team limity
            case "team-limit-reached":
                chestShopSection.set(messagePath, "{Prefix}&cThis shop already has the maximum number of team members (4)!");
                break;

            // GUI zprávy
            case "mode-buy":
                chestShopSection.set(messagePath, "&aNákup");
                break;
            case "mode-sell":
                chestShopSection.set(messagePath, "&cProdej");
                break;
            case "unknown-player":
                chestShopSection.set(messagePath, "Unknown");
                break;
            case "no-item":
                chestShopSection.set(messagePath, "None");
                break;
            case "team-type-global":
                chestShopSection.set(messagePath, "&7(Global)");
                break;
            case "team-type-shop":
                chestShopSection.set(messagePath, "&7(Shop)");
                break;
            case "team-more-members":
                chestShopSection.set(messagePath, "&7... and {count} more");
                break;

            // Hlášky obchodu
            case "no-item-set":
                chestShopSection.set(messagePath, "{Prefix}&cNo item set for trade!");
                break;
            case "no-buy-price":
                chestShopSection.set(messagePath, "{Prefix}&cBuy price not set!");
                break;
            case "not-enough-money":
                chestShopSection.set(messagePath, "{Prefix}&cYou don't have enough money!");
                break;
            case "not-enough-items":
                chestShopSection.set(messagePath, "{Prefix}&cShop doesn't have enough items!");
                break;
            case "buy-success":
                chestShopSection.set(messagePath, "{Prefix}&aSuccessfully bought {quantity}x {item} for {price}!");
                break;
            case "no-sell-price":
                chestShopSection.set(messagePath, "{Prefix}&cSell price not set!");
                break;
            case "not-enough-items-player":
                chestShopSection.set(messagePath, "{Prefix}&cYou don't have enough items!");
                break;
            case "shop-full":
                chestShopSection.set(messagePath, "{Prefix}&cShop storage is full!");
                break;
            case "owner-not-enough-money":
                chestShopSection.set(messagePath, "{Prefix}&cShop owner doesn't have enough money!");
                break;
            case "sell-success":
                chestShopSection.set(messagePath, "{Prefix}&aSuccessfully sold {quantity}x {item} for {price}!");
                break;
            case "create-too-close":
                chestShopSection.set(messagePath, "{Prefix}&cShops must be at least {distance} blocks apart from each other!");
                break;
            case "break-shop-item-returned":
                chestShopSection.set(messagePath, "{Prefix}&aShop destroyed! Shop item returned to your inventory.");
                break;
            case "break-trade-item-dropped":
                chestShopSection.set(messagePath, "{Prefix}&aShop destroyed! Trade item dropped.");
                break;

            // Other messages take the bundled default wording, where it has one; else nothing is
            // written
            default:
                // Passing null to set removes the key, so without a bundled text the key stays
                // unset, yet the caller still marks the file changed and saves it. The lookup
                // always uses the MrUltimateShop path, even when the section being filled is
                // Chest-Shop.
                chestShopSection.set(messagePath, messagesConfig.getDefaults() == null ? null
                        : messagesConfig.getDefaults().getString("MrUltimateShop." + messagePath));
                break;
        }
    }

    /**
     * Writes the whole current config over messages.yml; it does nothing before the first load.
     */
    public void saveMessages() {
        if (messagesConfig == null || messagesFile == null) {
            return;
        }

        try {
            // Only values actually set are written; texts that come only from the bundled defaults
            // stay out of the file. If an IOException occurs, the additions remain in memory and
            // the caller gets no signal of the failure.
            messagesConfig.save(messagesFile);
        } catch (IOException e) {
            // Ticho - žádné logování při chybě
        }
    }

    /**
     * Resolves the key inside MrUltimateShop first, then as a top-level path; both lookups also
     * consult the bundled defaults. Only {Prefix} and [CURRENCY_SYMBOL] are substituted, so
     * markers like [player] or {quantity} come back unchanged for the caller to fill. Example:
     * with buy-success at its default, the result is the colorized form of &aSuccessfully bought
     * {quantity}x {item} for {price}!.
     */
    public String getMessage(String path) {
        String message = messagesConfig.getString("MrUltimateShop." + path);
        if (message == null) {
            // Fallback na cestu mimo sekci
            message = messagesConfig.getString(path);
        }
        // A missing key gives a marker text naming the path. It is returned before the
        // substitutions and colorizing below, so its & code is left as typed.
        if (message == null) {
            return "&cZpráva nenalezena: " + path;
        }

        // Nahraď {Prefix} prázdným řetězcem
        message = message.replace("{Prefix}", "");

        // Nahraď CURRENCY_SYMBOL skutečným symbolem měny
        if (message.contains("[CURRENCY_SYMBOL]")) {
            // The economy manager is asked only when the marker is present, so messages without it
            // never touch it.
            String currencySymbol = plugin.getEconomyManager().getCurrencySymbol();
            message = message.replace("[CURRENCY_SYMBOL]", currencySymbol);
        }
        // Colors are translated last, after all text substitutions, so codes inside a substituted
        // currency symbol are translated too.
        return MrLibColors.colorize(message);
    }

    /**
     * Unlike getMessage, returns the configured prefix itself, colorized. It reads
     * MrUltimateShop.Prefix, then a top-level Prefix, and finally the built-in prefix text.
     */
    public String getPrefix() {
        String prefix = messagesConfig.getString("MrUltimateShop.Prefix");
        if (prefix == null) {
            // Fallback na cestu mimo sekci
            prefix = messagesConfig.getString("Prefix", "{#FF58DF>}&lMrUltimateShop{#FF58C4<} &8| ");
        }
        return MrLibColors.colorize(prefix);
    }

    /**
     * Same lookup and substitutions as getMessage(path), but with a caller-supplied fallback in
     * place of the not-found marker. The fallback also goes through prefix stripping, currency
     * substitution and colorizing.
     */
    public String getMessage(String path, String defaultMessage) {
        String message = messagesConfig.getString("MrUltimateShop." + path);
        // When neither path has a value and defaultMessage is null, message stays null and the
        // replace call below throws NullPointerException.
        if (message == null) {
            // Fallback na cestu mimo sekci
            message = messagesConfig.getString(path, defaultMessage);
        }

        // Nahraď {Prefix} prázdným řetězcem
        message = message.replace("{Prefix}", "");

        // Nahraď CURRENCY_SYMBOL skutečným symbolem měny
        if (message.contains("[CURRENCY_SYMBOL]")) {
            String currencySymbol = plugin.getEconomyManager().getCurrencySymbol();
            message = message.replace("[CURRENCY_SYMBOL]", currencySymbol);
        }

        return MrLibColors.colorize(message);
    }

    /**
     * Hands out the live object: edits through it are seen by the getters at once and reach disk
     * on the next saveMessages, until a reload replaces it.
     */
    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    /**
     * Same pattern as the chest-shop check, for error keys, with errors as the fallback section.
     * not-enough-money and not-enough-items are also chest-shop keys, so in a section the
     * chest-shop check already filled, not-enough-items keeps Shop doesn't have enough items!
     * rather than the error wording.
     */
    private void checkAndAddMissingErrorMessages() {
        boolean messagesChanged = false;

        // The same section the chest-shop check fills, so both sets of keys live side by side in
        // it.
        ConfigurationSection errorsSection = messagesConfig.getConfigurationSection("MrUltimateShop");
        if (errorsSection == null) {
            // Fallback na sekci errors
            errorsSection = messagesConfig.getConfigurationSection("errors");
        }

        // Reached only when neither MrUltimateShop nor errors exists, for example when the file
        // has only a Chest-Shop section.
        if (errorsSection == null) {
            addDefaultErrorMessages();
            messagesChanged = true;
        } else {
            String[] requiredErrorMessages = {
                    "not-enough-money", "no-inventory-space", "no-items-to-sell", "not-enough-items",
                    "transaction-failed", "cannot-sell-command-item", "player-only", "no-permission",
                    "shop-or-player-not-found", "player-not-found", "shop-not-found", "main-menu-error",
                    "shop-not-loaded", "item-cannot-buy", "item-cannot-sell", "failed-to-create-item"
            };

            for (String messagePath : requiredErrorMessages) {
                if (!errorsSection.isSet(messagePath)) {
                    addMissingErrorMessage(errorsSection, messagePath);
                    messagesChanged = true;
                }
            }
        }

        if (messagesChanged) {
            saveMessages();
        }
    }

    /**
     * Writes every error text into MrUltimateShop, creating it with the prefix if needed. Unlike
     * the missing-key path, it sets each key whether or not it is already present.
     */
    private void addDefaultErrorMessages() {
        ConfigurationSection mrUltimateShop = messagesConfig.getConfigurationSection("MrUltimateShop");
        if (mrUltimateShop == null) {
            mrUltimateShop = messagesConfig.createSection("MrUltimateShop");
            mrUltimateShop.set("Prefix", "{#FF58DF>}&lMrUltimateShop{#FF58C4<} &8| ");
        }

        // The errors name points at the same MrUltimateShop section; no errors section is created
        // here, so the error keys land in MrUltimateShop.
        ConfigurationSection errors = mrUltimateShop;
        errors.set("not-enough-money", "{Prefix}&cYou don't have enough money!");
        errors.set("no-inventory-space", "{Prefix}&cYou don't have enough inventory space!");
        errors.set("no-items-to-sell", "{Prefix}&cYou don't have any items to sell!");
        errors.set("not-enough-items", "{Prefix}&cYou don't have enough items to sell!");
        errors.set("transaction-failed", "{Prefix}&cTransaction failed!");
        errors.set("cannot-sell-command-item", "{Prefix}&cYou cannot sell command items!");
        errors.set("player-only", "{Prefix}&cThis command can only be used by a player!");
        errors.set("no-permission", "{Prefix}&cYou don't have permission to use this command!");
        errors.set("shop-or-player-not-found", "{Prefix}&cShop or player '[name]' not found!");
        errors.set("player-not-found", "{Prefix}&cPlayer not found!");
        errors.set("shop-not-found", "{Prefix}&cShop not found!");
        errors.set("main-menu-error", "{Prefix}&cError opening main menu!");
        errors.set("shop-not-loaded", "{Prefix}&cShop is not properly loaded!");
        errors.set("item-cannot-buy", "{Prefix}&cThis item cannot be purchased!");
        errors.set("item-cannot-sell", "{Prefix}&cThis item cannot be sold!");
        errors.set("failed-to-create-item", "{Prefix}&cError: Failed to create item!");
    }

    /**
     * Each of the 16 required error keys has its own case, with the same text as
     * addDefaultErrorMessages.
     */
    private void addMissingErrorMessage(ConfigurationSection errorsSection, String messagePath) {
        switch (messagePath) {
            case "not-enough-money":
                errorsSection.set(messagePath, "{Prefix}&cYou don't have enough money!");
                break;
            case "no-inventory-space":
                errorsSection.set(messagePath, "{Prefix}&cYou don't have enough inventory space!");
                break;
            case "no-items-to-sell":
                errorsSection.set(messagePath, "{Prefix}&cYou don't have any items to sell!");
                break;
            case "not-enough-items":
                errorsSection.set(messagePath, "{Prefix}&cYou don't have enough items to sell!");
                break;
            case "transaction-failed":
                errorsSection.set(messagePath, "{Prefix}&cTransaction failed!");
                break;
            case "cannot-sell-command-item":
                errorsSection.set(messagePath, "{Prefix}&cYou cannot sell command items!");
                break;
            case "player-only":
                errorsSection.set(messagePath, "{Prefix}&cThis command can only be used by a player!");
                break;
            case "no-permission":
                errorsSection.set(messagePath, "{Prefix}&cYou don't have permission to use this command!");
                break;
            case "shop-or-player-not-found":
                errorsSection.set(messagePath, "{Prefix}&cShop or player '[name]' not found!");
                break;
            case "player-not-found":
                errorsSection.set(messagePath, "{Prefix}&cPlayer not found!");
                break;
            case "shop-not-found":
                errorsSection.set(messagePath, "{Prefix}&cShop not found!");
                break;
            case "main-menu-error":
                errorsSection.set(messagePath, "{Prefix}&cError opening main menu!");
                break;
            case "shop-not-loaded":
                errorsSection.set(messagePath, "{Prefix}&cShop is not properly loaded!");
                break;
            case "item-cannot-buy":
                errorsSection.set(messagePath, "{Prefix}&cThis item cannot be purchased!");
                break;
            case "item-cannot-sell":
                errorsSection.set(messagePath, "{Prefix}&cThis item cannot be sold!");
                break;
            case "failed-to-create-item":
                errorsSection.set(messagePath, "{Prefix}&cError: Failed to create item!");
                break;
            // For a path without a case above, stores a placeholder text naming the path instead
            // of leaving the key unset.
            default:
                errorsSection.set(messagePath, "{Prefix}&eMissing error message: " + messagePath);
                break;
        }
    }

    /**
     * Same pattern for command keys, with commands as the fallback section. help-header is also a
     * chest-shop key, so once the chest-shop block exists it keeps the Chest Shop Commands:
     * wording and this check does not overwrite it.
     */
    private void checkAndAddMissingCommandMessages() {
        boolean messagesChanged = false;

        ConfigurationSection commandsSection = messagesConfig.getConfigurationSection("MrUltimateShop");
        if (commandsSection == null) {
            // Fallback na sekci commands
            commandsSection = messagesConfig.getConfigurationSection("commands");
        }

        // Reached only when neither MrUltimateShop nor commands exists.
        if (commandsSection == null) {
            addDefaultCommandMessages();
            messagesChanged = true;
        } else {
            String[] requiredCommandMessages = {
                    "config-reloaded", "help-header", "help-reload", "help-shop", "help-list",
                    "help-help", "help-author", "help-version", "shop-help-header", "shop-help-main",
                    "shop-help-specific", "shop-help-player", "shop-help-player-shop",
                    "shop-help-sell-gui", "shop-help-sell-hand", "shop-help-sell-all",
                    "sell-help-header", "available-shops", "no-shops-found", "shop-list-item"
            };

            for (String messagePath : requiredCommandMessages) {
                if (!commandsSection.isSet(messagePath)) {
                    addMissingCommandMessage(commandsSection, messagePath);
                    messagesChanged = true;
                }
            }
        }

        if (messagesChanged) {
            saveMessages();
        }
    }

    /**
     * Writes every command text into MrUltimateShop, creating it with the prefix if needed. Texts
     * starting with {Prefix} lose that marker in getMessage.
     */
    private void addDefaultCommandMessages() {
        ConfigurationSection mrUltimateShop = messagesConfig.getConfigurationSection("MrUltimateShop");
        if (mrUltimateShop == null) {
            mrUltimateShop = messagesConfig.createSection("MrUltimateShop");
            mrUltimateShop.set("Prefix", "{#FF58DF>}&lMrUltimateShop{#FF58C4<} &8| ");
        }

        ConfigurationSection commands = mrUltimateShop;
        commands.set("config-reloaded", "{Prefix}&aConfiguration has been successfully loaded!");
        commands.set("help-header", "{Prefix}&a&l[MrUltimateShop] &fHelp:");
        commands.set("help-reload", "{Prefix}&e/mus reload &f- Loads configuration");
        commands.set("help-shop", "{Prefix}&e/mus shop &f- Opens shop menu");
        commands.set("help-list", "{Prefix}&e/mus list &f- Lists available shops");
        commands.set("help-help", "{Prefix}&e/mus help &f- Shows this help");
        commands.set("help-author", "{Prefix}&fAuthor: &e_ExampleAuthor_");
        commands.set("help-version", "{Prefix}&fVersion: &e1.0.0");
        commands.set("shop-help-header", "&a&l[MrUltimateShop] &fShop Commands:");
        commands.set("shop-help-main", "&e/shop &f- Opens main shop menu");
        commands.set("shop-help-specific", "&e/shop <shop_name> &f- Opens specific shop");
        commands.set("shop-help-player", "&e/shop <player> &f- Opens main menu for player");
        commands.set("shop-help-player-shop", "&e/shop <player> <shop_name> &f- Opens shop for player");
        commands.set("shop-help-sell-gui", "&e/shop sell gui &f- Opens sell GUI");
        commands.set("shop-help-sell-hand", "&e/shop sell hand &f- Sells item in hand");
        commands.set("shop-help-sell-all", "&e/shop sell all &f- Sells all items in inventory");
        commands.set("sell-help-header", "&a&l[MrUltimateShop] &fSell Commands:");
        commands.set("available-shops", "&a&l[MrUltimateShop] &fAvailable shops:");
        commands.set("no-shops-found", "&cNo shops found!");
        commands.set("shop-list-item", "&e- {shop}");
    }

    /**
     * Each required command key has a case here, with the same text as addDefaultCommandMessages.
     */
    private void addMissingCommandMessage(ConfigurationSection commandsSection, String messagePath) {
        switch (messagePath) {
            case "config-reloaded":
                commandsSection.set(messagePath, "{Prefix}&aConfiguration has been successfully loaded!");
                break;
            case "help-header":
                commandsSection.set(messagePath, "{Prefix}&a&l[MrUltimateShop] &fHelp:");
                break;
            case "help-reload":
                commandsSection.set(messagePath, "{Prefix}&e/mus reload &f- Loads configuration");
                break;
            case "help-shop":
                commandsSection.set(messagePath, "{Prefix}&e/mus shop &f- Opens shop menu");
                break;
            case "help-list":
                commandsSection.set(messagePath, "{Prefix}&e/mus list &f- Lists available shops");
                break;
            case "help-help":
                commandsSection.set(messagePath, "{Prefix}&e/mus help &f- Shows this help");
                break;
            case "help-author":
                commandsSection.set(messagePath, "{Prefix}&fAuthor: &e_ExampleAuthor_");
                break;
            case "help-version":
                commandsSection.set(messagePath, "{Prefix}&fVersion: &e1.0.0");
                break;
            case "shop-help-header":
                commandsSection.set(messagePath, "&a&l[MrUltimateShop] &fShop Commands:");
                break;
            case "shop-help-main":
                commandsSection.set(messagePath, "&e/shop &f- Opens main shop menu");
                break;
            case "shop-help-specific":
                commandsSection.set(messagePath, "&e/shop <shop_name> &f- Opens specific shop");
                break;
            case "shop-help-player":
                commandsSection.set(messagePath, "&e/shop <player> &f- Opens main menu for player");
                break;
            case "shop-help-player-shop":
                commandsSection.set(messagePath, "&e/shop <player> <shop_name> &f- Opens shop for player");
                break;
            case "shop-help-sell-gui":
                commandsSection.set(messagePath, "&e/shop sell gui &f- Opens sell GUI");
                break;
            case "shop-help-sell-hand":
                commandsSection.set(messagePath, "&e/shop sell hand &f- Sells item in hand");
                break;
            case "shop-help-sell-all":
                commandsSection.set(messagePath, "&e/shop sell all &f- Sells all items in inventory");
                break;
            case "sell-help-header":
                commandsSection.set(messagePath, "&a&l[MrUltimateShop] &fSell Commands:");
                break;
            case "available-shops":
                commandsSection.set(messagePath, "&a&l[MrUltimateShop] &fAvailable shops:");
                break;
            case "no-shops-found":
                commandsSection.set(messagePath, "&cNo shops found!");
                break;
            case "shop-list-item":
                commandsSection.set(messagePath, "&e- {shop}");
                break;
            // For a path without a case above, stores a placeholder text naming the path.
            default:
                commandsSection.set(messagePath, "{Prefix}&eMissing command message: " + messagePath);
                break;
        }
    }
}
