package gt.asistec.toolbox.util;

/**
 * Almacenamiento de tokens con protección a nivel de SO.
 * Windows: protege con DPAPI vía PowerShell (ProtectedData, ámbito CurrentUser) y guarda
 * el token cifrado con el prefijo {@link #ENC_PREFIX}. Otros SO: devuelve el texto tal cual.
 *
 * NOTA: el texto se entrega al script por la entrada estándar (no por argumento) y, al
 * protegerse con CurrentUser, el resultado solo es desprotegible por el mismo usuario.
 */
public final class TokenStore {

    public static final String ENC_PREFIX = "dpapi:";

    private TokenStore() {}

    /** true si corremos en Windows (DPAPI disponible). */
    private static boolean isWindows() {
        return PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS;
    }

    /** Cifra (en Windows) y devuelve el texto a guardar; en otros SO devuelve el texto plano. */
    public static String protect(String plain) {
        // Null or blank input yields "", never a prefixed value.
        if (plain == null || plain.isBlank()) return "";
        if (!isWindows()) return plain; // sin cifrado fuera de Windows
        try {
            String script = "Add-Type -AssemblyName System.Security;"
                    + "$p=[Console]::In.ReadToEnd();"
                    + "$b=[Text.Encoding]::UTF8.GetBytes($p);"
                    + "$e=[Security.Cryptography.ProtectedData]::Protect($b,$null,'CurrentUser');"
                    + "[Console]::Out.Write([Convert]::ToBase64String($e));";
            // The token goes in on standard input, not as an argument.
            String b64 = PowerShellUtil.runCapture(script, plain);
            // On failure the plain text is returned without the prefix, and unprotect() reads it
            // back unchanged.
            if (b64 == null || b64.isBlank()) return plain; // no se pudo cifrar: degradación controlada
            // The stored value is "dpapi:" followed by the Base64 DPAPI blob.
            return ENC_PREFIX + b64.trim();
        } catch (Exception ignored) {
            return plain; // degradación: mejor tener sesión que perderla
        }
    }

    /** Descifra un valor leído del config; si no tiene el prefijo, se asume plano (compat). */
    public static String unprotect(String stored) {
        if (stored == null || stored.isBlank()) return "";
        if (!stored.startsWith(ENC_PREFIX)) return stored; // compat con tokens guardados en plano
        // The remaining Base64 text is returned as is. It is not decrypted here.
        if (!isWindows()) return stored.substring(ENC_PREFIX.length()); // SO sin DPAPI: solo se quita el prefijo
        try {
            String script = "Add-Type -AssemblyName System.Security;"
                    + "$s=[Console]::In.ReadToEnd();"
                    + "$e=[Convert]::FromBase64String($s.Trim());"
                    + "$b=[Security.Cryptography.ProtectedData]::Unprotect($e,$null,'CurrentUser');"
                    + "[Console]::Out.Write([Text.Encoding]::UTF8.GetString($b));";
            String plain = PowerShellUtil.runCapture(script, stored.substring(ENC_PREFIX.length()));
            // Trim removes surrounding whitespace from the output, including any at the ends of
            // the token itself.
            return plain == null ? "" : plain.trim();
        } catch (Exception ignored) {
            // Any failure yields "", the same result as having no stored token.
            return ""; // no se pudo descifrar (otro usuario/PC o corrupto)
        }
    }
}
