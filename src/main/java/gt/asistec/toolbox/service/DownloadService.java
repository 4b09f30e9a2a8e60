package gt.asistec.toolbox.service;

import gt.asistec.toolbox.util.CertPinning;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.SignatureVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Descarga asíncrona de instaladores con reporte de PROGRESO (bytes,
 * velocidad, ETA) y verificación SHA-256 en streaming.
 *
 * Seguridad de red (follow-redirects manual):
 *  - Las URLs se resuelven contra la apiBase ({@link ApiService#resolveUrl}).
 *  - {@link #HTTP} no sigue redirects por sí mismo; se siguen hasta
 *    {@link #MAX_REDIRECTS} saltos MANUALMENTE, validando CADA destino con
 *    {@link ApiService#requireTrusted(URI)}.
 *
 * Verificación de integridad:
 *  - Tras la descarga completa se verifica el SHA-256 del {@code .part}. Si difiere
 *    se BORRA y la descarga falla.
 *  - Sin checksum válido en modo dev se tolera; en prod un checksum válido es
 *    obligatorio ANTES de aceptar el archivo.
 */
public class DownloadService {

    // NEVER: los redirects se siguen manualmente en sendFollowingTrustedRedirects.
    private static final HttpClient HTTP = CertPinning.apply(HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)).build();

    /** Tope de redirects HTTP. Evita bucles infinitos. */
    private static final int MAX_REDIRECTS = 5;

    /** Progreso rico. {@code fraction} = -1 cuando el tamaño total es desconocido. */
    public record Progress(long bytesRead, long totalBytes, double fraction,
                           double bytesPerSec, long etaSeconds) {}

    public static CompletableFuture<Path> download(String url, String checksum,
                                                   Path destFile,
                                                   Consumer<Double> onProgress) {
        // Same as the signature overload, with the signature set to null.
        return download(url, checksum, null, destFile, onProgress);
    }

    public static CompletableFuture<Path> download(String url, String checksum,
                                                   String signature,
                                                   Path destFile,
                                                   Consumer<Double> onProgress) {
        // The Double callback receives 0.0 instead of -1 when the total size is unknown.
        return downloadTracked(url, checksum, signature, destFile,
                onProgress == null ? null
                        : p -> onProgress.accept(p.fraction() < 0 ? 0.0 : p.fraction()));
    }

    public static CompletableFuture<Path> downloadTracked(String url, String checksum,
                                                          Path destFile,
                                                          Consumer<Progress> onProgress) {
        return downloadTracked(url, checksum, null, destFile, onProgress);
    }

    public static CompletableFuture<Path> downloadTracked(String url, String checksum,
                                                          String signature,
                                                          Path destFile,
                                                          Consumer<Progress> onProgress) {
        return CompletableFuture.supplyAsync(() -> {
            // Bytes go to a sibling file, for example setup.exe.part. destFile is replaced only
            // after the checksum and signature pass.
            Path part = destFile.resolveSibling(destFile.getFileName() + ".part");
            try {
                String absUrl = ApiService.resolveUrl(url);
                HttpResponse<InputStream> resp = sendFollowingTrustedRedirects(absUrl);
                if (resp.statusCode() != 200) {
                    // The body is closed to release the connection. The catch below then deletes
                    // any .part file.
                    try { resp.body().close(); } catch (Exception ignored) {}
                    throw new IOException("HTTP " + resp.statusCode() + " descargando: " + absUrl);
                }

                // This is -1 when the header is absent. Every size-based figure below then reports
                // -1.
                long contentLength = resp.headers().firstValueAsLong("Content-Length").orElse(-1);

                MessageDigest digest = MessageDigest.getInstance("SHA-256");

                Files.createDirectories(destFile.getParent());
                long downloaded = 0;
                final long start = System.nanoTime();
                long lastT = start, lastB = 0;
                try (InputStream in = resp.body(); OutputStream out = Files.newOutputStream(part)) {
                    byte[] buf = new byte[32768];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        digest.update(buf, 0, len);
                        downloaded += len;
                        long now = System.nanoTime();
                        // Reports are sent at most once every 200 ms. Speed covers only the last
                        // interval. For example, 1,000,000 bytes in 0.25 s gives 4,000,000 B/s,
                        // and 8,000,000 bytes remaining gives an ETA of 2 s.
                        if (onProgress != null && (now - lastT) >= 200_000_000L) { // ~5 Hz
                            double dt = (now - lastT) / 1e9;
                            double speed = (downloaded - lastB) / dt;
                            // This is capped at 1.0 in case more bytes arrive than Content-Length
                            // announced.
                            double frac = contentLength > 0
                                    ? Math.min((double) downloaded / contentLength, 1.0) : -1;
                            // Requiring speed above 1 B/s keeps the ETA from becoming huge or
                            // infinite.
                            long eta = (contentLength > 0 && speed > 1)
                                    ? (long) ((contentLength - downloaded) / speed) : -1;
                            onProgress.accept(new Progress(downloaded, contentLength, frac, speed, eta));
                            lastT = now;
                            lastB = downloaded;
                        }
                    }
                }
                // A final report is always sent, even for downloads shorter than 200 ms. The 0.001
                // s floor avoids division by zero. Speed here is the average over the whole
                // download.
                if (onProgress != null) {
                    double totalDt = Math.max((System.nanoTime() - start) / 1e9, 0.001);
                    onProgress.accept(new Progress(downloaded, contentLength,
                            contentLength > 0 ? 1.0 : -1, downloaded / totalDt, 0));
                }

                // ── Integridad: verificar SHA-256 ANTES de promover el archivo ──
                verifyChecksum(digest, checksum, part);
                // Firma: se verifica ANTES de mover el archivo.
                SignatureVerifier.verify(part, signature, absUrl);

                // REPLACE_EXISTING overwrites any earlier file at destFile.
                Files.move(part, destFile, StandardCopyOption.REPLACE_EXISTING);
                return destFile;
            } catch (IOException | InterruptedException | NoSuchAlgorithmException e) {
                try { Files.deleteIfExists(part); } catch (Exception ignored) {}
                throw new RuntimeException(e.getMessage(), e);
            } catch (RuntimeException re) {
                try { Files.deleteIfExists(part); } catch (Exception ignored) {}
                throw re;
            }
        });
    }

    /**
     * Envía un GET con manejo manual de redirects: hasta {@link #MAX_REDIRECTS} saltos,
     * validando CADA URI con {@link ApiService#requireTrusted(URI)} antes de pedirla.
     * Devuelve la primera respuesta que no es redirect (body en streaming) o lanza si
     * se excede el tope.
     */
    private static HttpResponse<InputStream> sendFollowingTrustedRedirects(String absUrl)
            throws IOException, InterruptedException {
        URI uri = URI.create(absUrl);
        // hop runs from 0 to MAX_REDIRECTS, which allows at most 6 requests: the original plus 5
        // redirects. A sixth redirect throws.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // The first URI is checked as well, not only the redirect targets.
            ApiService.requireTrusted(uri);                 // host de confianza, cada salto
            HttpRequest req = HttpRequest.newBuilder(uri).GET().build();
            HttpResponse<InputStream> resp =
                    HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
            int sc = resp.statusCode();
            if (sc != 301 && sc != 302 && sc != 303 && sc != 307 && sc != 308)
                return resp;                                // respuesta final (200 u error)
            // The redirect body is closed before the next request so its connection is not left
            // open.
            try { resp.body().close(); } catch (Exception ignored) {}
            String loc = resp.headers().firstValue("Location").orElseThrow(
                    () -> new IOException("Redirect " + sc + " sin cabecera Location"));
            uri = uri.resolve(loc);                         // relativo o absoluto
        }
        throw new IOException("Demasiados redirects (" + MAX_REDIRECTS
                + ") descargando: " + absUrl);
    }

    /**
     * Verifica un archivo ya descargado contra su checksum SHA-256.
     *
     * @return true si el archivo existe y su SHA-256 coincide con {@code checksum};
     *         false si difiere o no existe. Sin checksum válido, true solo en modo dev.
     */
    public static boolean verifyFile(Path file, String checksum) {
        try {
            if (file == null || !Files.exists(file)) return false;
            String hex = normalizeHex(checksum);
            // Without a valid checksum the file is never read, and the result depends only on dev
            // mode.
            if (hex == null) return PlatformUtil.isDev();   // sin sha: tolerado solo en modo dev

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[32768];
                int len;
                while ((len = in.read(buf)) != -1) digest.update(buf, 0, len);
            }
            // formatHex produces lowercase, so the comparison ignores case to accept uppercase
            // expected values.
            return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(hex);
        } catch (Exception e) {
            return false;
        }
    }

    /** Extrae el hex SHA-256 de un checksum ("sha256:..." o crudo); null si no es válido. */
    private static String normalizeHex(String checksum) {
        if (checksum == null || checksum.isBlank()) return null;
        // The "sha256:" prefix (7 characters) is matched case-sensitively. "SHA256:…" fails the
        // 64-hex pattern and yields null.
        String hex = checksum.startsWith("sha256:") ? checksum.substring(7) : checksum;
        return hex.matches("[0-9a-fA-F]{64}") ? hex : null;
    }

    private static void verifyChecksum(MessageDigest digest, String expected, Path file)
            throws IOException {
        String hex = normalizeHex(expected);
        if (hex == null) {
            // Checksum ausente o inválido: en modo dev se tolera; en PROD es crítico.
            if (PlatformUtil.isDev()) return;
            // In production the .part file is deleted before throwing, so a file without a
            // checksum is never promoted.
            Files.deleteIfExists(file);
            throw new IOException("Descarga crítica sin checksum SHA-256 válido del servidor (recibido: " + expected + ").");
        }
        // digest() finishes and resets the digest, so it can be called only once per download.
        String actual = HexFormat.of().formatHex(digest.digest());
        if (!actual.equalsIgnoreCase(hex)) {
            Files.deleteIfExists(file);
            throw new IOException("Checksum SHA-256 no coincide.\nEsperado: " + hex + "\nObtenido:  " + actual);
        }
    }
}
