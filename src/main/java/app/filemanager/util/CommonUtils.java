/*
 * Static helpers for the file manager's UI and device checks: highlighting search matches as HTML
 * spans, writing column counts into MenuConstants by channel and orientation, showing and hiding
 * the keyboard, starting a drag of selected files, formatting dates, sizes and strings, recording
 * analytics events, and checking permissions, locale, hardware and display. Several helpers read
 * the manifest channel title through getChannelTitle, and isTabletChannel feeds
 * applyLayoutConstants. Two static timestamps hold the state for the rapid-repeat checks.
 */
package app.filemanager.util;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.LocaleList;
import android.os.PersistableBundle;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.fileops.FilePathsTask;
import cast.share.NumberDragShadowBuilder;

import com.obdarel.filemanager.model.FileInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CommonUtils {

    /**
     * Time in milliseconds of the last click accepted by isRapidRepeat, 0 until the first one;
     * shared by every caller in the process.
     */
    public static long lastClickTime = 0;
    /**
     * Plays the same role for isRapidRepeatAlt, so the two checks debounce independently.
     */
    public static long lastTapTime = 0;

    /**
     * Replaces the view's text with the highlighted version. The text is read with toString, so
     * any spans it already had are dropped. An empty query or a null result leaves the view
     * unchanged.
     */
    public static void highlightText(Context context, TextView tv, String query) {
        if(!TextUtils.isEmpty(query)) {
            try {
                Spanned highlighted = highlightText(context, tv.getText().toString(), query);
                if (highlighted != null) {
                    tv.setText(highlighted);
                }
            } catch (PatternSyntaxException ex) {
                Logger.error(ex.getMessage());
            }
        }
    }

    /**
     * Returns the whole text as a Spanned in which each case-insensitive literal match is
     * coloured, or null for an empty query. Example: text "a<b" with query "<" builds "a", then a
     * font tag holding "&lt;" between direction marks, then "b".
     */
    public static Spanned highlightText(Context context, String text, String query) {
        if (!TextUtils.isEmpty(query)) {
            try {
                // 转义正则特殊字符：(){}[]+.$^*?|\
                final StringBuilder builder = new StringBuilder();
                final int queryLen = query.length();
                char ch;
                // Every regex metacharacter is escaped so the query matches literally. A query
                // that then fails to compile is logged and yields null.
                for (int i = 0; i < queryLen; ++i) {
                    ch = query.charAt(i);
                    switch (ch) {
                        case '(':case ')':case '[':case ']':case '{':case '}':case '+':case '.':case '$':case '^':
                        case '*':case '?':case '|':case '\\':
                            builder.append('\\').append(ch);
                            break;
                        default:
                            builder.append(ch);
                            break;
                    }
                }
                // The (?i) flag makes matching case-insensitive, so the query "doc" also colours
                // "DOC" and "Doc".
                String queryStr = "(?i)" + builder;

                // match text
                Pattern p = Pattern.compile(queryStr);
                Matcher m = p.matcher(text);
                StringBuffer sb = new StringBuffer();
                // last is the index just past the previous match. The text between it and the next
                // match is copied HTML-encoded, so fromHtml cannot read it as markup.
                int last = 0;

                boolean isHighlight = m.find();
                while (isHighlight) {
                    final String matchText = m.group(0);
                    // LEFT-TO-RIGHT OVERRIDE and POP DIRECTIONAL FORMATTING around the match keep
                    // its characters in left-to-right order, even inside right-to-left text.
                    final  StringBuilder    setMatchTextv   = new StringBuilder();
                    setMatchTextv.append("\u202D");//LRO强制从左到右
                    final int matchTextLen = matchText.length();
                    for (int i = 0; i < matchTextLen; ++i) {
                        ch = matchText.charAt(i);
                        // Markup characters in the match are written as HTML entities so they
                        // show as plain text.
                        switch (ch) {
                            case '<':case '>':case '&':case '"':case '\'':
                                setMatchTextv.append(TextUtils.htmlEncode(String.valueOf(ch)));
                                break;
                            default:
                                setMatchTextv.append(ch);
                                break;
                        }
                    }
                    setMatchTextv.append("\u202C");//Unicode Character 'POP DIRECTIONAL FORMATTING'
                    sb.append(TextUtils.htmlEncode(text.substring(last, m.start())));
                    last = m.end();
                    // The colour is chosen from the context's night-mode setting, which is read
                    // again for each match.
                    if (CommonUtils.isNightMode(context)) {
                        sb.append("<font color=\'#99ACD9\'>" + setMatchTextv + "</font>");
                    } else {
                        sb.append("<font color=\'#268BE1\'>" + setMatchTextv + "</font>");
                    }
                    isHighlight = m.find();
                }
                // Appends the tail after the final match, or the whole text, encoded, when nothing
                // matched.
                sb.append(TextUtils.htmlEncode(text.substring(last)));
                return Html.fromHtml(sb.toString());
            } catch (PatternSyntaxException ex) {
                Logger.error(ex.getMessage());
            }
        }
        return null;
    }

    // 根据横竖屏和是否是TABLET渠道进行布局界面参数配置
    public static void applyLayoutConstants(Context context, boolean isPickMode) {
        // The tablet layout applies only when the channel title is exactly "Tablet". This branch
        // leaves wideColumns, narrowColumns and compactColumns at whatever values they already
        // hold.
        if(isTabletChannel(context)){ // TABLET 渠道
            if (isPortrait(context)) { // 竖屏
                if(isPickMode){
                    // On a portrait tablet, pick mode uses 8 grid columns instead of 12; every
                    // other value is the same.
                    MenuConstants.listColumns = 6;
                    MenuConstants.gridColumns = 8;
                    MenuConstants.maxColumns = 18;
                    MenuConstants.slideshowColumns = 4;
                }else{
                    MenuConstants.listColumns = 6;
                    MenuConstants.gridColumns = 12;
                    MenuConstants.maxColumns = 18;
                    MenuConstants.slideshowColumns = 4;
                }
            } else {// 横屏
                // On a landscape tablet, pick mode uses 6 list, 12 grid and 4 slideshow columns.
                // Normal mode uses 10, 8 and 6.
                if(isPickMode){
                    MenuConstants.listColumns = 6;
                    MenuConstants.gridColumns = 12;
                    MenuConstants.maxColumns = 18;
                    MenuConstants.slideshowColumns = 4;
                }else{
                    MenuConstants.listColumns = 10;
                    MenuConstants.gridColumns = 8;
                    MenuConstants.maxColumns = 18;
                    MenuConstants.slideshowColumns = 6;
                }
            }
        } else {// NORMAL 渠道
            if (isPortrait(context)) { // 竖屏
                // Portrait phones get these values in both modes, and landscape pick mode repeats
                // them.
                MenuConstants.listColumns = 4;
                MenuConstants.gridColumns = 4;
                MenuConstants.maxColumns = 4;
                MenuConstants.wideColumns = 12;
                MenuConstants.narrowColumns = 8;
                MenuConstants.slideshowColumns = 3;
                MenuConstants.compactColumns = 3;
            } else {// 横屏
                if(isPickMode){
                    MenuConstants.listColumns = 4;
                    MenuConstants.gridColumns = 4;
                    MenuConstants.maxColumns = 4;
                    MenuConstants.wideColumns = 12;
                    MenuConstants.narrowColumns = 8;
                    MenuConstants.slideshowColumns = 3;
                    MenuConstants.compactColumns = 3;
                }else{
                    // Only landscape normal mode widens the phone layout, to 6 list, 12 grid, 6
                    // slideshow and 5 compact columns.
                    MenuConstants.listColumns = 6;
                    MenuConstants.gridColumns = 12;
                    MenuConstants.maxColumns = 4;
                    MenuConstants.wideColumns = 12;
                    MenuConstants.narrowColumns = 8;
                    MenuConstants.slideshowColumns = 6;
                    MenuConstants.compactColumns = 5;
                }
            }
        }
    }


    public static void showKeyboardDelayed(final Context context, final View view)
    {
        if (view == null) {
            return;
        }

        final int showInputDelay = 200;

        // The request goes onto the view's message queue, so it runs on the view's thread 200 ms
        // later. It does nothing if the input method service is missing, and a null view returns
        // at once.
        view.postDelayed(new Runnable() {
           @Override
           public void run() {
               InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
               if(inputMgr!=null) {
                   inputMgr.showSoftInput(view, 0);
               }
           }
       }, showInputDelay);
    }

    /**
     * Starts the drag in two stages. FilePathsTask gets a DragDropCallback as its PathsListener.
     * When onPathsReady receives the path array, the callback posts a DragStartTask to the main
     * thread, which puts the paths in the bundle and calls startDragAndDrop on the view.
     */
    public static void startFileDrag(View view, List<FileInfo> files) {
        FilePathsTask task;
        DragDropCallback dragDropCallback;
        View.DragShadowBuilder shadowBuilder;
        // files must be non-null; the shadow shows the file count.
        shadowBuilder = new NumberDragShadowBuilder(view, files.size());

        // The description has an empty label and the single MIME type image/jpeg, whatever the
        // files are. DragStartTask fills in its extras later.
        ClipDescription mClipDescription = new ClipDescription("", new String[]{"image/jpeg"});
        PersistableBundle persistableBundle = new PersistableBundle(1);
        dragDropCallback = new DragDropCallback(persistableBundle,
                mClipDescription, view, shadowBuilder);

        task = new FilePathsTask(dragDropCallback);
        task.setTag("DragDropFile");
        task.setFiles(files);
        task.host(view.getContext());
        task.priority(Integer.MAX_VALUE);
        task.execute();
    }

    // 按默认编码的字节数截断字符串
    public static String truncateUtf8(final String name, final int max_length) {
        // Cuts name to at most max_length bytes of the default charset without leaving a broken
        // character at the end. A null name gives null, a name within the limit is returned
        // unchanged, and a max_length of 0 or less gives null.
        if (name == null) return null;
        byte[] bytes = name.getBytes();
        if (bytes.length <= max_length) return name;

        String result = null;
        if (max_length > 0) {
            String tmp = new String(bytes, 0, max_length);
            // A cut inside a multi-byte character decodes to a replacement char that differs from
            // name's char at the same index, so that char is dropped. Example: "aé" is 3 bytes in
            // UTF-8; with max 2 the decode is "a" plus a replacement char, which differs from 'é',
            // so the result is "a". A broken one-char cut gives null.
            if (name.charAt(tmp.length() - 1) == tmp.charAt(tmp.length() - 1)) {
                return tmp;
            } else {
                if (tmp.length() >= 2) {
                    result = tmp.substring(0, tmp.length() - 1);
                }
            }
        }
        return result;
    }

    // 根据时间戳获取格式化的时间
    public static String formatDate(Long date) {
        // date is in seconds and is scaled to milliseconds; a null argument throws on unboxing.
        // Example: 86400 becomes 86,400,000 ms, one day after the epoch.
        date *= 1000;
        Date date2 = new Date(date);
        // The no-argument SimpleDateFormat uses the default locale's short date and time pattern.
        SimpleDateFormat sdf = new SimpleDateFormat();
        return sdf.format(date2);
    }

    // 将字符串的首字母大写
    public static String capitalize(final String str) {
        // str must be non-null and non-empty. Only an ASCII a–z first char changes, by subtracting
        // 32 from its code: 'f' (102) becomes 'F' (70).
        char[] array = str.toCharArray();
        if (array[0] >= 'a' && array[0] <= 'z') {
            array[0] -= 32;
        }
        return new String(array);
    }

    public static boolean isNightMode(Context ctx) {
        // Masking uiMode to its night bits means only the explicit night-yes state gives true;
        // night-no and undefined both give false.
        return Configuration.UI_MODE_NIGHT_YES == (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * Records one analytics event for a category channelId from 0 to 8. versionIndex 0 sends the
     * enter event and 1 the click event. Any exception is logged and swallowed.
     */
    public static void trackFileEvent(Context mContext, int channelId, int versionIndex) {
        try {
            switch (channelId) {
                case 0:
                    // With any other versionIndex, neither break runs and control falls into the
                    // next case, whose checks fail the same way, so it reaches default with no
                    // event recorded.
                    if(versionIndex == 0) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Enter_Pictures");
                        break;
                    } else if(versionIndex == 1) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Click_Picture");
                        break;
                    }
                case 1:
                    if(versionIndex == 0) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Enter_Videos");
                        break;
                    }else if(versionIndex == 1) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Click_Video");
                        break;
                    }
                case 2:
                    if(versionIndex == 0) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Enter_Audio");
                        break;
                    } else if(versionIndex == 1) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Click_Audio");
                        break;
                    }
                case 3:
                    if(versionIndex == 0) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Enter_Downloads");
                        break;
                    } else if(versionIndex == 1) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Click_Download_File");
                        break;
                    }
                case 4:
                    if(versionIndex == 0) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Enter_Archives");
                        break;
                    } else if(versionIndex == 1) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Click_Archive");
                        break;
                    }
                case 5:
                    if(versionIndex == 0) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Enter_Installers");
                        break;
                    } else if(versionIndex == 1) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Click_Installer");
                        break;
                    }
                case 6:
                    if(versionIndex == 0) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Enter_Bluetooth");
                        break;
                    } else if(versionIndex == 1) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Click_Bluetooth_File");
                        break;
                    }
                case 7:
                    if(versionIndex == 0) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Enter_Documents");
                        break;
                    } else if(versionIndex == 1) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Click_Document");
                        break;
                    }
                case 8:
                    if(versionIndex == 0) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Enter_Favorites");
                        break;
                    } else if(versionIndex == 1) {
                        DataHubReporter.getInstance(mContext).recordTransferEvent(1, "FM_Click_Favorite_File");
                        break;
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Both the read and the write storage permission must be granted; 0 is the value of
     * PackageManager.PERMISSION_GRANTED.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean hasStoragePermissions(Context mContext) {
        boolean canReadExternal = mContext.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0;
        boolean canWriteExternal = mContext.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        return canReadExternal && canWriteExternal;
    }

    // 将dp转换为像素值
    public static int dpToPx(Context context, float dp){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (dp * scale + 0.5f);
    }

    // 获取当前时间戳（秒）
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    // 获取一周前的时间戳（秒）
    public static long weekAgoSeconds() {
        // 7 × 24 × 3600 × 1000 = 604,800,000 ms, which fits in an int before it is widened to
        // long.
        long weekTime = 7 * 24 * 3600 * 1000;
        long timeStamp = System.currentTimeMillis();
        long weekAgo = timeStamp - weekTime;
        return weekAgo / 1000;
    }

    /**
     * Rounds the file's age down to a bucket in seconds: 0 under an hour, whole hours under a day,
     * whole days after that. lastModifiedTime is read as milliseconds, and 0 counts as now, which
     * gives bucket 0.
     */
    public static long getTimeBucket(FileInfo file) {
        long now = file.lastModifiedTime;
        if (now == 0) {
            now = System.currentTimeMillis();
        }
        long interval = System.currentTimeMillis() - now;
        final long MINUTE = 60;
        final long HOUR = 60 * MINUTE;
        final long DAY = 24 * HOUR;
        interval = interval / 1000;//秒
        long timeBucket = 0L;

        // A modification time in the future makes interval negative, which also lands here and
        // gives 0.
        if (interval < HOUR) {// 小于一小时的返回0
        } else if (interval >= HOUR && interval < DAY) {// 小于一天的按小时取整
            // Example: an age of 5,400 s (1.5 h) gives 5,400 − 1,800 = 3,600.
            timeBucket = interval - interval % HOUR;
        } else if (interval >= DAY) {// 大于一天的按天取整
            // Example: 90,000 s (25 h) gives 90,000 − 3,600 = 86,400.
            timeBucket = interval - interval % DAY;
        }

        return timeBucket;
    }

    /**
     * Loads the medium font file from /system/fonts. If loading throws or yields null, it falls
     * back to Typeface.SANS_SERIF.
     */
    public static Typeface getMediumTypeface() {
        Typeface tf = null;
        try {
            tf = Typeface.createFromFile("/system/fonts/" + "Roboto-Medium.ttf");
        } catch (Exception e) {
        }

        if (tf == null) {
            tf = Typeface.SANS_SERIF;
        }

        return tf;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Two conditions must hold. A MediaStore query for the is_drm column must not throw, and the
     * hardware name must start with "qcom" or with DrmUtils.getDrmTag(). A failed query is logged
     * and gives false before the hardware is checked.
     */
    public static boolean hasDrmSupport(Context mCtx) {
        try {
            String columnName = "is_drm";
            Cursor cursor = mCtx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{columnName}, null, null, null);;
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error("getDrmColumn : " + e.getMessage());
            return false;
        }

        if (Build.HARDWARE.startsWith("qcom")) {
            return true;
        } else if (Build.HARDWARE.startsWith(DrmUtils.getDrmTag())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the FILECHANNELTITLE string from the application's manifest meta-data. Any exception,
     * including a missing meta-data bundle, gives "Vendor"; a bundle without the key gives null.
     */
    public static String getChannelTitle(Context context) {
        String channelTitle;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            channelTitle = app.metaData.getString("FILECHANNELTITLE");
        } catch (Exception ex) {
            ex.printStackTrace();
            channelTitle = "Vendor";
        }
        return channelTitle;
    }

    // 根据系统日期格式获取SimpleDateFormat
    public static SimpleDateFormat getDateTimeFormat(Context context) {
        // Builds a pattern from the system date format followed by the time of day, so
        // "dd/MM/yyyy" becomes "dd/MM/yyyy HH:mm". An empty or unreadable setting becomes
        // "yyyy-MM-dd HH:mm".
        String dateStr;

        try {
            dateStr = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
            dateStr = "yyyy-MM-dd";
        }

        if (TextUtils.isEmpty(dateStr)) {
            dateStr = "yyyy-MM-dd";
        }

        dateStr += " HH:mm";

        // The pattern is read under the default locale; a system format that SimpleDateFormat
        // rejects throws IllegalArgumentException here.
        return new SimpleDateFormat(dateStr);
    }

    /**
     * In portrait, the display width is returned as it is. In landscape, the larger of the width
     * and getScreenHeight is returned; for example, landscape 2400 × 1080 gives 2400.
     */
    public static int getMaxScreenDimension(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        if (isPortrait(context)) {
            return outMetrics.widthPixels;
        } else {
            int height = getScreenHeight(context);
            if (height > outMetrics.widthPixels) {
                return height;
            } else {
                return outMetrics.widthPixels;
            }
        }
    }

    // 隐藏键盘
    public static void hideKeyboard(Context ctx, View view) {
        // view must be non-null because its window token is read; if the input method service is
        // missing, nothing happens.
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Concatenates two arrays
    public static String[] concatArrays(String[] t, String... more) {
        // t must be non-null. Example: {"a"} with ("b", "c") gives a new array {"a", "b", "c"}; j
        // − x maps each output position after t back to index 0 and up in more.
        final int x = t.length, y = more.length;
        String[] o = new String[x + y];
        for (int i = 0; i < x; i++) {
            o[i] = t[i];
        }
        for (int j = x; j < x + y; j++) {
            o[j] = more[j - x];
        }
        return o;
    }

    /**
     * if is tablet channel
     */
    public static boolean isTabletChannel(Context context) {
        // The match is exact and case-sensitive, so "tablet" does not count; a null or empty title
        // gives false.
        String channelTitle = CommonUtils.getChannelTitle(context);
        if (!TextUtils.isEmpty(channelTitle)){
            return channelTitle.equals("Tablet");
        }
        return false;
    }

    /**
     * if is brand channel
     */
    public static boolean isBrandChannel(Context context) {
        // Uses the same exact, case-sensitive test as isTabletChannel, against a fixed brand
        // title.
        String channelTitle = CommonUtils.getChannelTitle(context);
        if (!TextUtils.isEmpty(channelTitle)){
            return channelTitle.equals("Alcatel");
        }
        return false;
    }


    /**
     * PC share is not offered on the channels whose home screen has no PC tile.
     */
    public static boolean isPcTransferUnsupported(Context context) {
        return isBrandChannel(context) || isTabletChannel(context);
    }

    public static boolean isTouchExplorationOn(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isTouchExplorationEnabled();
    }

    /**
     * Works like isRapidRepeat but keeps its own timestamp, lastTapTime.
     */
    public static boolean isRapidRepeatAlt() {
        long cur = System.currentTimeMillis();
        long delta = cur - lastTapTime;

        if (0 < delta && delta < 800) {
            return true;
        }
        lastTapTime = cur;
        return false;
    }

    /**
     * Gives false in multi-window mode; otherwise true whenever the orientation is anything but
     * portrait. If the multi-window check throws, the error is logged and the orientation test
     * still runs.
     */
    public static boolean isPortraitFullscreen(Activity activity) {
        try {
            if (activity.isInMultiWindowMode()) {
                return false;
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isRtlLayout(Context ctx) {
        return ctx.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    // Whether the current ui is portrait
    // 是否是竖屏界面
    public static boolean isPortrait(Context context) {

        // A null context counts as portrait.
        if (context == null) {
            return true;
        }

        return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * True when this call comes less than 800 ms after the last accepted call; rejected calls
     * leave lastClickTime unchanged. Example: with one accepted at 0 ms, a call at 500 ms is
     * rejected and one at 900 ms is accepted. A delta of 0 or less is accepted.
     */
    public static boolean isRapidRepeat() {
        long cur = System.currentTimeMillis();
        long delta = cur - lastClickTime;

        if (0 < delta && delta < 800) {
            return true;
        }
        lastClickTime = cur;
        return false;
    }

    /**
     * Only the country of the first default locale is checked, case-sensitively, against "RU"; the
     * language is ignored.
     */
    public static boolean isRussianLocale() {
        LocaleList locale = LocaleList.getDefault();
        String cn = locale.get(0).getCountry();
        Logger.debug("currentLan: " + cn);
        if (TextUtils.isEmpty(cn)) {
            cn = "";
        }
        return "RU".equals(cn) ? true : false;
    }

    // 判断是否是Mediatek手机
    public static boolean isMediatekPlatform() {
        // Checks three system properties in order and returns true at the first match: the first
        // two must start with upper-case "MT", the board platform with lower-case "mt". Any
        // exception is logged and gives false.
        try {
            String propName = "ro.mediatek.platform";
            String platform = SystemProperties.get(propName);
            if (platform.startsWith("MT")) {
                return true;
            }

            propName = "ro.vendor.mediatek.platform";
            platform = SystemProperties.get(propName);
            if (platform != null && platform.startsWith("MT")) {
                return true;
            }

            propName = "ro.board.platform";
            platform = SystemProperties.get(propName);
            if (platform != null && platform.startsWith("mt")) {
                return true;
            }
        } catch (Exception ex) {
            Logger.error("It's not MTK platform");
        }

        return false;
    }
}
