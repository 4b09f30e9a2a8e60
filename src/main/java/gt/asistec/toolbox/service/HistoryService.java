/*
 * Writes audit rows into the local history table and reads them back newest first, through the
 * connection from LocalDatabase.get(). Both methods catch SQLException and only log it to stderr,
 * so record never interrupts its caller and loadAll still returns a list.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.HistoryEntry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Escribe y lee entradas en el audit log local ({@code history} table).
 */
public class HistoryService {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private HistoryService() {}

    public static void record(String appId, String appName, String action,
                              String version, boolean success, String errorMessage) {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement("""
                INSERT INTO history (app_id, app_name, action, version, success, error_message, occurred_at)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """)) {
            ps.setString(1, appId);
            ps.setString(2, appName);
            ps.setString(3, action);
            ps.setString(4, version);
            // Success is stored as the integer 1 or 0, and loadAll maps any non-zero value back to
            // true.
            ps.setInt(5, success ? 1 : 0);
            ps.setString(6, errorMessage);
            // The timestamp is epoch milliseconds taken at write time, and loadAll sorts on it.
            ps.setLong(7, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            // history es best-effort: el fallo solo se loguea.
            System.err.println("[history] no se pudo registrar: " + e.getMessage());
        }
    }

    /** Lee los últimos {@code limit} eventos, del más reciente al más antiguo. */
    public static List<HistoryEntry> loadAll(int limit) {
        List<HistoryEntry> out = new ArrayList<>();
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT * FROM history ORDER BY occurred_at DESC LIMIT ?")) {
            // The limit binds to LIMIT ?, so 50 yields at most the 50 newest rows.
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new HistoryEntry(
                            rs.getLong("id"),
                            rs.getString("app_id"),
                            rs.getString("app_name"),
                            rs.getString("action"),
                            rs.getString("version"),
                            rs.getInt("success") != 0,
                            rs.getString("error_message"),
                            rs.getLong("occurred_at")
                    ));
                }
            }
        } catch (SQLException e) {
            // On failure the caller gets the rows read before the error, or an empty list.
            System.err.println("[history] no se pudo leer: " + e.getMessage());
        }
        return out;
    }
}
