package gt.asistec.toolbox.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Ejecución de scripts PowerShell (Windows). */
public final class PowerShellUtil {

    private PowerShellUtil() {}

    /** Escapa un texto para un literal PowerShell entre comillas simples. */
    public static String quote(String s) {
        return s == null ? "" : s.replace("'", "''");
    }

    private static ProcessBuilder builder(String script) {
        return new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-Command", script);
    }

    /** Ejecuta el script sin esperar resultado (best-effort: nunca lanza). */
    public static void run(String script) {
        try {
            Process p = builder(script).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        } catch (Exception e) {
            System.err.println("[PowerShell] no se pudo ejecutar: " + e.getMessage());
        }
    }

    /** Ejecuta el script pasándole {@code stdin} por la entrada estándar y devuelve su salida. */
    public static String runCapture(String script, String stdin) throws Exception {
        Process p = builder(script).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // La salida se lee aparte: así el tope de 60 s y el cierre forzado valen aunque el
        // script no termine o no cierre su salida.
        CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return out.get(5, TimeUnit.SECONDS);
    }
}
