/*
 * Exposes a single static string value, reachable as DrmConstants.drmKey.
 */
package app.constants;

public class DrmConstants {
	public static String drmKey = "tct_is_drm";
}
