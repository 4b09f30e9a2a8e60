package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Release del propio ASISTEC ToolBox.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolboxRelease {
    /**
     * Same download fields as Artifact plus appId. Unknown keys are ignored.
     */
    public String appId;
    public String version;
    public String releaseDate;
    public String url;
    public String sha256;
    /** Firma del release. Opcional. */
    public String signature;
    public String changelog;
}
