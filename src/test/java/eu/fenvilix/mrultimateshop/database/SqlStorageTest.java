/*
 * The tests write a Database section into config.yml under a fresh temporary root, boot the test
 * server on that root, and check its console log and the tables through their own JDBC
 * connections. The SQLite file is opened only after the server's try block has ended. The MariaDB
 * test drops the tables first and is skipped outside CI when no server answers. The last test
 * disables only this plug-in and checks that the database object it registered reports closed.
 */
package eu.fenvilix.mrultimateshop.database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import eu.fenvilix.mrlibcore.database.MrLibDatabase;
import eu.fenvilix.mrlibcore.database.MrLibDatabaseManager;
import eu.fenvilix.mrultimateshop.TestServer;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Database.Type sqlite and mysql: the plug-in connects through MrLibCore and creates its tables. */
class SqlStorageTest {
    /**
     * Lower case, to match the names tables() lower-cases.
     */
    static final List<String> TABLES = List.of("player_statistics", "demand_tracking", "chest_shops");
    // The local MariaDB that .ci/run creates; environment variables or system properties change it.
    static final String HOST = setting("MUS_MYSQL_HOST", "localhost");
    /**
     * Read once when the class loads, so a value that is not a number makes every test in the
     * class fail.
     */
    static final int PORT = Integer.parseInt(setting("MUS_MYSQL_PORT", "3306"));
    static final String DATABASE = setting("MUS_MYSQL_DATABASE", "mrultimateshop_test");
    static final String USER = setting("MUS_MYSQL_USER", "mrultimateshop");
    static final String PASSWORD = setting("MUS_MYSQL_PASSWORD", "mrultimateshop");

    /**
     * JUnit gives each test method its own empty folder, so no config or database carries over
     * between tests.
     */
    @TempDir
    File root;

    static String setting(String name, String fallback) {
        // A system property wins over the environment variable, and the fallback is used only when
        // both are absent.
        String value = System.getProperty(name, System.getenv(name));
        return value != null ? value : fallback;
    }

    /** Writes the Database section into config.yml, then starts the stand-in server. */
    TestServer start(Map<String, Object> database) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        // Each key becomes a path under MrUltimateShop.Database, so the nested MySQL map ends up
        // under MrUltimateShop.Database.MySQL.
        database.forEach((key, value) -> config.set("MrUltimateShop.Database." + key, value));
        // Saved before TestServer.start, so the server started on root finds it.
        config.save(new File(root, "plugins/MrUltimateShop/config.yml"));
        return TestServer.start(root);
    }

    static Set<String> tables(Connection c) throws SQLException {
        Set<String> names = new HashSet<>();
        // Only real tables of the connection's current catalog are listed, which for MariaDB is
        // the test database; names are lower-cased because drivers may report them in another
        // case.
        try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, "%", new String[] {"TABLE"})) {
            while (rs.next()) names.add(rs.getString("TABLE_NAME").toLowerCase());
        }
        return names;
    }

    static Connection mysql() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
    }

    @Test
    void sqliteCreatesTheTablesInTheDataFoldersFile() throws Exception {
        try (TestServer t = start(Map.of("Type", "sqlite"))) {
            String log = t.output();
            assertTrue(log.contains("MrUltimateShop connected to SQLite database!"), log);
        }
        File file = new File(root, "plugins/MrUltimateShop/ultimateshop.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // containsAll lets the database hold other tables as well; the second tables call only
            // builds the failure message.
            assertTrue(tables(c).containsAll(TABLES), tables(c).toString());
        }
    }

    @Test
    void mysqlCreatesTheTablesInTheLocalMariaDb() throws Exception {
        try (Connection c = mysql(); Statement s = c.createStatement()) {
            // Dropping the tables first means the check below passes only if the plug-in created
            // them on this run.
            for (String table : TABLES) s.executeUpdate("DROP TABLE IF EXISTS " + table);
        } catch (SQLException e) {
            // Outside CI a machine without the local MariaDB skips this test; under CI it fails.
            assumeTrue("true".equals(System.getenv("CI")), "no MariaDB here: " + e.getMessage());
            // Reached only when CI is "true"; otherwise assumeTrue has already aborted the test as
            // skipped.
            throw e;
        }
        // The port goes in as an int, next to strings for the other keys.
        try (TestServer t = start(Map.of("Type", "mysql", "MySQL", Map.of("Host", HOST, "Port", PORT,
                "Database", DATABASE, "Username", USER, "Password", PASSWORD)))) {
            String log = t.output();
            assertTrue(log.contains("MrUltimateShop connected to MySQL database!"), log);
            try (Connection c = mysql()) {
                assertTrue(tables(c).containsAll(TABLES), tables(c).toString());
            }
        }
    }

    @Test
    void unreachableMysqlIsReportedAndTheShopRunsOnYaml() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed at the end of the
        // block, so nothing should be listening there when the plug-in tries to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Only Host and Port are set, with no Database, Username or Password keys.
        try (TestServer t = start(Map.of("Type", "mysql", "MySQL", Map.of("Host", "localhost", "Port", port)))) {
            String log = t.output();
            assertTrue(log.contains("Failed to connect to MySQL! Using YAML instead."), log);
            assertTrue(log.contains("MrUltimateShop enabled!"), log);
            String answer = t.run("join Steve", "as Steve shop", "view Steve");
            assertTrue(answer.contains("View: "), answer);
        }
    }

    @Test
    void onDisableClosesTheConnection() throws Exception {
        try (TestServer t = start(Map.of("Type", "sqlite"))) {
            // The SQLite database is registered under the plug-in's name.
            MrLibDatabase db = MrLibDatabaseManager.getDatabase("MrUltimateShop");
            assertTrue(db.isConnected());
            // Only MrUltimateShop is disabled, not MrLibCore, whose onDisable would close every
            // database. The db fetched above is still checked even if it has been dropped from the
            // registry.
            Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("MrUltimateShop"));
            assertFalse(db.isConnected());
        }
    }
}
