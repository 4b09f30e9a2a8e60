package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.util.PlatformUtil;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reporta al portal el inventario de aplicaciones instaladas vía ToolBox.
 *
 * <p>Cada envío es la vista completa de este equipo: datos del dispositivo
 * más la lista de apps registradas en la BD local.</p>
 *
 * <ul>
 *   <li>{@link #reportAsync()} corre en un único hilo daemon dedicado.</li>
 *   <li>{@link #reportHeartbeat()} reenvía la vista si pasan +24h desde el
 *       último reporte.</li>
 * </ul>
 */
public class InventoryService {

    /** Un solo hilo daemon para los reportes. */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(task -> {
        // Daemon, so a queued or running report never keeps the JVM alive at exit; a report still
        // pending then is simply dropped.
        Thread t = new Thread(task, "inventory-reporter");
        t.setDaemon(true);
        return t;
    });

    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Cada cuánto reenviar la vista aunque no haya cambios. */
    private static final long HEARTBEAT_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /**
     * Starts at class-load time, so the first heartbeat fires only 24h after load; any earlier
     * report needs an explicit reportAsync(). The field is volatile because callers and the
     * reporter thread read and write it from different threads.
     */
    private static volatile long lastReportMs = System.currentTimeMillis();

    /** Reporta el inventario en el hilo dedicado. Nunca lanza. */
    public static void reportAsync() {
        // The clock is reset before the task is queued, so a report that later returns early (no
        // session) or fails still postpones the next heartbeat by a full 24h.
        lastReportMs = System.currentTimeMillis();
        EXEC.submit(() -> {
            try {
                report();
            } catch (Exception e) {
                // Un fallo de reporte no afecta al toolbox.
                System.err.println("[Inventario] no se pudo reportar: " + e.getMessage());
            }
        });
    }

    /**
     * Reenvía la vista si pasaron +24h desde el último reporte.
     *
     * <p>{@link #reportAsync()} actualiza {@code lastReportMs}, de modo que su
     * propio envío resetea el reloj.</p>
     */
    public static void reportHeartbeat() {
        long since = System.currentTimeMillis() - lastReportMs;
        // ">=" means exactly 24h already triggers a resend.
        if (since >= HEARTBEAT_INTERVAL_MS) {
            reportAsync();
        }
    }

    /** Arma el JSON de vista y lo envía. Se ejecuta en el hilo reporter. */
    private static void report() throws Exception {
        // The session is checked when the task runs on the reporter thread, not when it is queued.
        if (!AuthService.isLoggedIn()) return; // sin sesión no hay a quién reportar

        Map<String, Object> body = snapshot();
        HttpResponse<String> resp = ApiService.post("/api/inventario", body);
        if (resp.statusCode() == 200) {
            @SuppressWarnings("unchecked")
            List<Object> apps = (List<Object>) body.get("apps");
            System.out.println("[Inventario] reportado OK (" + apps.size() + " app(s))");
        } else {
            System.err.println("[Inventario] respuesta " + resp.statusCode() + ": " + resp.body());
        }
    }

    /** Construye la vista completa (device + apps) a partir de la BD local. */
    public static Map<String, Object> snapshot() {
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("deviceId", AppConfig.deviceId());
        device.put("description", AppConfig.deviceDescription());
        device.put("hostname", hostname());
        device.put("os", PlatformUtil.osKey());
        device.put("osVersion", osVersion());
        device.put("toolboxVersion", AppConfig.TOOLBOX_VERSION);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("device", device);
        body.put("apps", loadApps());
        return body;
    }

    /** Lee las apps instaladas (excluye el propio toolbox) de la BD local. */
    private static List<Map<String, Object>> loadApps() {
        List<Map<String, Object>> apps = new ArrayList<>();
        String channel = AppConfig.channel();
        String sql = "SELECT app_id, version, install_path, installed_at FROM installed_apps";
        try (Statement s = LocalDatabase.get().createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                String appId = rs.getString("app_id");
                if (SelfUpdateService.TOOLBOX_APP_ID.equals(appId)) continue; // el propio toolbox no se reporta

                long ms = rs.getLong("installed_at");
                // installed_at holds epoch milliseconds, formatted in the machine's zone without
                // an offset, e.g. 0 read in UTC becomes "1970-01-01 00:00:00". A SQL NULL reads as
                // 0 through getLong.
                String ts = TS_FMT.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()));

                Map<String, Object> a = new LinkedHashMap<>();
                a.put("appId", appId);
                a.put("version", rs.getString("version"));
                // The channel is read once per snapshot and applied to every app.
                a.put("channel", channel);
                a.put("path", folderName(rs.getString("install_path")));
                a.put("status", "installed");
                a.put("installedAt", ts);
                // updatedAt repeats installedAt because the query reads no separate update time.
                a.put("updatedAt", ts);
                apps.add(a);
            }
        } catch (SQLException e) {
            // Si la consulta falla se reporta lo leído hasta ese punto.
            System.err.println("[Inventario] error leyendo apps instaladas: " + e.getMessage());
        }
        return apps;
    }

    /**
     * Nombre de la carpeta destino a partir del install_path: el último
     * segmento de la ruta, o {@code ""} si no hay ruta o no se puede leer.
     */
    private static String folderName(String installPath) {
        if (installPath == null || installPath.isBlank()) return "";
        try {
            // Path.of can throw on characters the platform rejects, and getFileName is null for a
            // root. For example, "C:\Apps\Foo" yields "Foo".
            Path name = Path.of(installPath).getFileName();
            return name == null ? "" : name.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Nombre del equipo, con fallback. Se prueba primero la variable de entorno
     * ({@code COMPUTERNAME} en Windows / {@code HOSTNAME} en Linux), y
     * {@code InetAddress.getLocalHost()} queda solo como último recurso, con un
     * timeout corto porque la resolución puede tardar.
     */
    private static String hostname() {
        String env = System.getenv("COMPUTERNAME");
        if (env == null || env.isBlank()) env = System.getenv("HOSTNAME");
        if (env != null && !env.isBlank()) return env;
        try {
            // The lookup runs on the common pool with a 2s cap. On timeout it keeps running in the
            // background and its result is discarded.
            String h = java.util.concurrent.CompletableFuture
                    .supplyAsync(() -> {
                        try { return java.net.InetAddress.getLocalHost().getHostName(); }
                        catch (Exception e) { return null; }
                    })
                    .get(2, java.util.concurrent.TimeUnit.SECONDS);
            if (h != null && !h.isBlank()) return h;
        } catch (Exception e) {
            System.out.println("[Inventory] hostname con timeout/fallo: " + e.getMessage());
        }
        System.out.println("[Inventory] hostname = desconocido (revisar red/DNS del equipo)");
        return "desconocido";
    }

    /** Versión legible del SO. */
    private static String osVersion() {
        String name = System.getProperty("os.name", "");
        String ver = System.getProperty("os.version", "");
        // trim keeps a single property from leaving a stray space; with both missing the result is
        // "".
        return (name + " " + ver).trim();
    }
}
