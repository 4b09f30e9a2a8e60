/*
 * Backs up and restores an installed app's configuration. backup resolves the current OS's
 * configPaths entry against the install folder, zips it in memory with names relative to its
 * parent, and posts the zip as base64 along with the appId and the manifest version. restore
 * fetches the backup, decodes it, checks every entry against that same parent folder, and only
 * then extracts, overwriting files. Both steps go through configPath, so the app must be
 * registered as installed.
 */
package gt.asistec.toolbox.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.util.PlatformUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Respaldo en el servidor de la configuración de una app: la ruta de
 * {@code configPaths} del manifiesto (archivo o carpeta) viaja como zip en base64.
 */
public class BackupService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private BackupService() {}

    /** Comprime la configuración de la app y la sube a /api/backups/{appId}. */
    public static void backup(String appId) throws Exception {
        AppManifest manifest = InstallerService.loadManifest(appId);
        Path config = configPath(appId, manifest);
        if (config == null || !Files.exists(config)) {
            throw new IOException("La aplicación no tiene configuración para respaldar.");
        }
        // Using the parent as root keeps the config's own name in each entry: a folder conf
        // holding a.ini gives "conf/a.ini", and a single settings.ini gives "settings.ini".
        Path root = config.getParent();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int files = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
             Stream<Path> walk = Files.walk(config)) {
            for (Path p : walk.toList()) {
                // Backslashes become forward slashes so names made on Windows follow zip
                // conventions.
                String name = root.relativize(p).toString().replace('\\', '/');
                if (Files.isDirectory(p)) {
                    // Directory entries end with "/" so they extract as folders; they are not
                    // counted as files.
                    zip.putNextEntry(new ZipEntry(name + "/"));
                    zip.closeEntry();
                } else if (Files.isRegularFile(p)) {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(p, zip);
                    zip.closeEntry();
                    files++;
                }
            }
        }
        // Only regular files count, so an empty folder fails here and nothing is uploaded.
        if (files == 0) throw new IOException("La aplicación no tiene configuración para respaldar.");

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("appId", appId);
        body.put("version", manifest.version);
        // The whole zip stays in memory and is base64 encoded into the JSON body.
        body.put("data", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        HttpResponse<String> r = ApiService.post("/api/backups/" + appId, body);
        if (r.statusCode() != 200) {
            throw new IOException("El servidor rechazó el respaldo (HTTP " + r.statusCode() + ")");
        }
    }

    /** Descarga el último respaldo de la app y lo descomprime sobre su configuración. */
    public static void restore(String appId) throws Exception {
        HttpResponse<String> r = ApiService.get("/api/backups/" + appId);
        if (r.statusCode() == 404) {
            String msg = null;
            // Uses the server's "error" text when the body parses and has one; otherwise the
            // default message below.
            try { msg = MAPPER.readTree(r.body()).path("error").asText(null); } catch (Exception ignored) {}
            throw new IOException(msg != null && !msg.isBlank() ? msg : "No se encontró un respaldo de esta aplicación en el servidor.");
        }
        if (r.statusCode() != 200) {
            throw new IOException("El servidor no entregó el respaldo (HTTP " + r.statusCode() + ")");
        }
        JsonNode node = MAPPER.readTree(r.body());
        String data = node.path("data").asText(null);
        if (data == null || data.isBlank()) throw new IOException("El respaldo recibido está vacío.");
        // Invalid base64 makes the decoder throw IllegalArgumentException, which reaches the
        // caller.
        byte[] zipBytes = Base64.getDecoder().decode(data);

        // The target comes from the manifest now installed, not from the version stored with the
        // backup.
        Path config = configPath(appId, InstallerService.loadManifest(appId));
        if (config == null) throw new IOException("La aplicación no tiene configuración para restaurar.");
        Path root = config.getParent();

        // Primero se validan todas las entradas: nada se escribe si alguna sale de la carpeta.
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) target(root, e);
        }
        // Second pass over the same bytes: files missing from the backup are left as they are, and
        // existing ones are replaced.
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                Path out = target(root, e);
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Ruta de configuración del SO actual (relativa a la carpeta de la app salvo si es absoluta). */
    private static Path configPath(String appId, AppManifest manifest) throws Exception {
        if (manifest == null || manifest.configPaths == null) return null;
        String rel = manifest.configPaths.get(PlatformUtil.osKey());
        if (rel == null || rel.isBlank()) return null;
        // An absolute rel replaces the install folder in resolve, and normalize collapses ".."
        // segments.
        Path p = InstallerService.installedDir(appId).resolve(rel).toAbsolutePath().normalize();
        // A path with no parent, such as a filesystem root, gives null and is treated as no
        // configuration.
        return p.getParent() != null ? p : null;
    }

    /** Destino de una entrada del zip; lanza si sale de {@code root}. */
    private static Path target(Path root, ZipEntry e) throws IOException {
        // After normalizing, "../x" ends up outside root and is rejected, as is an entry that
        // names root itself.
        Path out = root.resolve(e.getName()).normalize();
        if (!out.startsWith(root) || out.equals(root)) {
            throw new IOException("El respaldo contiene una ruta fuera de la carpeta de configuración: " + e.getName());
        }
        return out;
    }
}
