/*
 * Gathers the MediaStore content URIs for external images, audio, video and files, so queries can
 * share one source for each collection.
 */
package app.constants;

import android.net.Uri;
import android.provider.MediaStore;

public class MediaUris {
	public static final Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	public static final Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	public static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	public static final Uri filesUri = MediaStore.Files.getContentUri("external");
}
