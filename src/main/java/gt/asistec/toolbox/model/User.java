package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** Datos del usuario autenticado (viene en registry junto con authorizedApps). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    public String email;
    public String name;
    public String licenseType;
    public String channel;
    /**
     * Null when the key is absent from the registry JSON.
     */
    public List<String> authorizedApps;
}
