package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Un artefacto descargable con su versión, url, hash sha256 y firma opcional.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Artifact {
    /**
     * Any field may be null when absent. Callers check version or url before use.
     */
    public String version;
    public String releaseDate;
    public String url;
    public String sha256;
    /** Firma del artefacto. Opcional. */
    public String signature;
    public String changelog;
}
