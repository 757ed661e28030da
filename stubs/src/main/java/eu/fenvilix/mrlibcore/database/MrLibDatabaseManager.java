// Stand-in for the maker's helper library (written for this project from the plug-in's calls): SQLite
// files in a plug-in's data folder and MySQL/MariaDB servers, by name; a failed connection gives null.
package eu.fenvilix.mrlibcore.database;

import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.bukkit.plugin.Plugin;

public final class MrLibDatabaseManager {
    private static final Map<String, MrLibDatabase> DATABASES = new LinkedHashMap<>();

    private MrLibDatabaseManager() { }

    public static synchronized MrLibDatabase registerSQLite(Plugin plugin, String fileName) {
        plugin.getDataFolder().mkdirs();
        File file = new File(plugin.getDataFolder(), fileName);
        return register(plugin.getName(), "jdbc:sqlite:" + file.getAbsolutePath(), new Properties());
    }

    public static synchronized MrLibDatabase registerMySQL(String name, String host, int port, String database, String user, String password) {
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", password);
        p.setProperty("connectTimeout", "5000");
        return register(name, "jdbc:mariadb://" + host + ":" + port + "/" + database, p);
    }

    private static MrLibDatabase register(String name, String url, Properties props) {
        unregister(name);
        try {
            Connection c = DriverManager.getConnection(url, props);
            MrLibDatabase db = new MrLibDatabase(name, c);
            DATABASES.put(name, db);
            MrLibConsoleSayer.MrSay_Success("Database " + name + " connected (" + url.split("\\?")[0] + ")");
            return db;
        } catch (SQLException e) {
            MrLibConsoleSayer.MrSay_Error("Database " + name + " could not connect: " + e.getMessage());
            return null;
        }
    }

    public static synchronized MrLibDatabase getDatabase(String name) {
        return DATABASES.get(name);
    }

    public static synchronized void unregister(String name) {
        MrLibDatabase db = DATABASES.remove(name);
        if (db != null) db.close();
    }

    public static synchronized void closeAll() {
        DATABASES.values().forEach(MrLibDatabase::close);
        DATABASES.clear();
    }
}
