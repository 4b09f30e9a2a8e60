package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * Unknown keys are ignored. Absent keys leave objects and lists null and booleans false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppManifest {
    public String id;
    public String name;
    public String version;
    public String type;
    /** Clave por sistema operativo: { "windows": "app.exe", "linux": "run.sh" }. */
    public Map<String, String> launch;
    /** Accesos directos opcionales a crear al instalar. */
    public Shortcuts shortcuts;

    // ── Cómo corre el JAR ──
    public String mainJar;
    public List<String> jvmArgs;
    public Map<String, String> java;

    /**
     * Unknown keys are ignored here too. desktop and startMenu are false when absent.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Shortcuts {
        public boolean desktop;
        public boolean startMenu;
        /** Nombre visible del acceso directo. */
        public String name;
        public String icon;
    }

    // ── Backup de configuración ─────────
    /**
     * true si esta app respalda su configuración.
     */
    public boolean autoBackup;
    /** Rutas de configuración a respaldar. */
    public Map<String, String> configPaths;
    /** true si ForceVersion.acj se desencripta antes de respaldar. */
    public boolean backupDecryptAcj;

    /**
     * Entradas a borrar de la instalación.
     */
    public List<String> remove;
}
