package gt.asistec.toolbox.util;

import java.nio.file.Path;
import java.util.List;

/**
 * Sistema operativo, entorno (dev/prod) y carpetas del ToolBox.
 * Las carpetas se derivan de {@code user.home} en cada llamada; dev y prod
 * guardan sus datos por separado.
 */
public final class PlatformUtil {

    private PlatformUtil() {}

    public enum OS { WINDOWS, MAC, LINUX, OTHER }

    public static final OS CURRENT = detect();

    /** "dev" si la JVM arrancó con -Dasistec.env=dev; "prod" en cualquier otro caso. */
    public static final String ENVIRONMENT =
            "dev".equalsIgnoreCase(System.getProperty("asistec.env")) ? "dev" : "prod";

    /** Argumentos de JVM con los que el ToolBox se relanza a sí mismo. */
    public static final List<String> TOOLBOX_JVM_ARGS = List.of("-Dfile.encoding=UTF-8");

    private static OS detect() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return OS.WINDOWS;
        if (os.contains("mac")) return OS.MAC;
        if (os.contains("nux") || os.contains("nix")) return OS.LINUX;
        return OS.OTHER;
    }

    public static boolean isDev() {
        return "dev".equals(ENVIRONMENT);
    }

    /** Clave del SO en el registro y en los manifiestos: "windows", "linux" o "mac". */
    public static String osKey() {
        return switch (CURRENT) {
            case WINDOWS -> "windows";
            case MAC -> "mac";
            default -> "linux";
        };
    }

    /** Prefijo del id del equipo (platform-xxxxxxxx). */
    public static String platformClassifier() {
        return osKey();
    }

    private static Path home() {
        return Path.of(System.getProperty("user.home"));
    }

    /** Sufijo de las carpetas de desarrollo. */
    private static String suffix() {
        return isDev() ? "-dev" : "";
    }

    /** Configuración, log, lock, base de datos y actualizaciones pendientes. */
    public static Path getAppDataDir() {
        return switch (CURRENT) {
            case WINDOWS -> home().resolve("AppData").resolve("Roaming").resolve("AsisTecToolBox" + suffix());
            case MAC -> home().resolve("Library").resolve("Application Support").resolve("AsisTecToolBox" + suffix());
            default -> home().resolve(".local").resolve("share").resolve("asistec-toolbox" + suffix());
        };
    }

    /** Carpeta donde se instalan las aplicaciones. */
    public static Path getAppsBaseDir() {
        return switch (CURRENT) {
            case WINDOWS -> home().resolve("AppData").resolve("Local").resolve("AsisTecApps" + suffix());
            case MAC -> home().resolve("Applications").resolve("AsisTecApps" + suffix());
            default -> getAppDataDir().resolve("apps");
        };
    }

    /** Carpeta donde queda instalado el JAR del propio ToolBox. */
    public static Path getInstallDir() {
        return switch (CURRENT) {
            case WINDOWS -> home().resolve("AppData").resolve("Local").resolve("Programs").resolve("AsisTec ToolBox" + suffix());
            default -> getAppDataDir().resolve("bin");
        };
    }

    /** Carpeta de inicio automático del SO. */
    public static Path getStartupDir() {
        return switch (CURRENT) {
            case WINDOWS -> home().resolve("AppData").resolve("Roaming").resolve("Microsoft").resolve("Windows")
                    .resolve("Start Menu").resolve("Programs").resolve("Startup");
            case MAC -> home().resolve("Library").resolve("LaunchAgents");
            default -> home().resolve(".config").resolve("autostart");
        };
    }

    public static String toolboxJvmArgsString() {
        return String.join(" ", TOOLBOX_JVM_ARGS);
    }
}
