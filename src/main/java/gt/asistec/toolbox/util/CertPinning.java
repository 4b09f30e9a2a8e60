/*
 * Lets an HttpClient.Builder enforce public-key pinning when a pin list is bundled as a resource.
 * loadPins reads the list and normalises each entry to lowercase hex SHA-256. apply wraps the
 * platform's default X.509 trust manager so that a server chain must both pass normal validation
 * and contain a certificate whose key hash, computed by spkiSha256, is in that set. With no
 * resource, or only blank and comment lines, apply returns the builder unchanged. A malformed list
 * or any setup failure surfaces as IllegalStateException.
 */
package gt.asistec.toolbox.util;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Fijado de certificados (pinning) por SHA-256 de la clave pública.
 *
 * Si hay una lista de pines embebida (una huella por línea, en hex o Base64), las
 * conexiones TLS, además de la validación normal, deben presentar algún certificado
 * cuya clave pública coincida. Sin lista embebida el pinning está DESACTIVADO.
 */
public final class CertPinning {

    /**
     * The leading '/' makes the path resolve from the class-path root rather than relative to this
     * package.
     */
    private static final String PINS_RESOURCE = "/gt/asistec/toolbox/keys/pins.txt";

    private CertPinning() {}

    /**
     * The pins are read again on every call. The builder passed in is configured through
     * sslContext and returned, so this must run before build().
     */
    public static HttpClient.Builder apply(HttpClient.Builder builder) {
        Set<String> pins = loadPins();
        if (pins.isEmpty()) return builder;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore initialises the factory with the JDK's default trust store.
            tmf.init((KeyStore) null);
            X509TrustManager system = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                // If the factory returns more than one X509TrustManager, the last one found is
                // kept.
                if (tm instanceof X509TrustManager x) system = x;
            }
            // This effectively final copy is needed because system is reassigned inside the loop
            // and could not be captured by the anonymous class.
            X509TrustManager base = system;
            X509TrustManager pinned = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                    // Client certificates get only the normal check; pins apply to server chains
                    // alone.
                    base.checkClientTrusted(chain, auth);
                }
                @Override public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                    // Standard chain validation runs first, so an untrusted chain fails with its
                    // own exception, and a pin match can never make an invalid chain acceptable.
                    base.checkServerTrusted(chain, auth);
                    // A match on any certificate in the chain is enough, whether leaf,
                    // intermediate or root. An intermediate's key pin therefore keeps working when
                    // the leaf certificate changes.
                    for (X509Certificate c : chain) {
                        if (pins.contains(spkiSha256(c))) return;
                    }
                    throw new CertificateException("El certificado del servidor no coincide con los pines embebidos.");
                }
                @Override public X509Certificate[] getAcceptedIssuers() { return base.getAcceptedIssuers(); }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers and a null random source mean no client certificate is offered and
            // the default SecureRandom is used. Only the pinned trust manager is installed.
            ctx.init(null, new TrustManager[] { pinned }, null);
            return builder.sslContext(ctx);
        } catch (Exception e) {
            // Setup failures are raised rather than falling back to the plain builder, which would
            // silently drop pinning while pins are configured.
            throw new IllegalStateException("No se pudo activar el pinning de certificados", e);
        }
    }

    /** SHA-256 (hex) de la clave pública del certificado. */
    private static String spkiSha256(X509Certificate c) throws CertificateException {
        try {
            // getEncoded() on an X.509 public key yields its DER SubjectPublicKeyInfo, which is
            // the same input the common "sha256/..." pin format hashes. HexFormat.of() emits
            // lowercase, matching the normalised set.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(c.getPublicKey().getEncoded()));
        } catch (Exception e) {
            // Wrapping the failure as CertificateException lets it propagate out of
            // checkServerTrusted as a handshake failure.
            throw new CertificateException(e);
        }
    }

    /** Pines embebidos normalizados a hex en minúsculas; vacío si no hay lista. */
    private static Set<String> loadPins() {
        try (InputStream in = CertPinning.class.getResourceAsStream(PINS_RESOURCE)) {
            if (in == null) return Set.of();
            // Each line is trimmed, and blank lines and '#' comments are skipped. A "sha256/"
            // prefix (7 characters) is stripped. Exactly 64 hex digits are lowercased; anything
            // else is decoded as Base64 and re-encoded as hex, so a 44-character Base64 form of a
            // 32-byte hash becomes 64 hex digits. The Set collapses duplicates.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                    .map(String::trim)
                    .filter(l -> !l.isEmpty() && !l.startsWith("#"))
                    .map(l -> l.startsWith("sha256/") ? l.substring(7) : l)
                    .map(l -> l.matches("[0-9a-fA-F]{64}") ? l.toLowerCase()
                            : HexFormat.of().formatHex(Base64.getDecoder().decode(l)))
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            // This also catches invalid Base64, which throws IllegalArgumentException, and read
            // errors from the stream.
            throw new IllegalStateException("Lista de pines embebida inválida", e);
        }
    }
}
