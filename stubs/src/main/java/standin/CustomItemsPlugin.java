// The stand-in server's custom-item plug-ins (written for this project): one class serves the stand-ins of
// ItemsAdder, HeadDatabase and Oraxen, each a plug-in of its own name. Items are read from
// plugins/<name>/items.yml (id: {Material, Name, Lore}) and defined by the plug-in's one command:
// <command> <id> <MATERIAL> [display name], which also writes them to that file.
package standin;

import eu.fenvilix.mrlibcore.utils.MrLibColors;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class CustomItemsPlugin extends JavaPlugin {
    private final Map<String, ItemStack> items = new LinkedHashMap<>();
    private YamlConfiguration file;

    /** The items of the enabled plug-in of that name (empty when it is absent). */
    public static Map<String, ItemStack> items(String pluginName) {
        Plugin p = Bukkit.getPluginManager().getPlugin(pluginName);
        return p instanceof CustomItemsPlugin c && p.isEnabled() ? c.items : Map.of();
    }

    /** The id of the plug-in's item that the stack is like, or null. */
    public static String idOf(String pluginName, ItemStack stack) {
        for (Map.Entry<String, ItemStack> e : items(pluginName).entrySet()) {
            if (e.getValue().isSimilar(stack)) return e.getKey();
        }
        return null;
    }

    @Override
    public void onEnable() {
        file = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "items.yml"));
        for (String id : file.getKeys(false)) {
            ConfigurationSection s = file.getConfigurationSection(id);
            Material type = s == null ? null : Material.matchMaterial(s.getString("Material", ""));
            if (type == null) {
                getLogger().warning("Item " + id + " has no known Material");
                continue;
            }
            items.put(id, build(type, s.getString("Name"), s.getStringList("Lore")));
        }
    }

    private static ItemStack build(Material type, String name, List<String> lore) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        if (name != null) meta.setDisplayName(MrLibColors.colorize(name));
        if (!lore.isEmpty()) meta.setLore(lore.stream().map(MrLibColors::colorize).toList());
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Material type = args.length > 1 ? Material.matchMaterial(args[1]) : null;
        if (type == null) return false;
        String name = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
        items.put(args[0], build(type, name, new ArrayList<>()));
        file.set(args[0] + ".Material", type.name());
        file.set(args[0] + ".Name", name);
        try {
            file.save(new File(getDataFolder(), "items.yml"));
        } catch (IOException e) {
            getLogger().warning("Could not save items.yml: " + e);
        }
        sender.sendMessage(getName() + " item " + args[0] + " defined");
        return true;
    }
}
