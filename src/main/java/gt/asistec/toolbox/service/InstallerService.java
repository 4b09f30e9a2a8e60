package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.ShortcutUtil;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Motor de instalación: desempaqueta el .7z de una app en su carpeta, aplica el
 * manifest.json (entradas a borrar, lanzador, accesos directos) y lleva el
 * registro en la tabla installed_apps. Sirve igual para instalar y actualizar.
 */
public class InstallerService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private InstallerService() {}

    /**
     * Desempaqueta {@code archive} sobre la carpeta de la app (o la compartida si
     * {@code shared}), borra las entradas {@code remove} del manifiesto, registra
     * la instalación y crea los accesos directos. Reporta el avance (0..1) por
     * bytes desempaquetados.
     *
     * @return el manifiesto ya instalado.
     */
    public static AppManifest applyUpdate(Path archive, String appId, String folderName, boolean shared,
                                          DoubleConsumer progress) throws Exception {
        Path base = shared ? PlatformUtil.getAppDataDir().resolve("shared") : PlatformUtil.getAppsBaseDir();
        Path dir = base.resolve(folderName).toAbsolutePath().normalize();
        Files.createDirectories(dir);

        // 1) Desempaquetar encima de lo que haya (sin salir de la carpeta).
        try (SevenZFile sz = SevenZFile.builder().setPath(archive).get()) {
            long total = 0;
            for (SevenZArchiveEntry e : sz.getEntries()) {
                if (!e.isDirectory()) total += Math.max(e.getSize(), 0);
            }
            long done = 0;
            double reported = 0;
            if (progress != null) progress.accept(0);
            byte[] buf = new byte[64 * 1024];
            SevenZArchiveEntry e;
            while ((e = sz.getNextEntry()) != null) {
                if (e.getName() == null || e.getName().isBlank()) continue;
                Path out = dir.resolve(e.getName().replace('\\', '/')).normalize();
                if (!out.startsWith(dir) || out.equals(dir)) {
                    if (e.isDirectory() && out.equals(dir)) continue;
                    throw new IOException("El paquete contiene una ruta fuera de la carpeta de instalación: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (OutputStream os = Files.newOutputStream(out)) {
                    int n;
                    while ((n = sz.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        done += n;
                        double f = total > 0 ? Math.min((double) done / total, 1.0) : 0;
                        if (progress != null && f - reported >= 0.01) {
                            reported = f;
                            progress.accept(f);
                        }
                    }
                }
                // Permisos de Unix guardados en el paquete (bit 0x8000 + modo en los 16 bits altos).
                if (e.getHasWindowsAttributes() && (e.getWindowsAttributes() & 0x8000) != 0
                        && ((e.getWindowsAttributes() >>> 16) & 0111) != 0) {
                    out.toFile().setExecutable(true);
                }
            }
        }

        // 2) Manifiesto de la versión recién desempaquetada.
        Path manifestFile = dir.resolve("manifest.json");
        if (!Files.isRegularFile(manifestFile)) {
            throw new IOException("El paquete no contiene manifest.json.");
        }
        AppManifest manifest = MAPPER.readValue(manifestFile.toFile(), AppManifest.class);

        // 3) Entradas obsoletas (archivos o carpetas), siempre dentro de la carpeta.
        if (manifest.remove != null) {
            for (String r : manifest.remove) {
                if (r == null || r.isBlank()) continue;
                Path p = dir.resolve(r.replace('\\', '/')).normalize();
                if (!p.startsWith(dir) || p.equals(dir) || p.equals(manifestFile)) continue;
                deleteRecursive(p);
            }
        }

        // 4) El lanzador debe quedar ejecutable.
        String launchEntry = manifest.launch != null ? manifest.launch.get(PlatformUtil.osKey()) : null;
        if (launchEntry != null && !launchEntry.isBlank()) {
            Path lf = dir.resolve(launchEntry).normalize();
            if (Files.isRegularFile(lf)) lf.toFile().setExecutable(true);
        }

        // 5) Registro local.
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "INSERT OR REPLACE INTO installed_apps (app_id, app_name, version, install_path, installed_at)"
                        + " VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, appId);
            ps.setString(2, manifest.name != null && !manifest.name.isBlank() ? manifest.name : appId);
            ps.setString(3, manifest.version);
            ps.setString(4, dir.toString());
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }

        // 6) Accesos directos (solo actúa en Windows).
        AppManifest.Shortcuts sc = manifest.shortcuts;
        if (sc != null && (sc.desktop || sc.startMenu)) {
            try {
                List<String> cmd = command(dir, manifest);
                String args = cmd.stream().skip(1)
                        .map(a -> a.contains(" ") ? "\"" + a + "\"" : a)
                        .collect(Collectors.joining(" "));
                String icon = sc.icon != null && !sc.icon.isBlank() ? dir.resolve(sc.icon).toString() : null;
                ShortcutUtil.createWindows(shortcutName(appId, manifest), sc.desktop, sc.startMenu,
                        cmd.get(0), args, dir.toString(), icon);
            } catch (Exception ex) {
                System.err.println("[Installer] no se pudieron crear los accesos directos de " + appId + ": " + ex.getMessage());
            }
        }

        if (progress != null) progress.accept(1.0);
        return manifest;
    }

    /** Carpeta de instalación registrada; lanza si la app no está instalada. */
    public static Path installedDir(String appId) throws Exception {
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "SELECT install_path FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getString(1) != null && !rs.getString(1).isBlank()) {
                    return Path.of(rs.getString(1));
                }
            }
        }
        throw new IOException("La aplicación " + appId + " no está instalada.");
    }

    /** Ids de las apps registradas como instaladas. */
    public static List<String> installedAppIds() {
        List<String> ids = new ArrayList<>();
        try (Statement s = LocalDatabase.get().createStatement();
             ResultSet rs = s.executeQuery("SELECT app_id FROM installed_apps")) {
            while (rs.next()) ids.add(rs.getString(1));
        } catch (SQLException e) {
            System.err.println("[Installer] no se pudieron leer las apps instaladas: " + e.getMessage());
        }
        return ids;
    }

    /** manifest.json de la app instalada; null si no está instalada o no lo tiene. */
    public static AppManifest loadManifest(String appId) {
        try {
            Path f = installedDir(appId).resolve("manifest.json");
            if (!Files.isRegularFile(f)) return null;
            return MAPPER.readValue(f.toFile(), AppManifest.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** Abre la app, desligada del ToolBox, en su carpeta (salida descartada). */
    public static void launch(String appId, AppManifest manifest) throws Exception {
        if (manifest == null) {
            throw new IOException("La aplicación no está instalada o le falta manifest.json.");
        }
        Path dir = installedDir(appId).toAbsolutePath().normalize();
        new ProcessBuilder(command(dir, manifest))
                .directory(dir.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    /** Quita accesos directos, carpeta y registro de la app. */
    public static void uninstall(String appId) throws Exception {
        Path dir = installedDir(appId);
        AppManifest manifest = loadManifest(appId);
        if (manifest != null && manifest.shortcuts != null) {
            ShortcutUtil.removeWindows(shortcutName(appId, manifest));
        }
        deleteRecursive(dir);
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "DELETE FROM installed_apps WHERE app_id = ?")) {
            ps.setString(1, appId);
            ps.executeUpdate();
        }
    }

    // ── Ayudantes ────────────────────────────────────────────────────────────

    /**
     * Comando con que se abre la app: el {@code launch} del SO (.bat/.cmd vía
     * cmd /c) o, si no hay, {@code mainJar} con {@code jvmArgs} sobre la Java del
     * manifiesto o la del propio ToolBox.
     */
    private static List<String> command(Path dir, AppManifest m) throws IOException {
        String os = PlatformUtil.osKey();
        List<String> cmd = new ArrayList<>();
        String launch = m.launch != null ? m.launch.get(os) : null;
        if (launch != null && !launch.isBlank()) {
            String file = dir.resolve(launch).normalize().toString();
            String lower = file.toLowerCase();
            if (lower.endsWith(".bat") || lower.endsWith(".cmd")) {
                cmd.add("cmd.exe");
                cmd.add("/c");
            }
            cmd.add(file);
            return cmd;
        }
        if (m.mainJar == null || m.mainJar.isBlank()) {
            throw new IOException("El manifiesto no indica cómo abrir la aplicación.");
        }
        String java = m.java != null ? m.java.get(os) : null;
        if (java != null && !java.isBlank()) {
            cmd.add(dir.resolve(java).normalize().toString());   // absoluta: resolve la deja igual
        } else {
            String exe = PlatformUtil.CURRENT == PlatformUtil.OS.WINDOWS ? "java.exe" : "java";
            cmd.add(Path.of(System.getProperty("java.home"), "bin", exe).toString());
        }
        if (m.jvmArgs != null) cmd.addAll(m.jvmArgs);
        cmd.add("-jar");
        cmd.add(dir.resolve(m.mainJar).normalize().toString());
        return cmd;
    }

    private static String shortcutName(String appId, AppManifest m) {
        if (m.shortcuts != null && m.shortcuts.name != null && !m.shortcuts.name.isBlank()) return m.shortcuts.name;
        return m.name != null && !m.name.isBlank() ? m.name : appId;
    }

    /** Borra un archivo o una carpeta con todo su contenido (sin seguir enlaces). */
    private static void deleteRecursive(Path p) throws IOException {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(x);
        }
    }
}
