// Stand-in for the maker's helper library (written for this project from the plug-in's calls): turns
// "&" codes, {#RRGGBB} colours and {#RRGGBB>}text{#RRGGBB<} gradients into the game's section-sign codes.
package eu.fenvilix.mrlibcore.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

public final class MrLibColors {
    private static final Pattern GRADIENT = Pattern.compile("\\{#([0-9A-Fa-f]{6})>}(.*?)\\{#([0-9A-Fa-f]{6})<}");
    private static final Pattern HEX = Pattern.compile("\\{#([0-9A-Fa-f]{6})}");

    private MrLibColors() { }

    public static String colorize(String text) {
        if (text == null) return null;
        Matcher g = GRADIENT.matcher(text);
        StringBuilder b = new StringBuilder();
        while (g.find()) g.appendReplacement(b, Matcher.quoteReplacement(gradient(g.group(2), g.group(1), g.group(3))));
        g.appendTail(b);
        Matcher h = HEX.matcher(b.toString());
        StringBuilder c = new StringBuilder();
        while (h.find()) h.appendReplacement(c, Matcher.quoteReplacement(hex(h.group(1))));
        h.appendTail(c);
        return ChatColor.translateAlternateColorCodes('&', c.toString());
    }

    private static String hex(String rrggbb) {
        StringBuilder b = new StringBuilder().append(ChatColor.COLOR_CHAR).append('x');
        for (char ch : rrggbb.toLowerCase().toCharArray()) b.append(ChatColor.COLOR_CHAR).append(ch);
        return b.toString();
    }

    /** Each visible character gets its own colour between the two ends; "&" formats in the text stay on. */
    private static String gradient(String text, String from, String to) {
        String formats = "";
        StringBuilder out = new StringBuilder();
        int count = text.replaceAll("&[0-9a-fk-orA-FK-OR]", "").length();
        int a = Integer.parseInt(from, 16), z = Integer.parseInt(to, 16);
        for (int i = 0, n = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&' && i + 1 < text.length() && "klmnoKLMNO".indexOf(text.charAt(i + 1)) >= 0) {
                formats += "&" + text.charAt(++i);
                continue;
            }
            if (ch == '&' && i + 1 < text.length() && "rR".indexOf(text.charAt(i + 1)) >= 0) {
                formats = "";
                i++;
                continue;
            }
            double t = count <= 1 ? 0 : (double) n++ / (count - 1);
            int rgb = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int ca = (a >> shift) & 0xFF, cz = (z >> shift) & 0xFF;
                rgb |= ((int) Math.round(ca + (cz - ca) * t)) << shift;
            }
            out.append(hex(String.format("%06x", rgb))).append(formats).append(ch);
        }
        return out.toString();
    }
}
