/*
 * Plain mutable holder for one app's installed version, path and time.
 */
package gt.asistec.toolbox.model;

public class InstallRecord {
    public String appId;
    public String appName;
    public String version;
    public String installPath;
    public long installedAt;
}
