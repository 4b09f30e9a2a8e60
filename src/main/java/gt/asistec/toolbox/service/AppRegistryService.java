package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Registry;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Descarga y parsea el registro de apps desde el backend, o desde el JSON
 * local embebido.
 */
public class AppRegistryService {

    /**
     * One shared mapper. Jackson allows concurrent reads with a configured ObjectMapper.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static class SessionExpiredException extends Exception {
        public SessionExpiredException(String msg) { super(msg); }
    }

    /** Carga el registro desde el backend y actualiza la sesión. */
    public List<AppInfo> loadFromServer() throws Exception {
        HttpResponse<String> response = ApiService.get("/api/registry");

        // A separate exception type lets callers tell session expiry apart from other failures.
        if (response.statusCode() == 401) {
            throw new SessionExpiredException("Sesión expirada. Inicie sesión nuevamente.");
        }
        if (response.statusCode() != 200) {
            throw new Exception("Error al obtener registro del servidor (" + response.statusCode() + ")");
        }

        Registry registry = mapper.readValue(response.body(), Registry.class);
        // The session is refreshed from the registry's user before apps are enriched.
        if (registry.user != null) AuthService.refreshSession(registry.user);
        // apps must be present in the response, because enrich iterates it.
        enrich(registry.apps);
        return registry.apps;
    }

    /**
     * Toma el estado fresco de una sola app: del servidor si hay sesión, si no
     * del JSON local.
     * <p>Devuelve {@code null} si la app no existe en el registro.
     */
    public AppInfo loadAppFresh(String appId) throws Exception {
        // The whole registry is loaded to pick one app. With a session this hits the server and
        // can throw SessionExpiredException.
        List<AppInfo> apps = AuthService.isLoggedIn() ? loadFromServer() : loadFromMock();
        for (AppInfo a : apps) {
            // A null appId never matches, so the result is null.
            if (appId != null && appId.equals(a.id)) return a;
        }
        return null;
    }

    /** Carga el registro de ejemplo embebido en el JAR. */
    public List<AppInfo> loadFromMock() throws Exception {
        try (InputStream in = getClass().getResourceAsStream(
                "/gt/asistec/toolbox/mock/registry.json")) {
            // getResourceAsStream returns null for a missing resource.
            if (in == null) throw new IllegalStateException("registry.json mock no encontrado");
            Registry registry = mapper.readValue(in, Registry.class);
            enrich(registry.apps);
            return registry.apps;
        }
    }

    /**
     * Cruza las apps del registro con las versiones instaladas de la base local.
     * App self ("asistec-toolbox") toma su versión desde AppConfig.
     */
    private void enrich(List<AppInfo> apps) throws SQLException {
        Map<String, String> installed = loadInstalledVersions();
        for (AppInfo app : apps) {
            // The toolbox's own version comes from the running build, not from the database.
            if (SelfUpdateService.TOOLBOX_APP_ID.equals(app.id)) {
                app.installedVersion = AppConfig.TOOLBOX_VERSION;
                continue;
            }
            // Apps without a row get null, meaning not installed. With duplicate app_id rows, the
            // last row read wins.
            app.installedVersion = installed.get(app.id);
        }
    }

    private Map<String, String> loadInstalledVersions() throws SQLException {
        Map<String, String> result = new HashMap<>();
        try (Statement s = LocalDatabase.get().createStatement();
             ResultSet rs = s.executeQuery("SELECT app_id, version FROM installed_apps")) {
            while (rs.next()) result.put(rs.getString("app_id"), rs.getString("version"));
        }
        return result;
    }
}
