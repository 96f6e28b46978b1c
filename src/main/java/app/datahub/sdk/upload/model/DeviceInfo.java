/*
 * Carries device facts as a mutable bean whose public fields can be set directly or through the
 * paired accessors; nothing is checked or derived here.
 */
package app.datahub.sdk.upload.model;

public class DeviceInfo {
    public String deviceName;
    public String model;
    public String brand;
    public String androidVersion;
    public String romVersion;
    public String deviceType;
    public String timeZone;
    public String mcc;
    /**
     * Uses the primitive boolean, so an unset value reads as false rather than null, unlike the
     * string fields above, which stay null until set.
     */
    public boolean romDevice;

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getBrand() { return brand; }
    public void setBrand(String brand) { this.brand = brand; }
    public String getAndroidVersion() { return androidVersion; }
    public void setAndroidVersion(String androidVersion) { this.androidVersion = androidVersion; }
    public String getRomVersion() { return romVersion; }
    public void setRomVersion(String romVersion) { this.romVersion = romVersion; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public String getMcc() { return mcc; }
    public void setMcc(String mcc) { this.mcc = mcc; }
    /**
     * Follows the is-prefix bean convention for the boolean, so its property name is romDevice.
     */
    public boolean isRomDevice() { return romDevice; }
    public void setRomDevice(boolean romDevice) { this.romDevice = romDevice; }
}
