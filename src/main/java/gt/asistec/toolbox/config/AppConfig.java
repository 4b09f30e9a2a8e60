package gt.asistec.toolbox.config;

import gt.asistec.toolbox.util.FilePermissions;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.TokenStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/**
 * Process-wide configuration backed by config.properties in the app data dir. All access goes
 * through synchronized static methods. The auth token exists in clear text only in memory; on disk
 * only its protected form is kept.
 */
public class AppConfig {

    /**
     * Carga la versión del ToolBox desde el manifiesto del JAR (Implementation-Version).
     */
    public static final String TOOLBOX_VERSION = resolveVersion();

    private static String resolveVersion() {
        try {
            String v = AppConfig.class.getPackage().getImplementationVersion();
            // Falls back when no manifest version is available, as when running from unpacked
            // classes.
            return (v == null || v.isBlank()) ? "0.0.0-dev" : v;
        } catch (Exception e) {
            return "0.0.0-dev";
        }
    }

    public static final String SERVER_URL = "serverUrl";
    public static final String AUTO_UPDATE = "autoUpdate";
    public static final String SILENT_UPDATE = "silentUpdate";
    public static final String AUTO_START = "autoStart";
    public static final String AUTH_TOKEN = "authToken";       // legacy (texto plano; solo migración)
    public static final String AUTH_TOKEN_ENC = "authTokenEnc"; // token cifrado
    public static final String FIRST_RUN = "firstRun";
    public static final String CHANNEL = "channel";            // canal de la cuenta
    public static final String ACCOUNT = "account";            // cuenta
    public static final String USER_NAME = "userName";         // nombre del usuario
    public static final String DEVICE_ID = "deviceId";         // id estable de este equipo
    public static final String DEVICE_DESC = "deviceDescription"; // descripción del equipo

    // ── Self-update ─────────────────────────────────────────────────────────
    /** Último intento de self-update. */
    public static final String LAST_SELFUPDATE_ATTEMPT = "lastSelfUpdateAttempt";

    // ── Backend por defecto ─────────────────────────────────────────────────
    private static final String DEFAULT_SERVER = "https://server.orbit.example";

    private static final Properties props = new Properties();
    private static Path configFile;
    /** Token en claro, solo vive en memoria (desencriptado al cargar). El disco guarda AUTH_TOKEN_ENC. */
    private static String plainToken = "";
    private static boolean permsRestricted = false;

