package gt.asistec.toolbox.service;

import gt.asistec.toolbox.util.AppLifecycle;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public class SelfUpdateService {

    public static final String TOOLBOX_APP_ID = "asistec-toolbox";

    /** Ruta del JAR (o directorio de clases) que está ejecutando esta instancia. */
    public static Path resolveCurrentJar() throws Exception {
        // When classes run unpackaged this is a directory, not a JAR; callers check for that.
        return Path.of(SelfUpdateService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** Java del mismo runtime que ejecuta ahora; si no se encuentra, el del PATH. */
    private static String resolveLauncher(boolean windows) {
        String home = System.getProperty("java.home");
        if (home != null && !home.isBlank()) {
            // On Windows javaw is used so the relaunched app opens without a console window.
            Path p = Path.of(home, "bin", windows ? "javaw.exe" : "java");
            if (Files.exists(p)) return p.toAbsolutePath().toString();
        }
        return windows ? "javaw" : "java";
    }

    /**
     * Descarga la nueva versión a un temporal (con tracking de progreso),
     * lanza el script que reemplaza el JAR actual y cierra la app.
     */
    public static void applyUpdate(String downloadUrl, String checksum, String signature,
                                    Consumer<DownloadService.Progress> onProgress) throws Exception {
        Path currentJar = resolveCurrentJar();
        // A fresh folder per update; the update script deletes it at the end.
        Path tempDir = Files.createTempDirectory("toolbox-update-");
        Path newJar = tempDir.resolve("asistec-toolbox-new.jar");
        try {
            // get() blocks until the download (checked against checksum and signature) finishes or
            // fails.
            DownloadService.downloadTracked(downloadUrl, checksum, signature, newJar, onProgress).get();
        } catch (Exception e) {
            // deleteIfExists only removes an empty directory; if anything remains it throws,
            // masking the download error.
            Files.deleteIfExists(tempDir);   // la descarga fallida ya borró su .part
            throw e;
        }

        // Every non-Windows platform takes the bash path.
        switch (PlatformUtil.CURRENT) {
            case WINDOWS -> launchWindowsUpdater(currentJar, newJar);
            default      -> launchUnixUpdater(currentJar, newJar);
        }

        // The app must exit after the script starts: the script waits on this PID before copying
        // over the running JAR.
        AppLifecycle.exit();
    }

    private static void launchWindowsUpdater(Path currentJar, Path newJar) throws Exception {
        // El bat:
        //   1. Espera a que termine el PID de ESTA JVM con `tasklist`.
        //   2. Si después de 20s sigue vivo => `taskkill /F`.
        //   3. Copia el JAR nuevo con reintentos y relanza.
        //   4. Registra los pasos en toolbox-update.log.
        //   5. Borra el JAR descargado, a sí mismo y su carpeta temporal.
        long pid = ProcessHandle.current().pid();
        // The script sits in the temp folder so its final rmdir can remove that folder along with
        // it.
        Path script = newJar.getParent().resolve("toolbox-update.bat");
        String javaw = resolveLauncher(true);
        // Log en la carpeta del JAR actual.
        String log = currentJar.toAbsolutePath().getParent().resolve("toolbox-update.log").toString();
        // CRLF endings for cmd. Each value is set as "VAR=value" so paths with spaces stay intact.
        String bat = "@echo off\r\n"
                   + "set \"PID=" + pid + "\"\r\n"
                   + "set \"NEWJAR=" + newJar.toAbsolutePath() + "\"\r\n"
                   + "set \"CURJAR=" + currentJar.toAbsolutePath() + "\"\r\n"
                   + "set \"JAVAW=" + javaw + "\"\r\n"
                   + "set \"LOG=" + log + "\"\r\n"
                   + "echo [%date% %time%] inicio update, esperando PID %PID% > \"%LOG%\"\r\n"
                   // :waitloop con tope: si después de 20s el PID no murió,
                   // taskkill /F y seguir.
                   + "set /a TRIES=0\r\n"
                   + ":waitloop\r\n"
                   + "tasklist /FI \"PID eq %PID%\" 2>NUL | find /I \"%PID%\" >NUL\r\n"
                   + "if errorlevel 1 goto dead\r\n"
                   + "set /a TRIES+=1\r\n"
                   + "if %TRIES% geq 20 goto forcekill\r\n"
                   + "timeout /t 1 /nobreak >NUL\r\n"
                   + "goto waitloop\r\n"
                   + ":forcekill\r\n"
                   + "echo [%time%] el PID no murio en 20s; taskkill /F >> \"%LOG%\"\r\n"
                   + "taskkill /F /PID %PID% >NUL 2>&1\r\n"
                   + "timeout /t 2 /nobreak >NUL\r\n"
                   + ":dead\r\n"
                   + "echo [%time%] proceso viejo cerrado; copiando jar nuevo >> \"%LOG%\"\r\n"
                   + "timeout /t 1 /nobreak >NUL\r\n"
                   // Bucle de copy con hasta 15 intentos.
                   + "set /a CTRIES=0\r\n"
                   + ":copyloop\r\n"
                   + "copy /Y \"%NEWJAR%\" \"%CURJAR%\" >NUL 2>>\"%LOG%\"\r\n"
                   + "if not errorlevel 1 goto copyok\r\n"
                   + "set /a CTRIES+=1\r\n"
                   + "echo [%time%] copy intento %CTRIES% fallo (antivirus reteniendo el jar?) >> \"%LOG%\"\r\n"
                   + "if %CTRIES% geq 15 goto copyfail\r\n"
                   + "timeout /t 2 /nobreak >NUL\r\n"
                   + "goto copyloop\r\n"
                   + ":copyok\r\n"
                   + "echo [%time%] copy OK; relanzando version nueva >> \"%LOG%\"\r\n"
                   + "goto launch\r\n"
                   + ":copyfail\r\n"
                   + "echo [%time%] copy FALLO tras 15 intentos; relanzo la version ANTERIOR (revisar antivirus) >> \"%LOG%\"\r\n"
                   + ":launch\r\n"
                   + "start \"\" \"%JAVAW%\" " + PlatformUtil.toolboxJvmArgsString()
                   + " -jar \"%CURJAR%\" --updated\r\n"
                   + "del \"%NEWJAR%\"\r\n"
                   + "del \"%~f0\" & rmdir \"%~dp0\"\r\n";
        Files.writeString(script, bat);
        // El bat se lanza con `start /b` para que siga corriendo tras cerrar esta JVM.
        new ProcessBuilder("cmd.exe", "/c", "start", "/b", "\"\"", script.toAbsolutePath().toString())
                .start();
    }

    private static void launchUnixUpdater(Path currentJar, Path newJar) throws Exception {
        long pid = ProcessHandle.current().pid();
        Path script = newJar.getParent().resolve("toolbox-update.sh");
        String launcher = resolveLauncher(false);
        // Single quotes are escaped as '\'' for the shell, e.g. /a/b's becomes '/a/b'\''s' once
        // wrapped.
        String cur = currentJar.toAbsolutePath().toString().replace("'", "'\\''");
        String nw  = newJar.toAbsolutePath().toString().replace("'", "'\\''");
        String jv  = launcher.replace("'", "'\\''");
        // Espera con tope de 20s (luego kill -9), copia con hasta 5 intentos, relanza y
        // borra el JAR descargado, el script y su carpeta temporal.
        String sh = "#!/bin/bash\n"
                  + "PID=" + pid + "\n"
                  + "i=0\n"
                  + "while kill -0 \"$PID\" 2>/dev/null; do\n"
                  + "  i=$((i+1))\n"
                  + "  if [ \"$i\" -ge 20 ]; then kill -9 \"$PID\" 2>/dev/null; sleep 2; break; fi\n"
                  + "  sleep 1\n"
                  + "done\n"
                  + "sleep 1\n"
                  + "c=0\n"
                  + "until cp -f '" + nw + "' '" + cur + "'; do\n"
                  + "  c=$((c+1)); if [ \"$c\" -ge 5 ]; then break; fi; sleep 1\n"
                  + "done\n"
                  + "'" + jv + "' " + PlatformUtil.toolboxJvmArgsString() + " -jar '" + cur + "' --updated &\n"
                  + "rm -f -- '" + nw + "' \"$0\"\n"
                  + "rmdir -- \"${0%/*}\"\n";
        Files.writeString(script, sh);
        script.toFile().setExecutable(true);
        // Started while this JVM is alive; the script then waits with kill -0 until this PID is
        // gone (at most 20s before kill -9).
        new ProcessBuilder("bash", script.toAbsolutePath().toString()).start();
    }
}
