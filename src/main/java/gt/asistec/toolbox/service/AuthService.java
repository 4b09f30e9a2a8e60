package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.JsonNode;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.model.User;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Session state is static and shared by every caller: the user lives in memory, while the token,
 * account, channel and name persist in AppConfig.
 */
public class AuthService {

    private static final com.fasterxml.jackson.databind.ObjectMapper MAPPER =
            new com.fasterxml.jackson.databind.ObjectMapper();

    private static User currentUser = null;

    /**
     * Login response from the backend contains { token, user }.
     * We ignore unknown fields to keep this resilient.
     */
    @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true)
    private static class LoginResponse {
        public String token;
        public User user;
    }

    /**
     * Every failure is thrown as an Exception whose message is shown to the user. On success the
     * config is saved before currentUser is set. A response without a user still succeeds and
     * returns null.
     */
    public static User login(String email, String password) throws Exception {
        Map<String, String> body = Map.of("email", email, "password", password);

        HttpResponse<String> response;
        try {
            // The timeout, connect, unknown-host and TLS exceptions are all IOException
            // subclasses, so they must be caught before IOException or they could not be reached.
            response = ApiService.post("/api/auth/login", body);
        } catch (java.net.http.HttpTimeoutException te) {
            throw new Exception("El servidor no respondio a tiempo. Revisa tu conexion a Internet e intenta de nuevo.");
        } catch (java.net.ConnectException | java.net.UnknownHostException ce) {
            throw new Exception("No se pudo conectar con el servidor. Revisa tu conexion a Internet.");
        } catch (javax.net.ssl.SSLException se) {
            // Falla del stack TLS (handshake), distinta de un error de red plano.
            throw new Exception("Error de seguridad TLS al conectar (posible antivirus/proxy interceptando SSL). Detalle: " + se.getMessage());
        } catch (IOException io) {
            throw new Exception("Fallo de red al conectar con el servidor: " + io.getMessage());
        }

        // Codes 401 and 429 are tested before the 500-and-up and non-200 catch-alls so that each
        // gets its own message.
        if (response.statusCode() == 401) {
            throw new Exception("Credenciales incorrectas");
        }
        if (response.statusCode() == 429) {
            throw new Exception("Demasiados intentos. Espera unos minutos e intenta de nuevo.");
        }
        if (response.statusCode() >= 500) {
            throw new Exception("Servidor no disponible. Reintenta en unos minutos.");
        }
        if (response.statusCode() != 200) {
            throw new Exception("Error del servidor (" + response.statusCode() + ")");
        }

        LoginResponse lr;
        try {
            lr = MAPPER.readValue(response.body(), LoginResponse.class);
        } catch (Exception parse) {
            throw new Exception("Respuesta del servidor inválida. Reintenta en unos minutos.");
        }
        // A 200 without a non-blank token counts as failure, and nothing is written to the config.
        if (lr == null || lr.token == null || lr.token.isBlank()) {
            throw new Exception("Respuesta del servidor inválida (sin token).");
        }

        // Persist the bearer token.
        AppConfig.set(AppConfig.AUTH_TOKEN, lr.token);
        // Cuenta del usuario; la usa la re-verificación de contraseña.
        AppConfig.set(AppConfig.ACCOUNT, email != null ? email : "");
        // A missing channel or name is stored as an empty string, which overwrites the previous
        // session's value.
        AppConfig.set(AppConfig.CHANNEL, (lr.user != null && lr.user.channel != null) ? lr.user.channel : "");
        AppConfig.set(AppConfig.USER_NAME, (lr.user != null && lr.user.name != null) ? lr.user.name : "");
        AppConfig.save();

        currentUser = lr.user;
        return currentUser;
    }

    /**
     * Updates the stored channel/name and the in-memory session from the given user.
     *
     * @return true if the channel changed.
     */
    public static boolean refreshSession(User user) {
        if (user == null) return false;

        String prevChannel = AppConfig.channel();

        // A blank channel or name keeps the stored value instead of clearing it.
        if (user.channel != null && !user.channel.isBlank()) {
            AppConfig.set(AppConfig.CHANNEL, user.channel);
        }
        if (user.name != null && !user.name.isBlank()) {
            AppConfig.set(AppConfig.USER_NAME, user.name);
        }
        try {
            AppConfig.save();
        } catch (Exception ignored) {
            // Sesión en memoria debe seguir disponible aunque falle disco.
        }

        // This fills in a missing email from the stored account, and it changes the caller's
        // object.
        if (user.email == null || user.email.isBlank()) {
            user.email = AppConfig.get(AppConfig.ACCOUNT, "");
        }

        currentUser = user;

        // If the new channel is blank, now equals prevChannel, so the result is false. The
        // comparison ignores case: "Beta" and "beta" count as no change.
        String now = (user.channel != null && !user.channel.isBlank()) ? user.channel : prevChannel;
        return now != null && !now.equalsIgnoreCase(prevChannel == null ? "" : prevChannel);
    }

    public static void logout() throws IOException {
        // Values are blanked, not removed. isLoggedIn treats a blank token as logged out.
        AppConfig.set(AppConfig.AUTH_TOKEN, "");
        AppConfig.set(AppConfig.ACCOUNT, "");
        AppConfig.set(AppConfig.CHANNEL, "");
        AppConfig.set(AppConfig.USER_NAME, "");
        AppConfig.save();
        currentUser = null;
    }

    /**
     * Re-verifica la contraseña actual contra el backend (re-login con la cuenta
     * de la sesión). La contraseña nunca se persiste — solo cruza la red para
     * validarla.
     *
     * @return null si la contraseña es correcta; mensaje de error en caso contrario.
     */
    public static String verifyPassword(String password) {
        String account = currentAccount();
        if (account == null || account.isBlank())
            return "No se pudo identificar la cuenta. Cierra sesión y vuelve a iniciar sesión.";
        try {
            // Success overwrites the token, account, channel, name and currentUser, just like a
            // fresh login. A wrong password returns login's message, for example "Credenciales
            // incorrectas".
            login(account, password);   // éxito → token/cuenta refrescados; devuelve null
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Cuenta (email) de la sesión actual, para la re-verificación de contraseña.
     * Orden de fuentes:
     *  1) AppConfig["account"] (persistido en cada login).
     *  2) login en vivo (currentUser.email).
     *  3) claim `sub` (email) decodificado del JWT bearer.
     */
    public static String currentAccount() {
        String account = AppConfig.get(AppConfig.ACCOUNT, "");
        if (account == null || account.isBlank()) {
            if (currentUser != null && currentUser.email != null && !currentUser.email.isBlank())
                account = currentUser.email;
            else
                account = subjectFromToken(AppConfig.get(AppConfig.AUTH_TOKEN, ""));
            if (account != null && !account.isBlank()) {
                // The account found is written back so later calls find it at the first source.
                // Save failures are ignored.
                try { AppConfig.set(AppConfig.ACCOUNT, account); AppConfig.save(); } catch (Exception ignored) {}
            }
        }
        return account == null || account.isBlank() ? "" : account;
    }

    /** Extrae el claim {@code sub} (email) del payload de un JWT, sin validar firma. */
    private static String subjectFromToken(String token) {
        // Returns null for an empty token, fewer than two segments, or any decode or parse error.
        if (token == null || token.isBlank()) return null;
        String[] parts = token.split("\\.");
        if (parts.length < 2) return null;
        try {
            String json = new String(Base64.getUrlDecoder().decode(padBase64(parts[1])),
                    StandardCharsets.UTF_8);
            JsonNode sub = MAPPER.readTree(json).get("sub");
            return (sub != null && !sub.isNull()) ? sub.asText() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This restores the base64 padding that JWT segments leave out. For example, length 10 gives
     * 10 % 4 = 2, so "==" is appended. A remainder of 1 is left as is, and the decode then fails.
     */
    private static String padBase64(String s) {
        return switch (s.length() % 4) {
            case 2 -> s + "==";
            case 3 -> s + "=";
            default -> s;
        };
    }

    /**
     * Only a non-blank stored token is checked. currentUser and token expiry are not.
     */
    public static boolean isLoggedIn() {
        String token = AppConfig.get(AppConfig.AUTH_TOKEN, "");
        return token != null && !token.isBlank();
    }

    public static User getCurrentUser() {
        return currentUser;
    }
}
