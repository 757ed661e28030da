// Stand-in for the maker's helper library (written for this project from the plug-in's calls): the
// plug-in "MrLibCore" that the stand-in server enables before the others.
package eu.fenvilix.mrlibcore;

import eu.fenvilix.mrlibcore.database.MrLibDatabaseManager;
import eu.fenvilix.mrlibcore.holograms.MrLibHologramManager;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;
import eu.fenvilix.mrlibcore.utils.MrLibHelper;

import org.bukkit.plugin.java.JavaPlugin;

public class MrLibCore extends JavaPlugin {
    @Override
    public void onEnable() {
        MrLibHelper.reset();
        MrLibRegisterPlugin.clear();
        MrLibHologramManager.reset();
        MrLibConsoleSayer.MrSay_Success("MrLibCore enabled");
    }

    @Override
    public void onDisable() {
        MrLibDatabaseManager.closeAll();
        MrLibHologramManager.reset();
    }
}
