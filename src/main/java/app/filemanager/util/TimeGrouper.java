/*
 * Turns a list of files into a sectioned list for display: a header FileInfo before each run of
 * files that share a time label, followed by those files. groupByTime sorts the input in place,
 * labels each file from its modification time according to key, then walks the sorted list and
 * opens a new header whenever a label differs from the previous one. Input items are changed too,
 * with isTitle set to -1 and their label stored.
 */
package app.filemanager.util;

import android.text.format.DateUtils;

import com.obdarel.filemanager.FileManagerApplication;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class TimeGrouper {

    public static List<FileInfo> groupByTime(String key, List<FileInfo> list) {
        List<FileInfo> listTmp = new ArrayList<FileInfo>();
        List<FileInfo> listNew = new ArrayList<FileInfo>();
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(System.currentTimeMillis());
        Calendar calMedia = Calendar.getInstance();

        // A null or empty list, or any exception during the work, including one from a null key,
        // yields an empty list, since results are copied to listNew only at the end.
        if (null != list && list.size() > 0) {
            int i = 0;
            try {
                Collections.sort(list, FileInfoComparator.withSortType(1));

                for (i = 0; i < list.size(); i++) {
                    // lastModifiedTime is taken as seconds and scaled to milliseconds.
                    long time = list.get(i).lastModifiedTime * 1000L;
                    calMedia.setTimeInMillis(time);
                    String imageTimeTitle = null;

                    // pictures_month labels by month and year and pictures_year by the year number
                    // alone; any other key gives the today string for files from the current
                    // calendar day and a full date with year for the rest.
                    if (key.equals("pictures_month")) {
                        imageTimeTitle = DateUtils.formatDateTime(FileManagerApplication.getInstance(),
                                time, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
                    } else if (key.equals("pictures_year")) {
                        imageTimeTitle = calMedia.get(Calendar.YEAR) + "";
                    } else {
                        if (calNow.get(Calendar.YEAR) == calMedia.get(Calendar.YEAR)) {
                            if (calNow.get(Calendar.MONTH) == calMedia.get(Calendar.MONTH)
                                    && calNow.get(Calendar.DAY_OF_MONTH) == calMedia.get(Calendar.DAY_OF_MONTH)) {
                                imageTimeTitle = FileManagerApplication.getInstance().getString(R.string.main_pictures_today);
                            }
                            if (imageTimeTitle == null) {
                                imageTimeTitle = DateUtils.formatDateTime(FileManagerApplication.getInstance(), time,
                                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            imageTimeTitle = DateUtils.formatDateTime(FileManagerApplication.getInstance(), time,
                                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }

                    list.get(i).isTitle = -1;
                    list.get(i).imageTimeTitle = imageTimeTitle;
                }

                FileInfo imgInfo = null;
                int pictureCount = 0;
                // Only adjacent equal labels share a header, so grouping relies on the sort above.
                // Example: labels A, A, B give header A with titleCount 2, both A files, then
                // header B with titleCount 1 and the B file.
                for (i = 0; i < list.size(); i++) {
                    // A single-item list gets one header with count 1 followed by the item.
                    if (list.size() == 1) {
                        imgInfo = new FileInfo();
                        imgInfo.isTitle = 1;
                        imgInfo.imageTimeTitle = list.get(0).imageTimeTitle;
                        imgInfo.titleCount = 1;
                        listTmp.add(0, imgInfo);
                        listTmp.add(1, list.get(0));
                    } else {
                        if (i == 0) {
                            imgInfo = new FileInfo();
                            imgInfo.isTitle = 1;
                            imgInfo.imageTimeTitle = list.get(0).imageTimeTitle;
                            listTmp.add(0, imgInfo);
                            listTmp.add(1, list.get(0));
                            pictureCount++;
                            // The current header's count is updated as each file joins, so it is
                            // right however the run ends.
                            imgInfo.titleCount = pictureCount;
                        } else if (list.get(i).imageTimeTitle.equals(list.get(i - 1).imageTimeTitle)) {
                            listTmp.add(list.get(i));
                            pictureCount++;
                            imgInfo.titleCount = pictureCount;
                        } else {
                            imgInfo = new FileInfo();
                            imgInfo.isTitle = 1;
                            imgInfo.imageTimeTitle = list.get(i).imageTimeTitle;
                            listTmp.add(imgInfo);
                            listTmp.add(list.get(i));
                            pictureCount = 1;
                            imgInfo.titleCount = pictureCount;
                        }
                    }
                }
                listNew.addAll(listTmp);
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
        return listNew;
    }
}
