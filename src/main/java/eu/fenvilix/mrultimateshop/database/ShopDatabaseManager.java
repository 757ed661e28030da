/*
 * Chooses the plugin's storage back end from the config and, for MySQL or SQLite, opens the
 * connection through the database library and creates the needed tables. The storage type is read
 * once in the constructor and the database field is fixed there; it stays null for any other type
 * or when the connection fails, which the messages describe as falling back to YAML.
 * isUsingDatabase reports whether the rest of the plugin should use the database, and close
 * unregisters the connection under the plugin's name.
 */
package eu.fenvilix.mrultimateshop.database;

import eu.fenvilix.mrlibcore.database.MrLibDatabase;
import eu.fenvilix.mrlibcore.database.MrLibDatabaseManager;
import eu.fenvilix.mrlibcore.utils.MrLibConsoleSayer;
import eu.fenvilix.mrultimateshop.MrUltimateShop;

import org.bukkit.configuration.file.FileConfiguration;

public class ShopDatabaseManager {

    private final MrUltimateShop plugin;
    private final String storageType;
    private final MrLibDatabase database;

    public ShopDatabaseManager(MrUltimateShop plugin) {
        this.plugin = plugin;
        // Lowercased so "MySQL" or "SQLITE" in the config also match; a missing key means "yml".
        this.storageType = plugin.getConfig().getString("MrUltimateShop.Database.Type", "yml").toLowerCase();
        
        // storageType must be set before initializeDatabase runs, since that method branches on
        // the field.
        if ("mysql".equals(storageType) || "sqlite".equals(storageType)) {
            this.database = initializeDatabase();
            if (database != null) {
                // Tables are created only once a connection exists; after a failed connection the
                // database stays null and nothing is created.
                createTables();
            }
        } else {
            this.database = null;
        }
    }

    private MrLibDatabase initializeDatabase() {
        FileConfiguration config = plugin.getConfig();
        
        if ("mysql".equals(storageType)) {
            String host = config.getString("MrUltimateShop.Database.MySQL.Host", "localhost");
            int port = config.getInt("MrUltimateShop.Database.MySQL.Port", 3306);
            String dbName = config.getString("MrUltimateShop.Database.MySQL.Database", "ultimateshop");
            String username = config.getString("MrUltimateShop.Database.MySQL.Username", "root");
            String password = config.getString("MrUltimateShop.Database.MySQL.Password", "");
            
            // Registered under the plugin's name, the same key close passes to unregister.
            MrLibDatabase db = MrLibDatabaseManager.registerMySQL(plugin.getName(), host, port, dbName, username, password);
            if (db != null) {
                MrLibConsoleSayer.MrSay_Success("MrUltimateShop connected to MySQL database!");
                return db;
            } else {
                MrLibConsoleSayer.MrSay_Error("Failed to connect to MySQL! Using YAML instead.");
                return null;
            }
        } else if ("sqlite".equals(storageType)) {
            String fileName = config.getString("MrUltimateShop.Database.SQLite.FileName", "ultimateshop.db");
            // Receives the plugin itself rather than its name, together with the configured file
            // name.
            MrLibDatabase db = MrLibDatabaseManager.registerSQLite(plugin, fileName);
            if (db != null) {
                MrLibConsoleSayer.MrSay_Success("MrUltimateShop connected to SQLite database!");
                return db;
            } else {
                MrLibConsoleSayer.MrSay_Error("Failed to connect to SQLite! Using YAML instead.");
                return null;
            }
        }
        
        return null;
    }

    private void createTables() {
        // Guards against a null database even though the constructor only calls this after a
        // successful connection.
        if (database == null) return;
        
        // Tabulka pro player statistics
        database.createTable("player_statistics", 
            "uuid VARCHAR(36) PRIMARY KEY, " +
            "items_bought INTEGER DEFAULT 0, " +
            "items_sold INTEGER DEFAULT 0, " +
            "money_spent DOUBLE DEFAULT 0.0, " +
            "money_earned DOUBLE DEFAULT 0.0");
        
        // Tabulka pro demand tracking
        database.createTable("demand_tracking",
            "item_key VARCHAR(255) PRIMARY KEY, " +
            "demand_level DOUBLE DEFAULT 1.0, " +
            "last_update BIGINT NOT NULL");
        
        // Tabulka pro chest shops
        database.createTable("chest_shops",
            "shop_key VARCHAR(255) PRIMARY KEY, " +
            "owner_uuid VARCHAR(36) NOT NULL, " +
            "world VARCHAR(100) NOT NULL, " +
            "x INTEGER NOT NULL, " +
            "y INTEGER NOT NULL, " +
            "z INTEGER NOT NULL, " +
            "item_data TEXT, " +
            "buy_price DOUBLE, " +
            "sell_price DOUBLE, " +
            "stock INTEGER DEFAULT 0");
        
        MrLibConsoleSayer.MrSay_Success("MrUltimateShop database tables created/verified!");
    }

    public boolean isUsingDatabase() {
        // Needs both a created database and a live connection, so a dropped connection also makes
        // this false.
        return database != null && database.isConnected();
    }

    public void close() {
        if (database != null) {
            // Only unregisters when a database was created; for YAML storage close does nothing.
            MrLibDatabaseManager.unregister(plugin.getName());
        }
    }
}
