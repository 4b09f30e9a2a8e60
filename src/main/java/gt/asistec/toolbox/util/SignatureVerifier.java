package gt.asistec.toolbox.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verificación de FIRMA de artefactos.
 *
 * El toolbox verifica con la clave PÚBLICA EMBEBIDA (recurso interno); sin una
 * firma válida, el artefacto se rechaza.
 *
 * Si NO hay clave pública embebida, la verificación está DESACTIVADA (no se
 * bloquea nada).
 * Acepta clave RSA (SHA256withRSA) o Ed25519 según el PEM embebido.
 */
public final class SignatureVerifier {

    private SignatureVerifier() {}

    /** Recurso y encabezados PEM de la clave pública embebida. */
    private static final String PUB_KEY_RESOURCE = "/gt/asistec/toolbox/keys/asistec-artifact-pub.pem";
    private static final String BEGIN_MARK = "-----BEGIN PUBLIC KEY-----";
    private static final String END_MARK   = "-----END PUBLIC KEY-----";

    /**
     * The loaded flag is separate from publicKey because null ("no key") is also a cached result.
     * Both are volatile for the double-checked read in key().
     */
    private static volatile boolean loaded = false;
    private static volatile PublicKey publicKey;
    /**
     * This only limits the notice. It is not synchronized, so concurrent first calls may each
     * print it.
     */
    private static volatile boolean warned = false;

    /** true si hay clave pública embebida (verificación ACTIVA). */
    public static boolean isConfigured() {
        return key() != null;
    }

    /**
     * Verifica la firma de un archivo.
     * Sin clave pública embebida → no sabemos verificar: se informa y se sigue
     * (no rompe el flujo). Con clave pública: exige firma válida o lanza
     * SecurityException.
     *
     * @param file        el artefacto (bytes exactos descargados)
     * @param signatureB64 la firma en Base64, puede ser null
     * @param what        nombre amigable del artefacto (para mensajes)
     */
    public static void verify(Path file, String signatureB64, String what) {
        PublicKey key = key();
        if (key == null) {
            if (!warned) {
                warned = true;
                System.out.println("[firma] verificación de firma DESACTIVADA (sin clave pública embebida).");
            }
            return;
        }
        // Once a key is embedded, a missing signature is a rejection, not a skip.
        if (signatureB64 == null || signatureB64.isBlank()) {
            throw new SecurityException("Artefacto sin firma (requerida): " + what);
        }
        try {
            // Trim allows a trailing newline in the signature text. Invalid Base64 throws
            // IllegalArgumentException, which the generic catch turns into a SecurityException.
            byte[] sig = Base64.getDecoder().decode(signatureB64.trim());
            Signature verifier = Signature.getInstance(algorithmFor(key));
            verifier.initVerify(key);
            try (InputStream in = Files.newInputStream(file)) {
                // The file is streamed in 64 KiB (65536-byte) chunks, so a large artifact is never
                // held in memory whole.
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    verifier.update(buf, 0, n);
                }
            }
            if (!verifier.verify(sig)) {
                throw new SecurityException("Firma inválida del artefacto: " + what);
            }
        } catch (SecurityException se) {
            throw se;
        } catch (Exception e) {
            throw new SecurityException("No se pudo verificar la firma de " + what + ": " + e.getMessage());
        }
    }

    /** Algoritmo de firma según el tipo de clave pública. */
    private static String algorithmFor(PublicKey key) {
        String alg = key.getAlgorithm(); // "RSA", "Ed25519", "EdDSA", ...
        // A null algorithm name is treated as RSA.
        if (alg == null) return "SHA256withRSA";
        if (alg.toUpperCase().contains("RSA")) return "SHA256withRSA";
        if (alg.toUpperCase().contains("ED25519") || alg.toUpperCase().contains("EDDSA")) return "Ed25519";
        // Any other name is passed straight to Signature.getInstance. If it is unsupported,
        // verify() reports it as a SecurityException.
        return alg;
    }

    /** Carga perezosa (una vez) de la clave pública embebida. null si no hay. */
    private static PublicKey key() {
        // loaded is written after publicKey, so a thread that sees loaded == true also sees the
        // key.
        if (loaded) return publicKey;
        synchronized (SignatureVerifier.class) {
            if (loaded) return publicKey;
            publicKey = loadEmbeddedKey();
            loaded = true;
            return publicKey;
        }
    }

    private static PublicKey loadEmbeddedKey() {
        try (InputStream in = SignatureVerifier.class.getResourceAsStream(PUB_KEY_RESOURCE)) {
            if (in == null) return null; // no hay clave embebida → desactivado
            String pem = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // This strips the PEM header, footer and all whitespace, leaving the Base64 DER
            // SubjectPublicKeyInfo.
            String b64 = pem.replaceAll(BEGIN_MARK, "").replaceAll(END_MARK, "").replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(b64);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
            // Probar RSA primero, luego Ed25519 (según el PEM real).
            for (String algorithm : new String[] { "RSA", "Ed25519", "EdDSA" }) {
                try {
                    return KeyFactory.getInstance(algorithm).generatePublic(spec);
                } catch (Exception ignored) { /* siguiente algoritmo */ }
            }
            // Any load failure returns null, which leaves verification disabled for the whole
            // process.
            System.err.println("[firma] clave pública embebida inválida (no es RSA ni Ed25519).");
            return null;
        } catch (Exception e) {
            System.err.println("[firma] no se pudo cargar la clave pública embebida: " + e.getMessage());
            return null;
        }
    }
}
