/*
 * Holds the details of one installed app as plain public fields, each reachable directly or
 * through its accessor; label alone has a setter and no getter.
 */
package app.datahub.sdk.upload.model;

public class AppInfo {
    public String label;
    public String appVersion;
    public String appInstallSource;
    public String packageName;

    public void setLabel(String label) { this.label = label; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getAppInstallSource() { return appInstallSource; }
    public void setAppInstallSource(String appInstallSource) { this.appInstallSource = appInstallSource; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
}
