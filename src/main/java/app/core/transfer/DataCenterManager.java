/*
 * Turns file-system listings, media-store queries and device state into JSON strings for a web
 * page, each wrapped by wrapResult in one code/msg/data envelope. Listing methods take a path or a
 * ScanState and fetch File or FileItem lists through FileUtils. They name-sort some lists, then
 * copy selected fields plus thumbnail and source URLs into JSON. getAllCategories uses
 * getRecentFilesGrouped and groupByDate to bucket files changed in the last seven days by day and
 * then by category. MediaObserver instances, registered and unregistered as a set, append changed
 * content URIs to the shared changedUris list, which callers poll with hasChangedUris and reset
 * with clearChangedUris.
 */
package app.core.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.core.util.FileShareLog;
import app.core.util.FileUtils;
import app.core.util.StorageUtils;
import app.model.FileItem;
import app.model.ScanState;
import app.search.FileSearchLoader;
import app.search.SearchSession;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralsalia.pcshare.R;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handle data from content providers to service web page
 * 
 */
public class DataCenterManager{

	/**
	 * Content URIs reported by any of the four observers, appended in arrival order with
	 * duplicates kept; it grows until clearChangedUris is called.
	 */
	public ArrayList<String> changedUris = new ArrayList<String>();
	/**
	 * Created lazily by searchFileByContent on its first call.
	 */
	public SearchSession contentCache;
	/**
	 * Set by registerObservers and null until then, which is why unregisterObservers checks each
	 * observer before using it.
	 */
	public MediaObserver imageObserver;
	public MediaObserver audioObserver;
	public MediaObserver documentObserver;
	public MediaObserver videoObserver;

