package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.PowerShellUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Gestiona el inicio automático con el sistema operativo.
 *
 * Windows  → acceso directo .lnk en la carpeta de inicio (sin ventana de CMD)
 * macOS    → archivo .plist cargado con launchctl
 * Linux    → entrada .desktop de autostart
 *
 * Instancias dev y prod usan nombres de archivo distintos, por lo que
 * pueden tener el inicio automático activo de forma independiente.
 */
public class StartupService {

    // ── Interfaz pública ──────────────────────────────────────────────────────

    public static boolean isEnabled() {
        // Reports only the saved config flag, not whether the startup file is present, so a file
        // removed by hand still reads as enabled.
        return AppConfig.autoStart();
    }

    public static void enable() throws IOException, URISyntaxException {
        enable(resolveJarPath());
    }

    public static void enable(String jarPath) throws IOException {
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            enableWindowsShortcut(jarPath);
        } else {
            String     javaExe     = resolveJavaExecutable();
            Path       startupFile = getStartupFile();
            Files.createDirectories(startupFile.getParent());
            Files.writeString(startupFile, buildContent(javaExe, jarPath));
            // With RunAtLoad set in the plist, loading the agent here also starts a process right
            // away, not only at next login.
            if (PlatformUtil.CURRENT == PlatformUtil.OS.MAC && Files.exists(startupFile)) {
                runSilently("launchctl", "load", startupFile.toString());
            }
        }
        // The flag is stored only after the file or shortcut was written, so an IOException above
        // leaves AUTO_START unchanged; launchctl failures do not stop it.
        AppConfig.set(AppConfig.AUTO_START, true);
        AppConfig.save();
    }

    public static void disable() throws IOException {
        Path startupFile = getStartupFile();
        // Unloading needs the plist path, so it must happen before the file is deleted.
        if (PlatformUtil.CURRENT == PlatformUtil.OS.MAC && Files.exists(startupFile)) {
            runSilently("launchctl", "unload", startupFile.toString());
        }
        Files.deleteIfExists(startupFile);
        // Borrar .bat antiguo si existe
        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            Files.deleteIfExists(getWindowsLegacyBat());
        }
        // deleteIfExists does not fail when nothing exists, so disabling always ends with the flag
        // cleared.
        AppConfig.set(AppConfig.AUTO_START, false);
        AppConfig.save();
    }

    // ── Windows: .lnk vía PowerShell (javaw.exe, sin ventana CMD) ────────────

    private static void enableWindowsShortcut(String jarPath) throws IOException {
        String    javaw   = resolveJavaExecutable();  // javaw.exe
        // Incluir el flag de entorno dev en los argumentos del .lnk
        String    envArg  = PlatformUtil.isDev() ? "-Dasistec.env=dev " : "";
        // The jar path is quoted so paths with spaces stay one argument; envArg carries its own
        // trailing space.
        String    args    = envArg + PlatformUtil.toolboxJvmArgsString() + " -jar \"" + jarPath + "\" --minimized";
        // WorkingDirectory = carpeta del jar
        Path      jarDir  = Path.of(jarPath).toAbsolutePath().getParent();
        Path      lnk     = getStartupFile();

        // Borrar .bat antiguo si existe
        Files.deleteIfExists(getWindowsLegacyBat());
        Files.createDirectories(lnk.getParent());

        // Cargar el icono .ico si está disponible junto al jar
        Path   ico     = jarDir != null ? jarDir.resolve("icon.ico") : null;
        String iconLine = (ico != null && Files.exists(ico))
                ? "$s.IconLocation='" + PowerShellUtil.quote(ico.toAbsolutePath().toString()) + "';"
                : "";
        String workDir = jarDir != null
                ? "$s.WorkingDirectory='" + PowerShellUtil.quote(jarDir.toString()) + "';"
                : "";

        // Java has no API to write .lnk files, so the shortcut is built through the WScript.Shell
        // COM object; every path and argument goes into a single-quoted literal after
        // PowerShellUtil.quote.
        String ps =
                "$w=New-Object -ComObject WScript.Shell;" +
                "$s=$w.CreateShortcut('" + PowerShellUtil.quote(lnk.toAbsolutePath().toString()) + "');" +
                "$s.TargetPath='"        + PowerShellUtil.quote(javaw) + "';" +
                "$s.Arguments='"         + PowerShellUtil.quote(args)  + "';" +
                workDir +
                "$s.Description='AsisTec ToolBox';" +
                iconLine +
                "$s.Save();";

        PowerShellUtil.run(ps);
    }

    private static Path getWindowsLegacyBat() {
        String suffix = PlatformUtil.isDev() ? " (dev)" : "";
        // Uses the same dev suffix as the .lnk, so dev and prod each remove only their own old
        // .bat.
        return PlatformUtil.getStartupDir().resolve("AsisTec ToolBox" + suffix + ".bat");
    }

    // ── Rutas del archivo de inicio ───────────────────────────────────────────

    private static Path getStartupFile() {
        String suffix = PlatformUtil.isDev() ? " (dev)" : "";
        String slug   = PlatformUtil.isDev() ? "-dev" : "";
        return switch (PlatformUtil.CURRENT) {
            case WINDOWS -> PlatformUtil.getStartupDir().resolve("AsisTec ToolBox" + suffix + ".lnk");
            case LINUX   -> PlatformUtil.getStartupDir().resolve("asistec-toolbox" + slug + ".desktop");
            case MAC     -> PlatformUtil.getStartupDir().resolve("gt.asistec.toolbox" + slug + ".plist");
            // Any other OS gets a .bat name with the Linux-style slug.
            default      -> PlatformUtil.getStartupDir().resolve("asistec-toolbox" + slug + ".bat");
        };
    }

    // ── Rutas y comandos ─────────────────────────────────────────────────────

    private static String resolveJarPath() throws URISyntaxException {
        // toURI turns escapes such as %20 back into characters, so jar paths with spaces resolve.
        return Path.of(StartupService.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI())
                .toAbsolutePath().toString();
    }

    /**
     * Devuelve el ejecutable Java adecuado para el inicio automático.
     *
     * Windows → javaw.exe  (JVM sin ventana de consola)
     * Otros   → comando usado para ejecutar la app, java como fallback
     */
    private static String resolveJavaExecutable() {
        // command() can be empty; Windows then falls through to java.home, and other systems fall
        // back to "java".
        String cmd = ProcessHandle.current().info().command().orElse(null);

        if (PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS) {
            // Si ya se ejecuta como javaw.exe → usar directamente
            if (cmd != null && cmd.toLowerCase().endsWith("javaw.exe")) return cmd;
            // Si es java.exe → derivar javaw.exe del mismo directorio
            if (cmd != null && cmd.toLowerCase().endsWith("java.exe")) {
                // C:\jdk\bin\java.exe becomes C:\jdk\bin\javaw.exe; the match ignores case, and
                // the directory part is kept as written.
                String javaw = cmd.substring(0, cmd.length() - "java.exe".length()) + "javaw.exe";
                if (Files.exists(Path.of(javaw))) return javaw;
            }
            // Fallback: buscar en java.home
            Path jh = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
            if (Files.exists(jh)) return jh.toString();
            // A bare name depends on PATH when the shortcut runs at logon.
            return "javaw";
        }

        // Outside Windows the binary of the running process is reused, so login starts the same
        // JVM.
        return cmd != null ? cmd : "java";
    }

    private static String buildContent(String javaExe, String jarPath) {
        // En dev se pasa -Dasistec.env=dev
        String envArg = PlatformUtil.isDev() ? "-Dasistec.env=dev " : "";
        // JVM args centralizados en PlatformUtil
        String jvm    = PlatformUtil.toolboxJvmArgsString();
        // Label y nombre distintos para dev y prod
        String label       = PlatformUtil.isDev() ? "gt.asistec.toolbox.dev"  : "gt.asistec.toolbox";
        String desktopName = PlatformUtil.isDev() ? "AsisTec ToolBox (dev)"   : "AsisTec ToolBox";

        // Argumentos extra de ProgramArguments en plist (macOS)
        StringBuilder macExtra = new StringBuilder();
        // A plist needs each argument as its own string element, so the JVM args are listed one by
        // one rather than as the joined string.
        if (PlatformUtil.isDev()) macExtra.append("<string>-Dasistec.env=dev</string>\n            ");
        for (String arg : PlatformUtil.TOOLBOX_JVM_ARGS) {
            macExtra.append("<string>").append(arg).append("</string>\n            ");
        }

        return switch (PlatformUtil.CURRENT) {
            // enable() takes the shortcut path on Windows, so this case is not reached from it.
            case WINDOWS -> "@echo off\r\n" +
                    "\"" + javaExe + "\" " + envArg + jvm + " -jar \"" + jarPath + "\" --minimized\r\n";

            case LINUX -> """
                    [Desktop Entry]
                    Type=Application
                    Name=%s
                    Exec="%s" %s%s -jar "%s" --minimized
                    Hidden=false
                    NoDisplay=false
                    X-GNOME-Autostart-enabled=true
                    """.formatted(desktopName, javaExe, envArg, jvm, jarPath);

            case MAC -> """
                    <?xml version="1.0" encoding="UTF-8"?>
                    <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN"
                        "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                    <plist version="1.0">
                    <dict>
                        <key>Label</key>
                        <string>%s</string>
                        <key>ProgramArguments</key>
                        <array>
                            <string>%s</string>
                            %s<string>-jar</string>
                            <string>%s</string>
                            <string>--minimized</string>
                        </array>
                        <key>RunAtLoad</key>
                        <true/>
                    </dict>
                    </plist>
                    """.formatted(label, javaExe, macExtra.toString(), jarPath);

            default -> "@echo off\r\n" +
                    "\"" + javaExe + "\" " + envArg + jvm + " -jar \"" + jarPath + "\" --minimized\r\n";
        };
    }

    /**
     * waitFor blocks until the command exits; any failure is swallowed so enable and disable carry
     * on.
     */
    private static void runSilently(String... cmd) {
        try {
            new ProcessBuilder(cmd).start().waitFor();
        } catch (Exception ignored) {
            // Best-effort: los errores se ignoran
        }
    }
}
