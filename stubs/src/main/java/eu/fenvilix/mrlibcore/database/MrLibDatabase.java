// Stand-in for the maker's helper library (written for this project from the plug-in's calls): one SQL
// database reached over JDBC.
package eu.fenvilix.mrlibcore.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MrLibDatabase {
    private final String name;
    private final Connection connection;

    MrLibDatabase(String name, Connection connection) {
        this.name = name;
        this.connection = connection;
    }

    public String getName() { return name; }
    public Connection getConnection() { return connection; }

    public boolean isConnected() {
        try {
            return !connection.isClosed() && connection.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }

    /** Creates the table if it is not there; the column definitions are used as given. */
    public boolean createTable(String table, String columns) {
        try (Statement s = connection.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
            return true;
        } catch (SQLException e) {
            org.bukkit.Bukkit.getLogger().warning("[MrLibCore] Could not create table " + table + ": " + e.getMessage());
            return false;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException ignored) {
        }
    }
}
