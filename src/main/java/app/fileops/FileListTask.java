/*
 * Loads every image row from MediaStore, sorted case-insensitively by title, and converts the rows
 * with FileCursorUtils.readFileInfos. It then regroups them by time according to the saved
 * "picture_sort_type" preference (default "pictures_day") and stores the grouped list in the
 * DataHolder image cache before returning it.
 */
package app.fileops;

import android.database.Cursor;
import android.provider.MediaStore;

import androidx.core.content.ContentResolverCompat;

import app.constants.MediaUris;
import app.filemanager.util.PrefsHelper;
import app.filemanager.util.TimeGrouper;
import app.loader.FileCursorUtils;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.model.DataHolder;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.task.UITask;

import java.util.List;

public class FileListTask extends UITask<Void, Void , List<FileInfo>> {

	public String[] projection = new String[]{
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.MIME_TYPE,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.SIZE,
			MediaStore.Images.Media.DATE_MODIFIED
	};


	@Override
	public List<FileInfo> doInBackground(Void... params) {
		Cursor c = ContentResolverCompat.query(FileManagerApplication.getInstance().getContentResolver(),
				MediaUris.imagesUri, projection,
				null, null, MediaStore.Images.Media.TITLE+" COLLATE NOCASE ASC",
				null);
		List<FileInfo> result = FileCursorUtils.readFileInfos(c);
		String sortType = (String) PrefsHelper.getInstance().getValue("picture_sort_type", "pictures_day");
		result = TimeGrouper.groupByTime(sortType, result);
		// The cache is filled during the background call itself, so it is updated even though
		// onPostExecute adds nothing beyond the base class.
		DataHolder.getInstance().setCategoryImageCacheData(result);
		// The cursor is closed only after readFileInfos has consumed it.
		if (c != null) c.close();
		return result;
	}


	@Override
	public void onPostExecute(List<FileInfo> result) {
		super.onPostExecute(result);
	}
}
