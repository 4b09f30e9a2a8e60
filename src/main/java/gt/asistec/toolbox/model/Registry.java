/*
 * Top-level object Jackson reads registry JSON into: the app list plus the signed-in user.
 */
package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** Wrapper completo del registry.json. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Registry {
    public String registryVersion;
    public String updatedAt;
    public List<AppInfo> apps;
    public User user;
}
