package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import gt.asistec.toolbox.util.VersionComparator;

import java.util.List;

/**
 * Unknown keys are ignored, so extra registry fields do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppInfo {

    public String id;
    public String name;
    public String description;
    public String iconUrl;
    /**
     * Carpeta de instalación. Sin ella, se usa el id.
     */
    public String installFolder;
    /**
     * Grupo de la app. Las {@code runtime} e {@code libs} se tratan como utilidades.
     */
    public String category;
    /**
     * Runtimes que la app necesita.
     */
    public List<String> requires;
    /**
     * Alcance de la instalación. Solo "shared" cuenta como instalación compartida.
     */
    public String installScope;
    /**
     * Instalador por sistema operativo, resuelto vía {@link #installerFor}.
     */
    public Installer installer;
    /**
     * Artefacto de actualización (url + sha256 + versión).
     */
    public Artifact update;

    /** Versión instalada localmente. Null si no está instalada. */
    public transient String installedVersion;

    // ── Derived helpers ───────────────────────────────────────────────────────

    public boolean isInstalled() {
        // Only null means not installed. An empty string still counts as installed.
        return installedVersion != null;
    }

    /** true si el alcance de instalación es "shared". */
    public boolean isShared() {
        // equalsIgnoreCase returns false for a null argument, so a missing scope is not shared.
        return "shared".equalsIgnoreCase(installScope);
    }

    /** Utilidad: categoría runtime o libs. */
    public boolean isUtility() {
        return "runtime".equalsIgnoreCase(category) || "libs".equalsIgnoreCase(category);
    }

    /** true si la categoría es libs. */
    public boolean isLibs() {
        return "libs".equalsIgnoreCase(category);
    }

    /**
     * true si hay una versión nueva para una utilidad ya instalada.
     */
    public boolean hasComponentUpdate(String osKey) {
        // Only installed runtimes and libs are checked here. Regular apps use hasUpdate.
        if (!isInstalled() || !isUtility()) return false;
        if (isLibs()) {
            // Las libs usan el artefacto update.version, no un instalador por SO.
            return update != null && update.version != null
                    && VersionComparator.isNewer(update.version, installedVersion);
        }
        // Runtimes compare against the installer for this OS. A null or unknown osKey gives no
        // artifact, so the result is false.
        Artifact inst = installerFor(osKey);
        return inst != null && inst.version != null
                && VersionComparator.isNewer(inst.version, installedVersion);
    }

    /** Carpeta efectiva: installFolder si viene, si no el id. */
    public String folderName() {
        // A blank installFolder also falls back to the id. For example, "  " gives the id.
        return (installFolder != null && !installFolder.isBlank()) ? installFolder : id;
    }

    /** Instalador del OS dado ("windows"/"linux"/"mac"), o null si no hay. */
    public Artifact installerFor(String osKey) {
        return installer == null ? null : installer.forOs(osKey);
    }

    /**
     * Uses the update artifact whatever the category is. A null update or update.version means no
     * update.
     */
    public boolean hasUpdate() {
        return isInstalled()
                && update != null
                && update.version != null
                && VersionComparator.isNewer(update.version, installedVersion);
    }
}