    /**
     * Merges the file into the existing properties without clearing them. If the file is missing,
     * every getter returns its default. This must run before save(), which needs configFile.
     */
    public static synchronized void load() throws IOException {
        Path dir = PlatformUtil.getAppDataDir();
        Files.createDirectories(dir);
        configFile = dir.resolve("config.properties");

        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                props.load(in);
            }
        }

        // Desencriptar/migrar el token en memoria. NO se escribe el claro al disco nunca.
        String enc = props.getProperty(AUTH_TOKEN_ENC);
        String legacy = props.getProperty(AUTH_TOKEN); // versiones viejas guardaban el token en claro
        boolean migrated = false;
        if (enc != null && !enc.isBlank()) {
            plainToken = TokenStore.unprotect(enc);
        } else if (legacy != null && !legacy.isBlank()) {
            // Token viejo en claro en el disco: lo leemos, lo re-ciframos y borramos la clave legacy.
            plainToken = legacy;
            props.setProperty(AUTH_TOKEN_ENC, TokenStore.protect(legacy));
            migrated = true;
        } else {
            plainToken = "";
        }
        // The legacy key is dropped even when an encrypted token already exists, so both forms
        // never coexist after load.
        if (props.remove(AUTH_TOKEN) != null) migrated = true; // asegurar que la clave plana ya no esté
        if (migrated) {
            // If this save fails, the clear legacy token stays on disk until the next successful
            // save().
            try { save(); } catch (IOException ignored) { /* se reintentará al siguiente save */ }
        }
    }

    public static synchronized String get(String key, String defaultValue) {
        // El token vive desencriptado en memoria; nunca se devuelve el cifrado.
        if (AUTH_TOKEN.equals(key)) {
            return (plainToken == null || plainToken.isBlank()) ? defaultValue : plainToken;
        }
        return props.getProperty(key, defaultValue);
    }

    public static synchronized boolean getBoolean(String key, boolean defaultValue) {
        String val = props.getProperty(key);
        // Any stored value other than "true" (case-insensitive) reads as false.
        return val == null ? defaultValue : Boolean.parseBoolean(val);
    }

    public static synchronized void set(String key, String value) {
        // Token: se guarda cifrado. Nunca texto plano en disco.
        if (AUTH_TOKEN.equals(key)) {
            // Null or blank clears the token and deletes the encrypted key. Like every set, this
            // stays in memory until save().
            plainToken = value == null ? "" : value;
            if (plainToken.isBlank()) props.remove(AUTH_TOKEN_ENC);
            else props.setProperty(AUTH_TOKEN_ENC, TokenStore.protect(plainToken));
            props.remove(AUTH_TOKEN); // purgar la clave plana legacy
            return;
        }
        // Properties rejects null values, so the value must not be null here.
        props.setProperty(key, value);
    }

    public static synchronized void set(String key, boolean value) {
        props.setProperty(key, String.valueOf(value));
    }

    /**
     * Rewrites the whole file from memory. Hand-written comments and key order are not kept.
     */
    public static synchronized void save() throws IOException {
        try (OutputStream out = Files.newOutputStream(configFile)) {
            props.store(out, "Orbit ToolBox");
        }
        // Restringir el archivo de credenciales (una vez por ejecución).
        if (!permsRestricted) {
            // Applied after the first successful write of this run; later saves skip it.
            FilePermissions.restrictToOwner(configFile);
            permsRestricted = true;
        }
    }

    // ── Convenience ──────────────────────────────────────────────────────────

    /**
     * URL del servidor. La app solo conecta por HTTPS — salvo loopback explícito
     * (localhost/127.0.0.1/::1) para testing local. Si viene una URL http:// no-loopback
     * (p. ej. entrada manual o config vieja), se descarta y se fuerza HTTPS.
     */
    public static String serverUrl() {
        String u = get(SERVER_URL, DEFAULT_SERVER);
        if (u == null) return DEFAULT_SERVER;
        u = u.trim();
        if (u.startsWith("https://")) return u;
        if (isLoopbackHttp(u)) return u;
        return DEFAULT_SERVER; // forzar HTTPS hacia el host real
    }

    /** true si la URL es http:// apuntando al loopback (permitido solo para testing local). */
    public static boolean isLoopbackHttp(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase();
        // El host debe terminar justo tras el prefijo (evita p. ej. "http://localhost.otro.example")
        for (String p : new String[] {"http://localhost", "http://127.0.0.1", "http://[::1]"}) {
            if (u.startsWith(p) && (u.length() == p.length() || "/:?#".indexOf(u.charAt(p.length())) >= 0)) {
                return true;
            }
        }
        return false;
    }

    public static boolean autoUpdate() { return getBoolean(AUTO_UPDATE, true); }
    public static boolean silentUpdate() { return getBoolean(SILENT_UPDATE, false); }
    public static boolean autoStart() { return getBoolean(AUTO_START, false); }
    public static boolean firstRun() { return getBoolean(FIRST_RUN, true); }
    public static String channel() { return get(CHANNEL, ""); }
    public static String userName() { return get(USER_NAME, ""); }
    public static String deviceDescription() { return get(DEVICE_DESC, ""); }

    /** Id estable de este equipo: platform-xxxxxxxx, generado una vez y persistido. */
    public static String deviceId() {
        String id = get(DEVICE_ID, "");
        if (id == null || id.isBlank()) {
            // Produces the classifier, a dash and 8 uppercase hex characters from a random UUID
            // (32 random bits). If save() fails, this id holds only for the current run, and a new
            // one is generated next time.
            id = PlatformUtil.platformClassifier() + "-"
                    + UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
            set(DEVICE_ID, id);
            try { save(); } catch (IOException ignored) {}
        }
        return id;
    }
}
