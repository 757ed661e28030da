/*
 * Prints console output at plugin startup and compares a remotely published version string against
 * the running one. EnableMessage only writes a colored banner and a load message through
 * MrLibColors to the console sender. checkForUpdates makes a blocking HTTP GET, reads the first
 * line of the response body, and reports either that a newer version exists or that the plugin is
 * current. A non-200 response prints a failure line, and I/O errors are only printed as a stack
 * trace.
 */
package eu.fenvilix.mrultimateshop.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import eu.fenvilix.mrlibcore.utils.MrLibColors;

import org.bukkit.Bukkit;

public class CheckUpdates {

    /**
     * Every line goes to the console sender, with lines that hold only a color tag bracketing the
     * banner text.
     */
    public void EnableMessage() {
        Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("{#FB0000}"));
        Bukkit.getServer().getConsoleSender().sendMessage(
                MrLibColors.colorize("&8[&aMrUltimateShop&8] &a&l::::    ::::  :::    :::  :::::::: "));
        Bukkit.getServer().getConsoleSender().sendMessage(
                MrLibColors.colorize("&8[&aMrUltimateShop&8] &a&l+:+:+: :+:+:+ :+:    :+: :+:    :+:"));
        Bukkit.getServer().getConsoleSender().sendMessage(
                MrLibColors.colorize("&8[&aMrUltimateShop&8] &a&l+:+ +:+:+ +:+ +:+    +:+ +:+       "));
        Bukkit.getServer().getConsoleSender().sendMessage(
                MrLibColors.colorize("&8[&aMrUltimateShop&8] &a&l+#+  +:+  +#+ +#+    +:+ +#++:++#++"));
        Bukkit.getServer().getConsoleSender().sendMessage(
                MrLibColors.colorize("&8[&aMrUltimateShop&8] &a&l+#+       +#+ +#+    +#+        +#+"));
        Bukkit.getServer().getConsoleSender().sendMessage(
                MrLibColors.colorize("&8[&aMrUltimateShop&8] &a&l#+#       #+# #+#    #+# #+#    #+#"));
        Bukkit.getServer().getConsoleSender().sendMessage(
                MrLibColors.colorize("&8[&aMrUltimateShop&8] &a&l###       ###  ########   ######## "));
        Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrUltimateShop&8] &a&l"));
        Bukkit.getServer().getConsoleSender()
                .sendMessage(MrLibColors.colorize("&8[&aMrUltimateShop&8] &aPlugin has ben succesfully loaded!"));
        Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("{#FB0000}"));
    }

    /**
     * Runs on whichever thread calls it and waits on the network, since connect and
     * getResponseCode block until the server answers or the request fails.
     */
    public void checkForUpdates() {
        try {
            URL url = new URL("https://updates.example/Plugins/MrUltimateShop/MrUltimateShop.version");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Any other final status, such as 404 or 500, skips reading the body and prints the
            // failure line instead.
            if (responseCode == 200) {
                InputStream inputStream = conn.getInputStream();
                Scanner scanner = new Scanner(inputStream);
                // Only the first line counts as the version, and any further lines in the body are
                // ignored.
                String latestVersion = scanner.nextLine();
                scanner.close();
                inputStream.close();
                // Uses exact string equality, not version ordering, so any different value, older
                // or newer, produces the "new version" message.
                if (!latestVersion.equals("1.0.6")) {
                    Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
                    Bukkit.getServer().getConsoleSender()
                            .sendMessage(MrLibColors
                                    .colorize("&8[&aMrUltimateShop&8] &aYou are using version 1.0.6! New version "
                                            + latestVersion + " available at:"));
                    Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors
                            .colorize("&8[&aMrUltimateShop&8] &ahttps://modrinth.com/plugin/mrultimateshop"));
                    Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
                } else {
                    Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
                    Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors
                            .colorize("&8[&aMrUltimateShop&8] &aYou are running the latest version of the plugin."));
                    Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
                }
            } else {
                Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors
                        .colorize("&8[&cMrUltimateShop&8] &cFailed to retrieve update information."));
            }
            // Closes the connection after either the version messages or the failure message has
            // been printed.
            conn.disconnect();
        } catch (IOException e) {
            // Network and I/O errors are printed here and not rethrown, so callers get no signal
            // that the check failed.
            e.printStackTrace();
        }
    }

    /**
     * Creates an instance and runs only the update check, without the startup banner.
     */
    public static void main(String[] args) {
        CheckUpdates updater = new CheckUpdates();
        updater.checkForUpdates();
    }
}
