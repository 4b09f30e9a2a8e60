package gt.asistec.toolbox.service;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Detección y cierre de procesos por ruta de instalación, vía {@link ProcessHandle}.
 */
public class AppProcessService {

    private AppProcessService() {}

    /**
     * ¿Hay algún proceso corriendo con {@code installDir} en su línea de comandos? La ruta
     * debe seguir con un separador, una comilla o el fin: una carpeta hermana cuyo nombre
     * empieza igual (p. ej. {@code <app>-pro}) es otra app.
     */
    public static boolean isRunning(Path installDir) {
        return !matching(installDir).isEmpty();
    }

    /**
     * Cierra todos los procesos cuyo comando contiene {@code installDir}: primero un
     * cierre normal y, si no salen a tiempo, uno forzado.
     *
     * @return {@code true} si al volver ningún proceso sigue corriendo.
     */
    public static boolean closeRunning(Path installDir) {
        for (ProcessHandle ph : matching(installDir)) {
            // destroy asks for a normal exit and waits up to 6 s, then forces it and waits 6 s
            // more. The worst case is about 12 s per process, plus the 0.8 s pause.
            ph.destroy();
            try {
                ph.onExit().get(6, TimeUnit.SECONDS);
            } catch (Exception notClosing) {
                ph.destroyForcibly();
                try { ph.onExit().get(6, TimeUnit.SECONDS); }
                catch (Exception stillThere) { /* se comprueba abajo con isRunning */ }
            }
        }
        // Breve margen antes de volver a comprobar.
        try {
            Thread.sleep(800);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
        }
        return !isRunning(installDir);
    }

    private static List<ProcessHandle> matching(Path installDir) {
        Pattern needle = Pattern.compile(Pattern.quote(
                installDir.toAbsolutePath().normalize().toString().toLowerCase()) + "([\\\\/\"']|$)");
        long myPid = ProcessHandle.current().pid();
        // Se excluye el propio proceso.
        return ProcessHandle.allProcesses()
                .filter(ph -> ph.pid() != myPid)
                .filter(ph -> {
                    ProcessHandle.Info info = ph.info();
                    // Falls back to the executable path when the full command line is unavailable.
                    // With neither, the result is "", which never matches.
                    String cmd = info.commandLine().orElse(info.command().orElse(""));
                    return cmd != null && needle.matcher(cmd.toLowerCase()).find();
                })
                .toList();
    }
}
