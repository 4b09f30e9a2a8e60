/*
 * Keeps one shared SQLite connection to toolbox.db in the app data folder and creates the
 * installed_apps and history tables when they are missing. initialize closes any earlier
 * connection first, so calling it again reopens the database while CREATE TABLE IF NOT EXISTS
 * keeps existing rows. get returns null before initialize succeeds and after close, and every
 * method synchronizes on the class.
 */
package gt.asistec.toolbox.db;

import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base local SQLite (toolbox.db en la carpeta de datos): apps instaladas e historial.
 */
public final class LocalDatabase {

    /**
     * Shared by every caller of get; null whenever no database is open.
     */
    private static Connection connection;

    private LocalDatabase() {}

    public static synchronized void initialize() throws Exception {
        close();
        Files.createDirectories(PlatformUtil.getAppDataDir());
        // If opening fails, the field stays null because close already ran above.
        connection = DriverManager.getConnection(
                "jdbc:sqlite:" + PlatformUtil.getAppDataDir().resolve("toolbox.db"));
        try (Statement s = connection.createStatement()) {
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS installed_apps (
                        app_id       TEXT PRIMARY KEY,
                        app_name     TEXT,
                        version      TEXT,
                        install_path TEXT,
                        installed_at INTEGER
                    )""");
            s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS history (
                        id            INTEGER PRIMARY KEY AUTOINCREMENT,
                        app_id        TEXT,
                        app_name      TEXT,
                        action        TEXT,
                        version       TEXT,
                        success       INTEGER,
                        error_message TEXT,
                        occurred_at   INTEGER
                    )""");
        }
    }

    public static synchronized Connection get() {
        return connection;
    }

    public static synchronized void close() {
        if (connection == null) return;
        // Close errors are ignored and the field is cleared anyway, so a later initialize always
        // starts fresh.
        try { connection.close(); } catch (SQLException ignored) {}
        connection = null;
    }
}
