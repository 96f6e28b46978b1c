/*
 * Builds the photo album list from the MediaStore images table in doInBackground and hands it to a
 * listener in onPostExecute. Image rows are read sorted by bucket and newest-added first, and
 * consecutive rows that share a bucket id and parent directory are grouped into one AlbumInfo.
 * Each finished group goes to the front if it is a camera or screenshots folder, or into a second
 * list otherwise. That second list is ordered by sortByModifiedTime and appended, then the whole
 * list passes through AlbumComparator. The storage root paths are read once, when the task is
 * created, and feed placement, cover names and the comparator.
 */
package app.fileops;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContentResolverCompat;

import app.constants.MediaUris;
import app.activity.StoragePaths;

import com.obdarel.filemanager.model.AlbumInfo;
import com.obdarel.filemanager.task.UITask;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AlbumLoadTask extends UITask<Void, Void , ArrayList<AlbumInfo>> {

    /**
     * Only the bucket id and path columns are read below; the sort order also uses DATE_ADDED,
     * which is not in this projection.
     */
    public static final String[] albumProjection = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DATA
    };


    public Context context;
    public AlbumLoadListener callback;

    /**
     * Read once when the task is constructed; doInBackground checks each of these for emptiness
     * before using it.
     */
    public String internalPath = StoragePaths.getInstance().getPhonePath();
    public String sdCardPath = StoragePaths.getInstance().getSdPath();
    public String usbPath = StoragePaths.getInstance().getOtgPath();

    public interface AlbumLoadListener {
        void onAlbumDataLoaded(ArrayList<AlbumInfo> result);
    }

    public AlbumLoadTask(Context context, AlbumLoadListener callback) {
        this.context = context;
        this.callback = callback;
    }


    @Override
    public ArrayList<AlbumInfo> doInBackground(Void... params) {
        ArrayList<AlbumInfo> albumInfoArrayList = new ArrayList<>();
        ArrayList<AlbumInfo> otherAlbumInfoArrayList = new ArrayList<>();
        // Sorting by BUCKET_ID and then DATE_ADDED descending keeps each bucket's rows together
        // with the newest first, so the first path gathered for a group becomes its cover.
        Cursor cursor = ContentResolverCompat.query(context.getApplicationContext().getContentResolver(),
                MediaUris.imagesUri, albumProjection,
                null, null, MediaStore.Images.Media.BUCKET_ID + " ASC, " + MediaStore.Images.Media.DATE_ADDED + " DESC",
                null);
        // With no cursor the result is an empty list, and the listener still receives it in
        // onPostExecute.
        if (cursor == null) {
            return albumInfoArrayList;
        }

        int dPathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

        List<String> imagePathList = null;
        AlbumInfo albumInfo = null;
        String lastFilePath = null;
        int bucket_id_index = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
        // -1 together with a null lastFilePath makes the first kept row open a group, because
        // TextUtils.equals(null, parent) is false.
        long bucketIdCurrent = -1;
        while (cursor.moveToNext()) {
            String imagePath = cursor.getString(dPathIndex);
            if (TextUtils.isEmpty(imagePath)) {
                continue;
            }
            // In paths containing "Tencent/TIMfile_recv", "Tencent/" is rewritten to "tencent/"
            // before the existence check, so the file is looked up under the lowercase directory.
            if (imagePath.contains("Tencent/TIMfile_recv")) {
                imagePath = imagePath.replace("Tencent/", "tencent/");
            }
            long bucket_id = cursor.getLong(bucket_id_index);

            File f = new File(imagePath);
            // Rows whose file is missing on disk, or has no parent, are skipped without closing
            // the current group.
            if (!f.exists()) {
                continue;
            }
            final String strParentPath = f.getParent();
            if (null == strParentPath) {
                continue;
            }
            // A new group starts when either the bucket id or the parent directory changes; for
            // example, two rows with bucket 5 but parents /a and /b give two albums. The open
            // group is finished first, from a path list that always holds at least the row that
            // opened it.
            if (bucketIdCurrent != bucket_id || !TextUtils.equals(lastFilePath, strParentPath)) {
                if (albumInfo != null) {
                    albumInfo.setSubImageCounts(imagePathList.size());
                    albumInfo.setCoverImagePath(imagePathList.get(0));
                    albumInfo.setLastModifiedTime(new File(imagePathList.get(0)).lastModified());
                    albumInfo.setAlbumFilePath(lastFilePath);

                    // Placement needs internalPath: if it is empty, a finished group is added to
                    // neither list and is dropped. A camera folder on internal or SD storage goes
                    // to index 0, so a later camera folder lands ahead of an earlier one.
                    if (!TextUtils.isEmpty(internalPath)) {
                        if ((internalPath + app.constants.StoragePaths.cameraDir).equals(lastFilePath) || (!TextUtils.isEmpty(sdCardPath) && (sdCardPath + app.constants.StoragePaths.cameraDir).equals(lastFilePath))) {
                            albumInfoArrayList.add(0, albumInfo);
                        } else if ((internalPath + app.constants.StoragePaths.screenshotsDir).equals(lastFilePath)) {
                            // Screenshots go right after the internal camera album when that album
                            // is currently first, and to the front otherwise; for example,
                            // [Camera, X] becomes [Camera, Screenshots, X].
                            if (albumInfoArrayList.size() > 0 && albumInfoArrayList.get(0).getAlbumFilePath().equals(internalPath + app.constants.StoragePaths.cameraDir)) {
                                albumInfoArrayList.add(1, albumInfo);
                            } else {
                                albumInfoArrayList.add(0, albumInfo);
                            }
                        } else {
                            otherAlbumInfoArrayList.add(albumInfo);
                        }
                    }
                }

                imagePathList = new ArrayList<>();
                albumInfo = new AlbumInfo();

                // The folder name is the default label. When the parent is exactly a storage root,
                // a localized string replaces it, and if several roots match, the last check (USB)
                // wins.
                if (null != f.getParentFile()) {
                    albumInfo.setCoverName(f.getParentFile().getName());

                    if (!TextUtils.isEmpty(internalPath) && internalPath.equals(strParentPath)) {
                        albumInfo.setCoverName(context.getResources().getString(R.string.draw_left_phone_storage_n));
                    }

                    if (!TextUtils.isEmpty(sdCardPath) && sdCardPath.equals(strParentPath)) {
                        albumInfo.setCoverName(context.getResources().getString(R.string.sd_card));
                    }

                    if (!TextUtils.isEmpty(usbPath) && usbPath.equals(strParentPath)) {
                        albumInfo.setCoverName(context.getResources().getString(R.string.usbotg_n));
                    }

                }

                // Remembered so that the next row can be compared against this group.
                bucketIdCurrent = bucket_id;
                lastFilePath = strParentPath;
            }

            if (imagePathList != null) {
                imagePathList.add(imagePath);
            }
        }
        // The final group is finished after the last row, because no later group change occurs;
        // this also keeps it when the last rows were skipped.
        if (albumInfo != null) {
            albumInfo.setSubImageCounts(imagePathList.size());
            albumInfo.setCoverImagePath(imagePathList.get(0));
            albumInfo.setAlbumFilePath(lastFilePath);
            albumInfo.setLastModifiedTime(new File(imagePathList.get(0)).lastModified());

            if (!TextUtils.isEmpty(internalPath)) {
                if ((internalPath + app.constants.StoragePaths.cameraDir).equals(lastFilePath) || (!TextUtils.isEmpty(sdCardPath) && (sdCardPath + app.constants.StoragePaths.cameraDir).equals(lastFilePath))) {
                    albumInfoArrayList.add(0, albumInfo);
                } else if ((internalPath + app.constants.StoragePaths.screenshotsDir).equals(lastFilePath)) {
                    if (albumInfoArrayList.size() > 0 && albumInfoArrayList.get(0).getAlbumFilePath().equals(internalPath + app.constants.StoragePaths.cameraDir)) {
                        albumInfoArrayList.add(1, albumInfo);
                    } else {
                        albumInfoArrayList.add(0, albumInfo);
                    }
                } else {
                    otherAlbumInfoArrayList.add(albumInfo);
                }
            }

        }
        cursor.close();

        // Albums other than camera and screenshots are ordered latest-modified first and appended
        // after the pinned ones.
        if (otherAlbumInfoArrayList.size() > 0) {
            sortByModifiedTime(otherAlbumInfoArrayList);
            albumInfoArrayList.addAll(otherAlbumInfoArrayList);
        }

        // AlbumComparator then runs over the combined list, pinned albums included.
        Collections.sort(albumInfoArrayList, new AlbumComparator());

        return albumInfoArrayList;
    }


    @Override
    public void onPostExecute(ArrayList<AlbumInfo> result) {
        super.onPostExecute(result);
        // The listener is optional; when none is set, the result is discarded.
        if (callback != null) {
            callback.onAlbumDataLoaded(result);
        }
    }

    /**
     * Nulls and entries with empty paths compare lower. Internal camera compared with SD camera is
     * equal, and either camera folder compares below internal screenshots. Every other pair,
     * including the reverse of those cases, returns 1.
     */
    public class AlbumComparator implements Comparator<AlbumInfo> {

        @Override
        public int compare(AlbumInfo o1, AlbumInfo o2) {
            if (null == o1 && null == o2) {
                return 0;
            }
            if (null == o1) {
                return -1;
            }
            if (null == o2) {
                return 1;
            }
            String s1 = o1.getAlbumFilePath();
            String s2 = o2.getAlbumFilePath();

            if (TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) {
                return 0;
            }
            if (TextUtils.isEmpty(s1)) {
                return -1;
            }
            if (TextUtils.isEmpty(s2)) {
                return 1;
            }
            if ((internalPath + app.constants.StoragePaths.cameraDir).equals(s1) && !TextUtils.isEmpty(sdCardPath) && (sdCardPath + app.constants.StoragePaths.cameraDir).equals(s2)) {
                return 0;
            }
            if ((internalPath + app.constants.StoragePaths.cameraDir).equals(s1) && (internalPath + app.constants.StoragePaths.screenshotsDir).equals(s2)) {
                return -1;
            }
            if (!TextUtils.isEmpty(sdCardPath) && (sdCardPath + app.constants.StoragePaths.cameraDir).equals(s1) && (internalPath + app.constants.StoragePaths.screenshotsDir).equals(s2)) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Sorts in place and returns the same list. For each position i, it scans the later positions
     * j and swaps whenever i's stored time, multiplied by 1000 into a Date, is earlier than j's,
     * so position i ends up holding the latest of the remaining items. For example, times 3, 9, 5
     * become 9, 5, 3. Equal times are not swapped.
     */
    public final List<AlbumInfo> sortByModifiedTime(List<AlbumInfo> arrayList) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (int i = 0; i < arrayList.size() - 1; i++) {
            for (int j = i + 1; j < arrayList.size(); j++) {
                Date date1 = new Date(
                        arrayList.get(i).getLastModifiedTime() * 1000);
                Date date2 = new Date(
                        arrayList.get(j).getLastModifiedTime() * 1000);

                //比较大小
                if (date1.before(date2)) {//date1早于date2
                    //交换
                    AlbumInfo temp = arrayList.get(i);
                    arrayList.set(i, arrayList.get(j));
                    arrayList.set(j, temp);
                }
            }
        }

        return arrayList;
    }

}
