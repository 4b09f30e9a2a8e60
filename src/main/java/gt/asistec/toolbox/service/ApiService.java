/*
 * Sends GET and JSON POST requests to the backend through one shared HttpClient that passes
 * through CertPinning.apply and has a 10 second connect timeout, plus a 20 second timeout on each
 * request. Responses come back whatever their status, so callers check it themselves. resolveUrl
 * turns relative paths into server URLs, requireTrusted vets download targets against the
 * configured server, and parseBody maps a body onto a type with Jackson.
 */
package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.CertPinning;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Cliente HTTP del backend. Las rutas son relativas a {@link AppConfig#serverUrl()};
 * con sesión se envía el token bearer.
 */
public class ApiService {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final HttpClient HTTP = CertPinning.apply(HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))).build();

    private ApiService() {}

    public static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return HTTP.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> post(String path, Object body) throws IOException, InterruptedException {
        // The body is serialized with the shared Jackson mapper before the request is built, so a
        // serialization error is thrown before anything is sent.
        HttpRequest req = request(path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)))
                .build();
        return HTTP.send(req, HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(resolveUrl(path))).timeout(TIMEOUT);
        // The token is read from AppConfig on every request, so a login or logout applies without
        // rebuilding the client.
        if (AuthService.isLoggedIn()) b.header("Authorization", "Bearer " + AppConfig.get(AppConfig.AUTH_TOKEN, ""));
        return b;
    }

    /** URL absoluta http(s) tal cual; una relativa ("/files/x.7z") se resuelve contra el servidor. */
    public static String resolveUrl(String url) {
        if (url == null) return null;
        String lower = url.toLowerCase();
        // The scheme check ignores case, and the URL comes back unchanged.
        if (lower.startsWith("https://") || lower.startsWith("http://")) return url;
        // Trailing slashes are stripped from the base and exactly one slash is placed before the
        // path, so "files/x.7z" and "/files/x.7z" resolve to the same URL.
        String base = AppConfig.serverUrl().replaceAll("/+$", "");
        return base + (url.startsWith("/") ? url : "/" + url);
    }

    /**
     * Exige que el destino sea el host del servidor configurado, por HTTPS
     * (o http solo sobre loopback, como permite {@link AppConfig#isLoopbackHttp}).
     */
    public static void requireTrusted(URI uri) throws IOException {
        URI server = URI.create(AppConfig.serverUrl());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        // Only the host is compared, ignoring case, while port and path are not; a URI without a
        // scheme gets "" and never counts as secure.
        boolean sameHost = uri.getHost() != null && uri.getHost().equalsIgnoreCase(server.getHost());
        boolean secure = scheme.equals("https") || (scheme.equals("http") && AppConfig.isLoopbackHttp(uri.toString()));
        if (!sameHost || !secure) {
            throw new IOException("Destino no confiable (solo se descarga del servidor configurado): " + uri);
        }
    }

    public static <T> T parseBody(HttpResponse<String> response, Class<T> type) throws IOException {
        return MAPPER.readValue(response.body(), type);
    }
}
