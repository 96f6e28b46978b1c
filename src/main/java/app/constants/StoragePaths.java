/*
 * Defines relative paths of well-known folders on shared storage, each starting with the file
 * separator so it can be appended to a storage root path.
 */
package app.constants;

import java.io.File;

public class StoragePaths {
	public static final String cameraDir = File.separator+"DCIM"+File.separator+"Camera";
	public static final String screenshotsDir = File.separator+"Pictures"+File.separator+"Screenshots";
	public static final String androidDir = File.separator+"Android";
	/**
	 * Built on androidDir, so on Android it yields /Android/data.
	 */
	public static final String dataDir = androidDir+File.separator+"data";
	public static final String obbDir = androidDir+File.separator+"obb";
	public static final String downloadDir = File.separator+"Download";
	public static final String bluetoothDir = File.separator+"bluetooth";
}
