/*
 * Holds mutable static layout values: span counts, spacings and column counts, kept as plain
 * public static ints that any code may read or reassign.
 */
package app.filemanager.util;

public class MenuConstants {
	
	public static int gridSpanCount = 4;
	public static int listSpanCount = 1;
	/**
	 * This field has no initializer, so it stays 0 until some code assigns it.
	 */
	public static int emptySpanCount;
	public static int gridSpacing = 12;
	public static int listSpacing = 8;
	public static int portraitColumns = 3;
	public static int landscapeColumns = 3;
	public static int portraitSpacing = 8;
	public static int landscapeSpacing = 12;

	/**
	 * Column counts for the current orientation and channel, set by CommonUtils.applyLayoutConstants.
	 */
	public static int listColumns;
	public static int gridColumns;
	public static int maxColumns;
	public static int wideColumns;
	public static int narrowColumns;
	public static int slideshowColumns;
	public static int compactColumns;
}
