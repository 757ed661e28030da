// Stand-in for the maker's helper library (written for this project from the plug-in's calls): coloured
// console lines.
package eu.fenvilix.mrlibcore.utils;

import org.bukkit.Bukkit;

public final class MrLibConsoleSayer {
    private MrLibConsoleSayer() { }

    private static void say(String level, String message) {
        Bukkit.getConsoleSender().sendMessage(MrLibColors.colorize("&8[&dMrLibCore&8] " + level + message));
    }

    public static void MrSay_Info(String message) { say("&b[INFO] &f", message); }
    public static void MrSay_Success(String message) { say("&a[SUCCESS] &f", message); }
    public static void MrSay_Warning(String message) { say("&e[WARNING] &f", message); }
    public static void MrSay_Error(String message) { say("&c[ERROR] &f", message); }
}