	/**
	 * Get the given date according to the interval days to calculate
	 * 
	 * @param  intervalDays number of days before today, e.g. 1: yesterday
	 * @return the calculated date in seconds
	 */
	public static long getIntervalMillis (int intervalDays) {
		/**
		 * Date format
		 */
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar is lenient by default, so a day below 1 rolls back into the previous month; day
		// 3 minus 7 gives day -4, which normalizes to four days before the previous month's last
		// day.
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - intervalDays);
		String intervalDayString = null;
		try {
			// Formatting to yyyy-MM-dd and parsing back drops the time of day, so the calendar
			// lands on local midnight of the target day; called at 15:30 with intervalDays 1, the
			// result is midnight at the start of yesterday.
			intervalDayString = sDateFormat.format(calendar.getTime());
			date = sDateFormat.parse(intervalDayString);
			calendar.setTime(date);
		} catch (ParseException e) {
			FileShareLog.error("DataCenterManager.getIntervalDate() Error: " + e.getCause());
			date = null;
		}
		FileShareLog.debug("Get interval date:" + sDateFormat.format(date));
		// Milliseconds are divided by 1000 with truncation; the seconds value feeds
		// ScanState.setTimestamp in getRecentFilesGrouped.
		return calendar.getTimeInMillis()/1000;
	}

	/**
	 * SingletonHolder is loaded on the first execution of DataCenterManager.getInstance(),
	 * while not before.
	 */
	public static class SingletonHolder {
		/**
		 * The JVM initializes the holder class once, on first access, under its
		 * class-initialization lock, so concurrent first calls still share this one instance.
		 */
		public static final DataCenterManager INSTANCE = new DataCenterManager();

		public static DataCenterManager getInstance() {
			return SingletonHolder.INSTANCE;
		}
	}

	/**
	 * Delegates to the holder, so the instance is built only when this is first called.
	 */
	public static DataCenterManager getInstance() {
		return SingletonHolder.getInstance();
	}

	/**
	 * Inner, non-static class, so each observer writes into the changedUris list of the
	 * DataCenterManager that created it.
	 */
	public class MediaObserver extends ContentObserver {
        /**
         * Used only in the debug log line of onChange.
         */
        public String mediaType;
		public MediaObserver(Handler handler, String mediaType) {
			super(handler);
			this.mediaType = mediaType;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			FileShareLog.debug("Media changed uri:" + uri + "," + mediaType);

			// Only records the change; nothing here rescans, and repeated changes to one item add
			// repeated entries.
			changedUris.add(uri.toString());
		}
	}

	/**
	 * True when at least one change has been recorded since the last clearChangedUris.
	 */
	public boolean hasChangedUris () {
		if(changedUris.size() != 0){
			return true;
		}
		return false;
	}

	public void clearChangedUris () {
		changedUris.clear();
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one; otherwise the Handler constructor throws. A second call replaces the fields,
	 * and unregisterObservers then reaches only the newest set.
	 */
	public void registerObservers(Context context) {
		Handler handler = new Handler();
		imageObserver = new MediaObserver(handler, "image");
		videoObserver = new MediaObserver(handler, "video");
		audioObserver = new MediaObserver(handler, "audio");
		documentObserver = new MediaObserver(handler, "document");

		// The true flag also delivers changes to descendant URIs, such as individual rows under
		// the collection.
		context.getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);

		context.getContentResolver().registerContentObserver(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);

		context.getContentResolver().registerContentObserver(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioObserver);

		// The external files table also holds image, video and audio rows, so one change can reach
		// both this observer and a media observer.
		context.getContentResolver().registerContentObserver(
				MediaStore.Files.getContentUri("external"),
				true, documentObserver);
	}


	/**
	 * The null checks let this run before registerObservers without failing.
	 */
	public void unregisterObservers(Context context) {
		if (imageObserver != null)
			context.getContentResolver().unregisterContentObserver(imageObserver);
		if (videoObserver != null)
			context.getContentResolver().unregisterContentObserver(videoObserver);
		if (audioObserver != null)
			context.getContentResolver().unregisterContentObserver(audioObserver);
		if (documentObserver != null)
			context.getContentResolver().unregisterContentObserver(documentObserver);
	}

	/**
	 * Get file under the specified directory
	 * @param context context
	 * @param input Directory path
	 * @param scanState scan state
	 * @return String Directory file content
	 */
	public String listDirectory(Context context, String input, ScanState scanState) {
		JSONObject res = new JSONObject();
		boolean sdCardAdded = false;
		FileShareLog.debug("Query file thread name:" + Thread.currentThread().getName());
		// FileUtils may return null, which later yields an empty data object rather than an error.
		List<File> fileList = FileUtils.getFileList(input, scanState);
		//create a file list from root path
		try{
			// The SD card entry is offered only when the primary storage root is listed (matched
			// by the platform path or the literal emulated path), FileUtils reports the card
			// mounted, the API level is at least 23, an SD path exists and primary external
			// storage is mounted.
			if((Environment.getExternalStorageDirectory().getAbsolutePath().equals(input)
					|| "/storage/emulated/0".equals(input))
					&& FileUtils.isSdCardMounted(context)
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& !"".equals(StorageUtils.getSdcardPath(context))
					&& isSdCardMounted()) {
				// Prepending at index 0 is what the later i == 0 check relies on to relabel this
				// entry.
				String path = StorageUtils.getSdcardPath(context);
				File file = new File(path);
				if(fileList != null){
					fileList.add(0, file);
					sdCardAdded = true;
				}
			}
		} catch (Exception e){

		}
		// Any exception while probing the SD card is swallowed above, so the listing goes on
		// without the extra entry.
		if (fileList == null) {
			return wrapResult(res);
		} else {
			// nCount includes a prepended SD entry, so count reports one more than the directory
			// holds when the card was added.
			int nCount = fileList.size();
			JSONArray children = new JSONArray();
			for (int i = 0; i < nCount; i++) {
				File file = fileList.get(i);
				JSONObject item = new JSONObject();

				//update the file name
				if((Environment.getExternalStorageDirectory().getAbsolutePath().equals(input)
						|| "/storage/emulated/0".equals(input))
						&& FileUtils.isSdCardMounted(context)
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !"".equals(StorageUtils.getSdcardPath(context))
						&& sdCardAdded && i == 0){
					// Only the first row, and only when it is the prepended SD entry, gets the
					// fixed label; every other row uses the name taken from its path.
					item.put("fileName", "SD card");
				}else{
					item.put("fileName", FileUtils.getFileName(file.getAbsolutePath()));
				}
				item.put("savePath", file.getAbsolutePath());
				// Each row starts with fixed values for children, loading, toggled and isLoad;
				// this method never sets them otherwise.
				item.put("children", null);
				item.put("loading", false);
				item.put("toggled", false);
				item.put("category", FileUtils.getTypeOfFile(file));
				item.put("isLoad", false);
				item.put("isDirectory", file.isDirectory());

				// add thumbnail path
				this.putThumbnail(context, item, file);
				// putThumbnail adds URLs only for non-directory image, video and app files, so
				// other rows carry no thumbnailUrl.
				children.add(item);
			}

			res.put("children", children);
			res.put("count", nCount);
			res.put("directorypath", input);
		}

		return wrapResult(res);
	}


	/**
	 * Get directories under the specified directory
	 * @param context context
	 * @param input Directory path
	 * @param scanState scan state
	 * @return String Directory content
	 */
	public String listDirectories(Context context, String input, ScanState scanState) {
		JSONObject res = new JSONObject();
		boolean sdCardAdded = false;
		FileShareLog.debug("Query file thread name:" + Thread.currentThread().getName());
		List<File> fileList = FileUtils.getFileList(input, scanState);
		//create a file list from root path
		try{
			if((Environment.getExternalStorageDirectory().getAbsolutePath().equals(input)
					|| "/storage/emulated/0".equals(input))
					&& FileUtils.isSdCardMounted(context)
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& !"".equals(StorageUtils.getSdcardPath(context))
					&& isSdCardMounted()) {
				String path = StorageUtils.getSdcardPath(context);
				File file = new File(path);
				// If fileList is null this add throws, the empty catch swallows it, and the null
				// branch below returns an empty data object.
				fileList.add(0, file);
				sdCardAdded = true;
			}
		} catch (Exception e){

		}
		if (fileList == null) {
			return wrapResult(res);
		} else {
			int nCount = fileList.size();
			JSONArray children = new JSONArray();
			for (int i = 0; i < nCount; i++) {
				File file = fileList.get(i);
				// only directories are listed
				if(file.isDirectory()){
					// Plain files are skipped, but i still indexes the full list, so the SD entry
					// at index 0 keeps its label.
					JSONObject item = new JSONObject();

					//update the file name
					if((Environment.getExternalStorageDirectory().getAbsolutePath().equals(input)
							|| "/storage/emulated/0".equals(input))
							&& FileUtils.isSdCardMounted(context)
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
							&& !"".equals(StorageUtils.getSdcardPath(context))
							&& sdCardAdded && i == 0){
						item.put("fileName", "SD card");
					}else{
						item.put("fileName", FileUtils.getFileName(file.getAbsolutePath()));
					}
					item.put("savePath", file.getAbsolutePath());
					item.put("children", null);
					item.put("loading", false);
					item.put("toggled", false);
					item.put("category", FileUtils.getTypeOfFile(file));
					item.put("isLoad", false);
					item.put("isDirectory", file.isDirectory());

					// add thumbnail path
					this.putThumbnail(context, item, file);
					children.add(item);
				}

			}

			res.put("children", children);
			// count is the number of directories emitted, not the size of fileList; with 2 folders
			// and 3 files it is 2.
			res.put("count", children.size());
			res.put("directorypath", input);
		}

		return wrapResult(res);
	}

	/**
	 * delete files
	 * @param context
	 * @param input
	 * @return
	 */
	public String deleteFiles(Context context, List<String> input) {
		JSONObject res = new JSONObject();
		int nCount = input.size();
		JSONArray children = new JSONArray();
		String[] paths = new String[nCount];
		for (int i = 0; i < nCount; i++) {
			JSONObject item = new JSONObject();
			// Paths arrive URL-encoded; "my%20file.txt" decodes to "my file.txt".
			String decodedFilePath = Uri.decode(input.get(i));
			File file = new File(decodedFilePath);
			if ("app".equals(FileUtils.getTypeOfFile(file))) {
				// uninstall the app first if it is installed
				String pkgName = FileUtils.getAppPackageName(context, decodedFilePath);
				FileShareLog.debug("Delete app path:" + decodedFilePath + "," + pkgName);
				// An app file whose package name cannot be read is skipped entirely: it gets no
				// entry in deleteResultList and its slot in paths stays null.
				if (TextUtils.isEmpty(pkgName)) {
					continue;
				}
				if (FileUtils.isAppInstalled(context, pkgName)) {
					// The installed package is removed first; deletion of the file below follows
					// whatever uninstallApp does.
					FileUtils.uninstallApp(context, pkgName);
				}
			}
			boolean deleteResult = FileUtils.deleteRecursively(context, file);
			if(deleteResult) {
				// Media records are removed only after a successful delete, so a failed delete
				// leaves the media-store entry in place.
				FileUtils.deleteImageMediaRecords(context, file.getPath());
			}
			item.put("path", file.getAbsolutePath());
			item.put("deleteResult", deleteResult);
			children.add(item);
			paths[i] = file.getAbsolutePath();
		}
		res.put("deleteResultList", children);
		// One scan covers every processed path after all deletions, letting the media store catch
		// up with the removed files.
		FileUtils.scanFiles(context, paths);
		return wrapResult(res);
	}

	/**
	 * Add result into json string
	 * @param res data object
	 * @return String json string
	 */
	public final String wrapResult(JSONObject res) {
		// Every response has the shape {"result":{"code":200,"msg":"success","data":res}}; code
		// and msg never vary, so empty lookups still report success.
		JSONObject result = new JSONObject();
		JSONObject json = new JSONObject();
		json.put("code", 200);
		json.put("msg", "success");
		json.put("data", res);
		result.put("result", json);
		return result.toJSONString();
	}

	/**
	 * Get installer list
	 * @param context context
	 * @param scanState scan state
	 * @return String json string
	 */
	public String getInstallerList(Context context, ScanState scanState) {

		List<FileItem> installerList = FileUtils.getSortedAppList(context, scanState);
		// Name sorting happens only when the ScanState count is 0; other counts keep the order
		// FileUtils returned.
		if(scanState.getCount() == 0) {
			sortByName(installerList);
		}
		JSONObject json = new JSONObject();
		if (installerList == null || installerList.size() == 0) {
			return wrapResult(json);
		} else {
			int length = installerList.size();
			JSONArray szJsArFileList = new JSONArray();
			for (int i = 0; i < length; i++) {
				JSONObject json_item = new JSONObject();
				FileItem item = installerList.get(i);
				json_item.put("savePath", item.getPath());
				json_item.put("title", item.getName());
				json_item.put("size", item.getSize());
				String fileName = item.getName();
				if (TextUtils.isEmpty(fileName)) {
					// A missing name falls back to the last path segment; "/sdcard/apps/game.apk"
					// gives "game.apk".
					fileName = item.getPath().substring(item.getPath().lastIndexOf(File.separator) + 1);
				}
				json_item.put("fileName", fileName);
				// displayName is sent as the package name and is also appended after "@" in the
				// thumbnail URL.
				json_item.put("packageName", item.getDisplayName());
				json_item.put("thumbnailUrl", "/show/thumbnail?type=app&path=" + item.getPath() + "@" + item.getDisplayName());
				szJsArFileList.add(json_item);
			}
			// sortCondition is always 0 in these list responses.
			json.put("sortCondition", 0);
			json.put("installerList", szJsArFileList);
		}
		return wrapResult(json);
	}

	/**
	 * Get all categories
	 * @param context
	 * @return
	 */
	public String getAllCategories (Context context) {
		JSONObject res = new JSONObject();
		long currentDate = 0;
		// Null means no file changed in the last seven days; the response then carries an empty
		// data object.
		Map<String, List<FileItem>> groups = getRecentFilesGrouped(context);
		if (groups == null) {
			return wrapResult(res);
		}

		Iterator<Map.Entry<String, List<FileItem>>> entries = groups.entrySet().iterator();
		// A LinkedHashMap-backed object keeps the newest-first day order from groupByDate in the
		// JSON output.
		JSONObject secondMap = new JSONObject(new LinkedHashMap());
		while (entries.hasNext()) {
			Map.Entry<String, List<FileItem>> entry = entries.next();
			String group = entry.getKey();
			List<FileItem> fileItems = entry.getValue();
			JSONObject thirMap = new JSONObject(new LinkedHashMap());
			// sortGroup and thirMap hold the same JSONArray for each category, so items added
			// through sortGroup appear in thirMap; categories appear in the order first seen
			// within the day.
			Map<String, JSONArray> sortGroup = new LinkedHashMap<String, JSONArray>();
			int length = fileItems.size();
			for (int i = 0; i < length; i++) {
				FileItem fileItem = fileItems.get(i);
				String category = fileItem.getFileType();
				if (i == 0) {
					// Items within a day are sorted newest first, so the first item's time is that
					// day's latest modification, and it becomes the day's key in detailMap.
					currentDate =  fileItem.getModifiedTime ()		;
					FileShareLog.debug("Current date:" + formatTime(currentDate));
				}
				JSONObject json_item = new JSONObject(new LinkedHashMap());
				json_item.put("savePath", fileItem.getPath());
				json_item.put("fileName", fileItem.getName());
				json_item.put("title", FileUtils.getFileNameWithoutExtension(fileItem.getPath()));
				json_item.put("modifyTime", fileItem.getModifiedTime());
				json_item.put("size", fileItem.getSize());
				json_item.put("category", category);
				JSONArray szJsArFileList;
				if (sortGroup.containsKey(category)) {
					szJsArFileList = sortGroup.get(category);
				} else {
					szJsArFileList = new JSONArray();
					sortGroup.put(category, szJsArFileList);
					thirMap.put(category, szJsArFileList);
				}
				if ("image".equals(fileItem.getFileType())) {
					json_item.put("thumbnailUrl", "/show/thumbnail?type=image&path=" + fileItem.getPath());
					json_item.put("sourceUrl", "/show/source/image?path=" + fileItem.getPath());
				} else if("video".equals(fileItem.getFileType())) {
					// For video and audio, the access time field carries the duration.
					json_item.put("duration", fileItem.getAccessTime());
					json_item.put("thumbnailUrl", "/show/thumbnail?type=video&path=" + fileItem.getPath());
				} else if("audio".equals(fileItem.getFileType())) {
					json_item.put("duration", 	fileItem.getAccessTime());
					// remark carries the artist for audio items.
					json_item.put("artist", fileItem.getRemark());
					json_item.put("type", FileUtils.getFileExtension(fileItem.getPath()));
				} else if("app".equals(fileItem.getFileType())) {
					json_item.put("packageName", fileItem.getDisplayName());
					json_item.put("thumbnailUrl", "/show/thumbnail?type=app&path=" + fileItem.getPath() + "@" + fileItem.getDisplayName());
				} else if ("document".equals(fileItem.getFileType())) {
					json_item.put("type", FileUtils.getFileExtension(fileItem.getPath()));
				}
				szJsArFileList.add(json_item);
			}
			// Keyed by the day's latest modification time rather than the date string; since each
			// time lies within its own day, different days give different keys.
			secondMap.put(String.valueOf(currentDate), thirMap);
			FileShareLog.debug("Sort group:" + group + ",size:" + fileItems.size());
		}
		res.put("detailMap", secondMap);
		FileShareLog.debug("Sort result:" + secondMap.toJSONString());
		return wrapResult(res);
	}


	/**
	 * get all image media list
	 * @param context
	 * @return
	 */
	public String getImageList(Context context, ScanState scanState) {
		// Each element is read as a folder group whose children are image FileItems.
		List<FileItem> imageList = FileUtils.getImageList(context, scanState, true);
		JSONObject json = new JSONObject();
		if (imageList == null || imageList.size() == 0) {
			return wrapResult(json);
		} else{
			int countGroup = imageList.size();
			int count = 0;
			JSONObject detailMap = new JSONObject();
			for(int i = 0; i < countGroup; i++){
				FileItem group = imageList.get(i);
				// count sums images across folders; folders of 3 and 5 images give 8.
				count += group.getChildCount();
				JSONObject groupJsonObj = new JSONObject();
				// The "dir:" prefix plus the folder path forms each group's key.
				detailMap.put("dir:" + group.getPath(), groupJsonObj);
				groupJsonObj.put("folderCnt", group.getChildCount());
				// The folder thumbnail comes from its first image, so each group must hold at
				// least one child.
				FileItem childItem = (FileItem)(group.getChildren().get(0));
				groupJsonObj.put("thumbnailUrl", "/show/thumbnail?type=image&path=" + childItem.getPath());
				groupJsonObj.put("folderName", group.getName());
				JSONObject photoInfo = new JSONObject();
				groupJsonObj.put("photoInfo", photoInfo);

				photoInfo.put("count", group.getChildCount());
				JSONArray photoList = new JSONArray();
				photoInfo.put("photoList", photoList);
				// A null child list counts as zero for this loop.
				int childCount = group.getChildren() == null ? 0 : group.getChildCount();
				for(int j = 0; j < childCount; j++) {
					FileItem picItem = (FileItem)(group.getChildren().get(j));
					JSONObject picObj = new JSONObject();
					picObj.put("sourceUrl", "/show/source/image?path=" + picItem.getPath());
					picObj.put("isSelected", false);
					picObj.put("savePath", picItem.getPath());
					picObj.put("fileName", picItem.getName());
					picObj.put("thumbnailUrl", "/show/thumbnail?type=image&path=" + picItem.getPath());
					photoList.add(picObj);
				}
			}
			json.put("count", count);
			json.put("detailMap", detailMap);
			FileShareLog.debug("Query image list:" + imageList.size() + "," + json.toJSONString());
		}
		return wrapResult(json);
	}

	/**
	 * get music list via music selector
	 * @param context
	 * @param scanState
	 * @return
	 */
	public String getMusicList(Context context, ScanState scanState) {

		List<FileItem> output = FileUtils.getAudioList(context, scanState);
		if(scanState.getCount() == 0) {
			// Sorted by name only when the ScanState count is 0, as in getInstallerList.
			sortByName(output);
		}
		JSONObject json = new JSONObject();
		if (output == null || output.size() == 0) {
			return wrapResult(json);
		} else {
			int length = output.size();
			JSONArray audioList = new JSONArray();
			for (int i = 0; i < length; i++) {
				JSONObject json_item = new JSONObject();
				FileItem item = output.get(i);
				json_item.put("savePath", item.getPath());
				json_item.put("title", FileUtils.getFileNameWithoutExtension(item.getPath()));
				json_item.put("size", item.getSize());
				// duration is read from the access time field, and artist from remark.
				json_item.put("duration", item.getAccessTime());
				json_item.put("artist", item.getRemark());
				json_item.put("fileName", item.getName());
				json_item.put("type", FileUtils.getFileExtension(item.getPath()));
				audioList.add(json_item);
			}
			json.put("sortCondition", 0);
			json.put("musicList", audioList);
		}

		return wrapResult(json);
	}

	public String getVideoList(Context context, ScanState scanState) {
        // Each returned item becomes one row; no children are traversed here.
        List<FileItem> output = FileUtils.getVideoList(context, scanState, false);
        if(scanState.getCount() == 0) {
            sortByName(output);
        }
		JSONObject json = new JSONObject();
		if (output == null || output.size() == 0) {
			return wrapResult(json);
		} else {
			int length = output.size();
			JSONArray videoList = new JSONArray();
			for (int i = 0; i < length; i++) {
				JSONObject json_item = new JSONObject();
				FileItem item = output.get(i);
				json_item.put("savePath", item.getPath());
				// duration is read from the access time field.
				json_item.put("duration", item.getAccessTime());
				json_item.put("size", item.getSize());
				json_item.put("title", FileUtils.getFileNameWithoutExtension(item.getPath()));
				json_item.put("fileName", item.getName());
				json_item.put("thumbnailUrl", "/show/thumbnail?type=video&path=" + item.getPath());
				videoList.add(json_item);
			}
			// Unlike the other list responses, no sortCondition field is added.
			json.put("videoList", videoList);
		}

		return wrapResult(json);
	}

	public String getDocumentList (Context context, ScanState scanState)  {
        List<FileItem> documentList = FileUtils.getDocumentList(context, scanState);
        // Sorted by name only when the ScanState count is 0.
        if(scanState.getCount() == 0) {
            sortByName(documentList);
        }
		JSONObject json = new JSONObject();
		if(documentList == null || documentList.size() == 0){
			return wrapResult(json);
		} else {
			JSONArray documentArray = new JSONArray();
			int length = documentList.size();
			for(int i = 0; i < length; i++) {
				JSONObject json_item = new JSONObject();
				FileItem item = documentList.get(i);
				json_item.put("savePath", item.getPath());
				json_item.put("title", FileUtils.getFileNameWithoutExtension(item.getPath()));
				json_item.put("size", item.getSize());
				json_item.put("fileName", item.getName());
				json_item.put("type", FileUtils.getFileExtension(item.getPath()));
				json_item.put("modifyTime", item.getModifiedTime());
				documentArray.add(json_item);
			}
			json.put("sortCondition", 0);
			json.put("documentList", documentArray);
		}


		return wrapResult(json);
	}

    /**
     * Get recently changed files of the last 7 days;
     * The file is sorted by the date.
     * @param context
     * @return the recent files by the different date;
     */
    public final Map<String, List<FileItem>> getRecentFilesGrouped (Context context) {
        // The query is bounded by a ScanState built here: count 2, disabled, and a timestamp at
        // local midnight seven days ago, in seconds from getIntervalMillis.
        ScanState scanState = new ScanState();
        scanState.setCount(2);
        scanState.setEnabled(false);
        // get the recently changed items by the interval time, the interval day is 7;
        scanState.setTimestamp(getIntervalMillis(7));
        
        // All four media kinds are merged into one list before grouping, each fetched with the
        // application context.
        List<FileItem> recentlyFiles = new ArrayList<>();
        recentlyFiles.addAll(FileUtils.getImageList(	context.getApplicationContext(), scanState, false));
        recentlyFiles.addAll(FileUtils.getVideoList(	context.getApplicationContext(), scanState, false));
        recentlyFiles.addAll(FileUtils.getAudioList(	context.getApplicationContext(), scanState));
        recentlyFiles.addAll(FileUtils.getDocumentList(context.getApplicationContext(), scanState));

        // groupByDate sorts this list in place and returns null when it is empty.
        return groupByDate(recentlyFiles);
    }

    /**
     * Long format to string.
     * 
     * @param millis
     */
    public final String formatTime(long millis) {
        // Formats in the default time zone; here it only feeds a debug log in getAllCategories.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(millis));
    }

	public String getCategorySummary (Context context) {
		// With a null ScanState and true, images come grouped by folder, so the count sums each
		// folder's children rather than counting folders.
		List<FileItem> imageList = FileUtils.getImageList(context, null, true);
		int length = imageList.size();
		int imageCnt = 0;
		for(int i = 0; i < length; i++) {
			FileItem child = imageList.get(i);
			imageCnt += child.getChildCount();
		}

		List<FileItem> videoList = FileUtils.getVideoList(context, null, true);
		int videoLength = videoList.size();
		//Calculate the video list includes sub lists;
		int videoCnt = 0;
		for (int i = 0; i < videoLength; i++) {
			FileItem item = videoList.get(i);
			videoCnt += item.getChildCount();
		}

		// Audio and documents are flat lists, counted by size.
		List<FileItem> musicList = FileUtils.getAudioList(context, null);
		List<FileItem> documentList = FileUtils.getDocumentList(context, null);
		// Apps are fetched with an empty ScanState rather than null.
		List<FileItem> appList = FileUtils.getSortedAppList(context, new ScanState());

		JSONObject json = new JSONObject();
		json.put("image", imageCnt);
		json.put("audio", musicList.size());
		json.put("document", documentList.size());
		json.put("video", videoCnt);
		json.put("app", appList.size());

		return wrapResult(json);
	}

	public String getDeviceInfo (Context context) {
		File file = Environment.getExternalStorageDirectory();
		// Sizes are for primary external storage: index 0 holds total bytes, index 1 available
		// bytes.
		long[] sizes = this.getStorageSpace(file);
		SharedPreferences prefs = context.getSharedPreferences("fileshare_preference", 0);
		// Empty string when no nickname has been saved.
		String nickName = prefs.getString("nick_name", "");

		// get language and country on different Android versions
		Locale locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// From API 24 the first entry of the user's locale list is used.
			locale = LocaleList.getDefault().get(0);
		} else {
			locale = Locale.getDefault();
		}

		String language = locale.getLanguage();
		String country = locale.getCountry();
		JSONObject json = new JSONObject();
		json.put("phoneName", Build.MODEL);
		json.put("androidVersion", Build.VERSION.RELEASE);
		json.put("nickName", nickName);
		json.put("totalStorage", sizes[0]);
		json.put("availableStorage", sizes[1]);
		// Joined as language-country, such as "en-US"; a locale without a country yields "en-".
		json.put("language", language + "-" + country);
		json.put("appName", context.getString(R.string.pc_share));

		return wrapResult(json);
	}

    /**
     * Returns null for null or empty input.
     */
    public final Map<String, List<FileItem>> groupByDate (List<FileItem> recentlyFiles) {
        if (recentlyFiles == null || recentlyFiles.size() == 0) {
            return null;
        }

        Map<String, List<FileItem>> result = new LinkedHashMap<String, List<FileItem>>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        // sort the recent files by the modified time of the file items.
        Collections.sort(recentlyFiles, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                FileItem f1 = (FileItem) o1;
                FileItem f2 = (FileItem) o2;
                // Arguments are compared in reverse, so larger modified times come first; the
                // caller's list is sorted in place.
                return Long.compare(f2.getModifiedTime(), f1.getModifiedTime());
            }
        });

        // group the items by the modified yyyy-mm-dd date
		int length = recentlyFiles.size();
		for (int i = 0; i < length; i++) {
			FileItem item = recentlyFiles.get(i);
			// Modified time is read as milliseconds and formatted in local time; because the list
			// is sorted newest first, keys run from newest day to oldest, so items at 10:00 and
			// 09:00 today and 22:00 yesterday give two keys, today's holding the 10:00 item first.
			String date = format.format(new Date(item.getModifiedTime()));
			List<FileItem> sameDayItems;
			// fill the items to the right date
			if (result.containsKey(date)) {
				sameDayItems = result.get(date);
			} else {
				sameDayItems = new ArrayList<>();
				result.put(date, sameDayItems);
			}
			sameDayItems.add(item);
		}
        return result;
    }

	public final void putThumbnail(Context context, JSONObject json_item, File file) {
		// Directories get no URLs.
		if (file.isDirectory()) {
			return;
		}

		// Audio, documents and other categories fall through without any URL.
		String category = FileUtils.getTypeOfFile(file);
		if ("image".equals(category)) {
			json_item.put("thumbnailUrl", "/show/thumbnail?type=image&path=" + file.getAbsolutePath());
			json_item.put("sourceUrl", "/show/source/image?path=" + file.getAbsolutePath());
		} else if ("video".equals(category)) {
			json_item.put("thumbnailUrl", "/show/thumbnail?type=video&path=" + file.getAbsolutePath());
		} else if ("app".equals(category)) {
			// The package name read from the file is appended after "@" in the thumbnail URL.
			String pkgName = FileUtils.getAppPackageName(context, file.getAbsolutePath());
			json_item.put("thumbnailUrl", "/show/thumbnail?type=app&path=" + file.getAbsolutePath() + "@" + pkgName);
		}
	}

	/**
	 * Get total storage size and free storage size
	 *
	 * @param path the storage to get
	 * @return an long array whose first element represents total,and second is free space.
	 */
	public final long[] getStorageSpace(File path) {
		long[] ret = new long[2];
		StatFs statfs = new StatFs(path.getPath());
		// The products are computed in long, so 4096-byte blocks times 1,000,000 blocks gives
		// 4,096,000,000 bytes without int overflow.
		long blocSize = statfs.getBlockSize();
		long totalCounts = statfs.getBlockCount();
		long availCounts = statfs.getAvailableBlocks();
		ret[0] = totalCounts * blocSize;
		ret[1] = availCounts * blocSize;
		return ret;
	}

	/**
	 * Sorts the given list in place and returns the same list.
	 */
	public final List<FileItem> sortByName(List<FileItem> items) {
		try {
			Collections.sort(items, new Comparator<Object>() {
				private int compareByName(FileItem f1, FileItem f2) {
					// Names are ordered by the Chinese-locale collator's rules; a new collator is
					// fetched on every comparison.
					RuleBasedCollator instance = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
					CollationKey key1 = instance.getCollationKey(f1.getName());
					CollationKey key2 = instance.getCollationKey(f2.getName());

					// The collation keys are built, but the comparison runs on their source
					// strings, which are the original names.
					return instance.compare(key1.getSourceString(), key2.getSourceString());
				}

				@Override
				public int compare(Object arg0, Object arg1) {
					return compareByName((FileItem) arg0, (FileItem) arg1);
				}
			});
		} catch (Exception e) {
			// Any exception, such as from a null list, is logged and the list is returned in
			// whatever order it has at that point.
			FileShareLog.error("DataCenterManager.sortByName() Error: " + e.getCause());
		}
		return items;
	}

	public boolean isSdCardMounted() {
		String extSdPath = Environment.getExternalStorageState();
		// Only the fully mounted state counts; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(extSdPath)) {
			return true;
		}else{
			return false;
		}
	}

	public String searchFileByContent(Context context, String path) {
		if (contentCache == null) {
			contentCache = new SearchSession();
		}

		JSONObject result = new JSONObject();
		long currentDate = 0;
		try {
			Map<String, JSONArray> mResponseList = new LinkedHashMap<String, JSONArray>();

			// The loader receives the path as its search input, and the hits come from
			// searchInstalledApps.
			FileSearchLoader loader = new FileSearchLoader(context, path);
			List<FileItem> fileItems = loader.searchInstalledApps();

			for (FileItem fileItem : fileItems) {
				String filePath = fileItem.getPath();
				String fileName = fileItem.getName();
				long fileSize = fileItem.getSize();
				long modifyTime = fileItem.getModifiedTime();
				String category = fileItem.getFileType();
				// The item's level and access time are reported as startIndex and length.
				int startIndex = fileItem.getLevel();
				long length = fileItem.getAccessTime();
				JSONObject json_item = new JSONObject(new LinkedHashMap());
				// getFileCategory maps the item's file type to the media type used for grouping
				// and for choosing URLs.
				String mediaType = FileUtils.getFileCategory(category);
				json_item.put("savePath", filePath);
				json_item.put("fileName", fileName);
				json_item.put("title", FileUtils.getFileNameWithoutExtension(filePath));
				json_item.put("modifyTime", modifyTime);
				json_item.put("size", fileSize);
				json_item.put("category", mediaType);
				json_item.put("startIndex", startIndex);
				json_item.put("length", length);
				if ("image".equals(mediaType)) {
					json_item.put("thumbnailUrl", "/show/thumbnail?type=image&path=" + filePath);
					json_item.put("sourceUrl", "/show/source/image?path=" + filePath);
				} else if ("app".equals(mediaType)) {
					// For app hits, the file name is used as the package name, both in packageName
					// and after "@" in the thumbnail URL.
					json_item.put("packageName", fileName);
					json_item.put("thumbnailUrl", "/show/thumbnail?type=app&path=" + filePath + "@" + fileName);
				} else if ("document".equals(mediaType))  {
					json_item.put("type", FileUtils.getFileExtension(filePath));
				}
				JSONArray json_arr_item;
				// Groups keep the order in which media types first appear among the hits.
				if (mResponseList.containsKey(mediaType)) {
					json_arr_item = mResponseList.get(mediaType);
				} else {
					json_arr_item = new JSONArray();
					mResponseList.put(mediaType, json_arr_item);
				}
				json_arr_item.add(json_item);
			}

			Iterator<Map.Entry<String, JSONArray>> entries = mResponseList.entrySet().iterator();
			// The copy into fileInfos keeps that order; secondMap ends up with a single key.
			JSONObject secondMap  = new JSONObject();
			JSONObject fileInfos = new JSONObject(new LinkedHashMap());
			while (entries.hasNext()) {
				Map.Entry<String, JSONArray> entry = entries.next();
				String mediaType = entry.getKey();
				JSONArray values = entry.getValue();
				fileInfos.put(mediaType, values);
			}
			// The key is the current time in milliseconds, giving the same detailMap shape as
			// getAllCategories with one bucket.
			currentDate = System.currentTimeMillis();
			secondMap.put(String.valueOf(currentDate), fileInfos);
			result.put("detailMap", secondMap);
			return wrapResult(result);
		} catch (Exception e) {
			// On any exception the response still reports code 200, and detailMap is absent
			// because it is only added after the loop.
			FileShareLog.error("DataCenterManager.searchFileByContent() Error: " + e.getMessage());
		}
		return wrapResult(result);
	}
}
