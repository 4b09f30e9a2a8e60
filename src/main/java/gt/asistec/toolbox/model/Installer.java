package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Per-OS installer metadata: one artifact each for windows, linux and mac.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Installer {
    public Artifact windows;
    public Artifact linux;
    public Artifact mac;

    public Artifact forOs(String osKey) {
        // A null key is mapped to "" because a switch on a null String throws
        // NullPointerException. Matching is exact and case-sensitive; unknown keys give null.
        return switch (osKey == null ? "" : osKey) {
            case "windows" -> windows;
            case "linux" -> linux;
            case "mac" -> mac;
            default -> null;
        };
    }
}
