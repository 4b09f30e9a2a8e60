package gt.asistec.toolbox.service;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.PowerShellUtil;
import gt.asistec.toolbox.util.VersionComparator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Cuando el usuario corre el JAR fuera de la carpeta de instalación,
 * {@link #shouldShowInstaller()} es verdadero y se le ofrece instalar
 * AsisTec ToolBox de forma permanente en {@link PlatformUtil#getInstallDir()}:
 * copia el JAR, registra inicio con Windows (opcional) y crea accesos directos.
 *
 * <p>Los JAR que ya residen en la carpeta de instalación no vuelven a mostrar
 * el asistente.</p>
 */
public class SelfInstallService {

    /** Nombre con el que queda el JAR instalado. */
    public static final String INSTALLED_JAR_NAME = "asistec-toolbox.jar";

    /**
     * ¿Hay que mostrar la ventana de instalación al arrancar?
     *
     * <p>Solo en Windows, fuera de desarrollo, cuando se corre un {@code .jar}
     * que NO está en la carpeta de instalación.</p>
     */
    public static boolean shouldShowInstaller() {
        // La instalación de ToolBox es exclusiva de Windows.
        if (PlatformUtil.isDev() || PlatformUtil.CURRENT != PlatformUtil.OS.WINDOWS) return false;
        Path source;
        try {
            // This throws when the code source is not a file URI; that case is treated as "no
            // installer".
            source = SelfUpdateService.resolveCurrentJar();
        } catch (Exception e) {
            return false;
        }
        // A directory means classes run unpackaged; only a real .jar file can be installed.
        if (source == null || Files.isDirectory(source)
                || !source.getFileName().toString().toLowerCase().endsWith(".jar")) {
            return false;
        }
        // Se compara el directorio del JAR en ejecución con el de instalación.
        Path runningDir = source.toAbsolutePath().normalize().getParent();
        // Both sides are normalized so "." or ".." segments do not make the same folder look
        // different.
        Path installDir = PlatformUtil.getInstallDir().toAbsolutePath().normalize();
        // getParent is null only when the JAR path is a root.
        if (runningDir == null) return false;
        return !sameDir(runningDir, installDir);
    }

    /**
     * ¿Dos directorios son el mismo? Usa {@code Files.isSameFile} y, si no puede
     * resolverse, compara las rutas ignorando mayúsculas/minúsculas.
     */
    private static boolean sameDir(Path a, Path b) {
        try {
            // isSameFile is only tried when both exist. The textual fallback ignores case because
            // Windows paths are case-insensitive.
            if (Files.exists(a) && Files.exists(b) && Files.isSameFile(a, b)) return true;
        } catch (IOException ignored) { /* cae al comparador textual */ }
        return a.toString().equalsIgnoreCase(b.toString());
    }

    /** Ruta del JAR instalado (aunque aún no exista). */
    public static Path installedJarPath() {
        return PlatformUtil.getInstallDir().resolve(INSTALLED_JAR_NAME);
    }

    /**
     * Versión del manifiesto del JAR instalado, o {@code null} si no hay una
     * versión registrada / el JAR no existe o no se puede leer.
     */
    public static String installedVersion() {
        Path jar = installedJarPath();
        if (jar == null || !Files.exists(jar)) return null;
        try (JarFile jf = new JarFile(jar.toFile())) {
            Manifest mf = jf.getManifest();
            if (mf == null) return null;
            String v = mf.getMainAttributes().getValue("Implementation-Version");
            return (v == null || v.isBlank()) ? null : v.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ¿Hay una versión ya instalada ESTRICTAMENTE MÁS RECIENTE que la que está corriendo?
     *
     * <p>Salvaguarda al instalar: evita sobrescribir una instalación más nueva
     * con una copia vieja del JAR. Compara la versión del manifiesto del JAR
     * instalado con {@code TOOLBOX_VERSION} usando {@link VersionComparator#isNewer}.</p>
     */
    public static boolean newerVersionInstalled() {
        String installed = installedVersion();   // versión del manifiesto del JAR instalado
        if (installed == null) return false;     // sin versión registrada => seguro instalar
        String running = AppConfig.TOOLBOX_VERSION;
        // Only a readable manifest version can block installing; a missing JAR, manifest or
        // attribute lets it proceed.
        return VersionComparator.isNewer(installed, running);
    }

    /**
     * Abre la ventana del instalador sobre {@code stage}: ventana transparente,
     * sin redimensionar y siempre encima.
     */
    public static void showInstaller(javafx.stage.Stage stage) {
        try {
            java.net.URL fxml = SelfInstallService.class.getResource("/gt/asistec/toolbox/fxml/installer.fxml");
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(fxml);
            javafx.scene.Scene scene = new javafx.scene.Scene(loader.load());
            java.net.URL css = SelfInstallService.class.getResource("/gt/asistec/toolbox/css/dark-theme.css");
            if (css != null) scene.getStylesheets().add(css.toExternalForm());

            // Ventana sin decoración y con fondo transparente; el aspecto lo
            // da el layout raíz del FXML.
            gt.asistec.toolbox.util.ThemeAccent.apply(scene);
            // initStyle must run before the stage is first shown, so this method only works on a
            // stage that has never been shown.
            stage.initStyle(javafx.stage.StageStyle.TRANSPARENT);
            // Without a transparent fill the scene paints its default background and hides the
            // TRANSPARENT style.
            scene.setFill(javafx.scene.paint.Color.TRANSPARENT);

            stage.setScene(scene);
            stage.setResizable(false);
            stage.setAlwaysOnTop(true);
            stage.setTitle("Instalar AsisTec ToolBox");
            gt.asistec.toolbox.util.AppIcon.apply(stage);
            stage.centerOnScreen();
            stage.show();
        } catch (Exception e) {
            throw new RuntimeException("No se pudo abrir el instalador", e);
        }
    }

    /**
     * Instala: copia el JAR actual a la carpeta de instalación, cierra los
     * procesos que corran desde ese JAR, registra o quita el auto-inicio y crea
     * los accesos directos.
     *
     * @param autoStart registrar inicio automático con Windows
     * @param onStatus  texto de progreso para la UI (nullable)
     * @return ruta del JAR instalado
     */
    public static Path install(boolean autoStart, Consumer<String> onStatus) throws Exception {
        // No sobrescribir una instalación más nueva.
        if (newerVersionInstalled()) {
            // installedVersion() is read again just for the message.
            throw new IllegalStateException(
                    "Ya hay instalada una versión más reciente (" + installedVersion()
                            + "). No se instala la " + AppConfig.TOOLBOX_VERSION
                            + " para evitar una regresión de versión.");
        }
        // Resolver el origen antes de tocar la carpeta de instalación.
        Path source = SelfUpdateService.resolveCurrentJar();
        Path dest = PlatformUtil.getInstallDir();
        Files.createDirectories(dest);
        Path target = dest.resolve(INSTALLED_JAR_NAME);

        status(onStatus, "Cerrando instancias en ejecución...");
        // Instances are closed before the copy because a running JVM keeps the JAR open and the
        // replace would fail. This process is excluded by its PID.
        closeRunningInstances(target);

        status(onStatus, "Copiando archivos...");
        copyWithRetry(source, target);

        status(onStatus, "Preparando ícono...");
        Path ico = dest.resolve("icon.ico");
        // Icon failure is not fatal; the shortcuts are then created without IconLocation.
        try { writeIcoFromPng(ico); } catch (Exception e) { ico = null; /* accesos sin ícono */ }

        if (autoStart) {
            status(onStatus, "Configurando inicio con Windows...");
            StartupService.enable(target.toString());
        } else {
            // Failing to remove auto-start must not abort an install the user opted out of.
            try { StartupService.disable(); } catch (Exception ignored) {}
        }

        status(onStatus, "Creando accesos directos...");
        createShortcuts(target, ico);

        status(onStatus, "Iniciando AsisTec ToolBox...");
        // Launching is left to the caller; this status only announces it.
        return target;
    }

    /** Relanza el JAR instalado (con {@code javaw} y sin consola). */
    public static void launchInstalled(Path installedJar) throws IOException {
        String javaw = resolveJavawExecutable();
        java.util.List<String> cmd = new java.util.ArrayList<>();
        cmd.add(javaw);
        cmd.addAll(PlatformUtil.TOOLBOX_JVM_ARGS);
        cmd.add("-jar");
        cmd.add(installedJar.toString());
        cmd.add("--minimized");
        new ProcessBuilder(cmd)
                .directory(installedJar.getParent().toFile())
                .start();
    }

    /** Cierra las instancias corriendo desde {@code jar}. */
    public static void closeOtherInstancesOf(Path jar) { closeRunningInstances(jar); }

    /**
     * Cierra, por línea de comando, los procesos (salvo este) que corren desde
     * este JAR; si no terminan en 8s se fuerzan.
     */
    private static void closeRunningInstances(Path installedJar) {
        // Matches a case-insensitive substring of the absolute path. A process whose command line
        // cannot be read (for example, one owned by another user) never matches.
        String needle = installedJar.toAbsolutePath().toString().toLowerCase();
        long myPid = ProcessHandle.current().pid();
        ProcessHandle.allProcesses()
                .filter(p -> p.pid() != myPid)
                .filter(p -> p.info().commandLine()
                        .map(c -> c.toLowerCase().contains(needle))
                        .orElse(false))
                .forEach(p -> {
                    // Polite stop first, then force: up to 8s + 8s per process, handled one after
                    // another.
                    p.destroy();
                    try {
                        p.onExit().get(8, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        p.destroyForcibly();
                        try { p.onExit().get(8, TimeUnit.SECONDS); } catch (Exception ignored) {}
                    }
                });
    }

    /** Copia el JAR con reintentos (el archivo puede estar retenido un momento). */
    private static void copyWithRetry(Path source, Path target) throws IOException {
        IOException last = null;
        // 10 attempts with 1.2s pauses, about 12s in the worst case. An interrupt stops the
        // retries, restores the flag and throws the last error.
        for (int attempt = 1; attempt <= 10; attempt++) {
            try {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                last = e;
                System.err.println("[install] copia intento " + attempt + "/10 falló "
                        + "(antivirus/HDD lento?): " + e.getMessage());
                try { Thread.sleep(1200); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // last is never null here, because the loop can only end after at least one failed copy.
        throw last;
    }

    // ==========================================
    // ACCESOS DIRECTOS (PowerShell + WScript.Shell)
    // ==========================================

    /** Genera {@code icon.ico} (un frame PNG de 256px) a partir del PNG de recursos. */
    private static void writeIcoFromPng(Path icoPath) throws IOException {
        try (InputStream in = SelfInstallService.class.getResourceAsStream(
                "/gt/asistec/toolbox/images/tray-icon.png")) {
            if (in == null) throw new IOException("recurso tray-icon.png no encontrado");
            java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(in);
            if (src == null) throw new IOException("PNG inválido");
            // The image is drawn onto a fixed 256×256 ARGB canvas, so a non-square source is
            // stretched.
            int size = 256;
            java.awt.image.BufferedImage scaled
                    = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, size, size, null);
            g.dispose();

            ByteArrayOutputStream pngBuf = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(scaled, "png", pngBuf);
            byte[] png = pngBuf.toByteArray();

            ByteArrayOutputStream ico = new ByteArrayOutputStream();
            writeLE16(ico, 0); // reservado
            writeLE16(ico, 1); // tipo: icono
            writeLE16(ico, 1); // un frame
            // An ICO directory entry stores 256 as 0 in its one-byte size fields.
            ico.write(0);      // ancho 256 (0 = 256)
            ico.write(0);      // alto 256
            ico.write(0);      // 0 colores
            ico.write(0);      // reservado
            writeLE16(ico, 1);  // planos
            writeLE16(ico, 32); // bits por píxel
            writeLE32(ico, png.length);
            writeLE32(ico, 22); // offset = 6 (cabecera) + 16 (entrada)
            // The PNG bytes are embedded unchanged as the image data of the single frame.
            ico.write(png);
            Files.write(icoPath, ico.toByteArray());
        }
    }

    /**
     * Little-endian, low byte first: 22 is written as 0x16 0x00.
     */
    private static void writeLE16(OutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    /**
     * Little-endian, e.g. 0x00012345 is written as 45 23 01 00.
     */
    private static void writeLE32(OutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 24) & 0xFF);
    }

    /** Crea los .lnk del Menú Inicio y del Escritorio apuntando al JAR instalado. */
    private static void createShortcuts(Path installedJar, Path ico) {
        String javaw = resolveJavawExecutable();
        // The JAR path is double-quoted inside the arguments so spaces survive. The whole string
        // is then quoted again for the PowerShell literal.
        String args = PlatformUtil.toolboxJvmArgsString() + " -jar \"" + installedJar.toAbsolutePath() + "\"";
        String workDir = installedJar.getParent().toAbsolutePath().toString();
        String iconLine = ico != null
                ? "$s.IconLocation='" + PowerShellUtil.quote(ico.toAbsolutePath().toString()) + "';" : "";
        // Las carpetas salen de [Environment]::GetFolderPath y las rutas se
        // insertan en el script con PowerShellUtil.quote.
        String script =
                "$w=New-Object -ComObject WScript.Shell;"
                        + "$progs=[Environment]::GetFolderPath('Programs');"
                        + "$desk=[Environment]::GetFolderPath('Desktop');"
                        + "foreach($p in @((Join-Path $progs 'AsisTec ToolBox.lnk'),"
                        + "(Join-Path $desk 'AsisTec ToolBox.lnk'))){"
                        + "$s=$w.CreateShortcut($p);"
                        + "$s.TargetPath='" + PowerShellUtil.quote(javaw) + "';"
                        + "$s.Arguments='" + PowerShellUtil.quote(args) + "';"
                        + "$s.WorkingDirectory='" + PowerShellUtil.quote(workDir) + "';"
                        + "$s.Description='AsisTec ToolBox';"
                        + iconLine
                        + "$s.Save();}";
        // Save overwrites existing .lnk files, so re-installing refreshes both shortcuts.
        PowerShellUtil.run(script);
    }

    /** Resuelve {@code javaw.exe} sin consola (mismo runtime que esta JVM). */
    private static String resolveJavawExecutable() {
        // The command can be absent; the java.home fallback below covers that.
        String cmd = ProcessHandle.current().info().command().orElse(null);
        if (cmd != null) {
            String lc = cmd.toLowerCase();
            if (lc.endsWith("javaw.exe")) return cmd;
            if (lc.endsWith("java.exe")) {
                // Same-length swap on the original string, e.g. "C:\jdk\bin\java.exe" becomes
                // "C:\jdk\bin\javaw.exe".
                String javaw = cmd.substring(0, cmd.length() - "java.exe".length()) + "javaw.exe";
                if (Files.exists(Path.of(javaw))) return javaw;
            }
        }
        Path jh = Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
        // A bare "javaw" depends on the PATH.
        return Files.exists(jh) ? jh.toString() : "javaw";
    }

    private static void status(Consumer<String> onStatus, String msg) {
        if (onStatus != null) onStatus.accept(msg);
    }
}
