/*
 * Holds the relative path of the download folder, built from the platform file separator.
 */
package app.constants;

import java.io.File;

public class DownloadPath {
	public static final String downloadDir = File.separator+"Download";

	static {
		String bluetoothDir = File.separator + "bluetooth";
	}
}
