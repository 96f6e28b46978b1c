/*
 * Builds the rows of a recent-files list from grouped FileInfo lists, one inner list per adapter
 * row, where the first element of each list decides whether the row is a title, a bottom spacer or
 * a block of files. loadRecentFiles hands the paths to a FileGroupingTask, and its callback
 * replaces items and refreshes the list. A generation counter makes sure only the newest load's
 * result is applied. Content rows are rebuilt on every bind, as a grid of square thumbnails for
 * image groups and one row per file otherwise. Thumbnails load through Glide, and clicks go to
 * openRecentFile. While items is null or empty, a single loading or empty-state row is shown
 * instead.
 */
package app.files.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ui.list.EmptyViewHolder;
import app.fileops.FileGroupingTask;
import app.filemanager.common.glide.ApkIconModel;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.DataHubReporter;
import app.filemanager.util.DimensionUtils;
import app.filemanager.util.FileIconHelper;
import app.filemanager.util.FileUtils;
import app.filemanager.util.MimeTypes;
import app.filemanager.util.ToastHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.model.FileListTitleInfo;
import com.obdarel.filemanager.model.RecentItemSpaceInfo;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter {
    public Context context;
    /**
     * Each inner list is one adapter row, and its element at index 0 picks the view type. The
     * field is null until the first load completes, which shows the loading row; an empty list
     * shows the empty-state row.
     */
    public List<List<FileInfo>> items;
    public FileIconHelper iconHelper;
    /**
     * The task from the latest loadRecentFiles call; each call replaces it.
     */
    public FileGroupingTask converter;
    /**
     * Each load takes the next value. A callback applies its result only if no later load has
     * started since, so the last requested data always wins. For example, if load A takes 1 and
     * load B takes 2, and A finishes after B, then 1 != 2 and A's result is dropped.
     */
    private int loadGeneration;

    /**
     * Holds both title layouts. Binding decides, per title type, which of the head title, item
     * title, big top icon and category icon are shown.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView headTitle;
        public TextView itemTitle;
        public RelativeLayout titleContainer;
        public ImageView bigTopIcon;
        public ImageView categoryIcon;
        public View verticalLine;
        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            headTitle = itemView.findViewById(R.id.tv_head_title);
            itemTitle = itemView.findViewById(R.id.tv_item_title);
            titleContainer = itemView.findViewById(R.id.rl_item_top);
            bigTopIcon = itemView.findViewById(R.id.iv_item_big_top);
            verticalLine = itemView.findViewById(R.id.view_head_vertical_line);
            categoryIcon = itemView.findViewById(R.id.item_recent_category_icon);
        }
    }

    /**
     * contentLayout is emptied and refilled with rows on every bind.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;
        public ContentViewHolder(@NonNull View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.ll_content);
        }
    }

    /**
     * A spacer whose height is chosen at bind time from the RecentItemSpaceInfo type.
     */
    public class BottomViewHolder extends RecyclerView.ViewHolder {
        public View spaceBottom;
        public BottomViewHolder(@NonNull View itemView) {
            super(itemView);
            spaceBottom = itemView.findViewById(R.id.item_recent_space_bottom);
        }
    }

    /**
     * items stays null here, so the list shows the loading row until a load finishes. Content
     * binding casts context to Activity, so an Activity must be passed.
     */
    public RecentAdapter(Context context) {
        this.context = context;
        iconHelper = FileIconHelper.getInstance();
    }

    /**
     * View types map as follows: 1 is a title, 2 is content, 0 is empty state, and 3 is the bottom
     * spacer. Any other value, such as the -1 returned while items is null, gets the loading
     * layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new TitleViewHolder(layoutInflater.inflate(R.layout.fragment_recents_item_title, parent, false));
        } else if (viewType == 2) {
            return new ContentViewHolder(layoutInflater.inflate(R.layout.fragment_recents_item_content, parent, false));
        } else if (viewType == 0) {
            View view = layoutInflater.inflate(R.layout.layout_empty_item, parent, false);
            TextView textView = view.findViewById(R.id.item_empty_tips);
            textView.setText(context.getResources().getString(R.string.no_category));
            // This makes the empty message take at least the list's measured height instead of a
            // single short row.
            view.setMinimumHeight(parent.getMeasuredHeight());
            return new EmptyViewHolder(view);
        } else if (viewType == 3) {
            return new BottomViewHolder(layoutInflater.inflate(R.layout.fragment_recents_item_content_bottom, parent, false));
        } else {
            LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_loading_item, parent, false);
            return new EmptyViewHolder(linearLayout);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            final TitleViewHolder titleViewHolder = (TitleViewHolder) holder;

            RelativeLayout titleContainer = titleViewHolder.titleContainer;
            // The cast needs titleContainer's layout params to be RecyclerView.LayoutParams. The
            // topMargin changes below are made on this same object.
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) titleContainer.getLayoutParams();

            FileListTitleInfo titleInfo = (FileListTitleInfo) items.get(position).get(0);
            if (titleInfo.getType() == 0) { // load files with time title
                final String title = formatTime(titleInfo.getItemFileInfo());
                titleViewHolder.headTitle.setText(title);
                holder.itemView.setContentDescription(title);
                titleViewHolder.headTitle.setVisibility(View.VISIBLE);
                titleViewHolder.itemTitle.setVisibility(View.GONE);
                titleViewHolder.bigTopIcon.setVisibility(View.VISIBLE);
                titleViewHolder.bigTopIcon.setImageResource(R.drawable.recent_time_title);
                titleViewHolder.categoryIcon.setVisibility(View.GONE);

                // Both branches set the margin and the line visibility because holders are reused.
                // A recycled row must not keep another row's 16dp margin or its hidden line.
                if (position == 0) {
                    titleViewHolder.verticalLine.setVisibility(View.INVISIBLE);
                    params.topMargin = CommonUtils.dpToPx(context, 16f);
                } else {
                    titleViewHolder.verticalLine.setVisibility(View.VISIBLE);
                    params.topMargin = CommonUtils.dpToPx(context, 0f);
                }
            } else { // load files with category title
                // A category title always resets the margin and the icons, for the same reuse
                // reason as the time title.
                params.topMargin = CommonUtils.dpToPx(context, 0f);
                titleViewHolder.verticalLine.setVisibility(View.VISIBLE);
                FileInfo folder = titleInfo.getItemFileInfo();
                titleViewHolder.categoryIcon.setVisibility(View.VISIBLE);
                titleViewHolder.bigTopIcon.setVisibility(View.GONE);

                // The steps below need the folder's path and name, so binding ends here without
                // them.
                if (folder == null) {
                    return;
                }

                int iconRes = iconHelper.getIconResId(folder, FileIconHelper.defaultMode);
                titleViewHolder.itemTitle.setVisibility(View.VISIBLE);
                titleViewHolder.headTitle.setVisibility(View.GONE);
                titleViewHolder.categoryIcon.setImageResource(iconRes);
                titleViewHolder.categoryIcon.setContentDescription(folder.fileName);

                // The title is the name of the file's parent folder. For example,
                // /sdcard/DCIM/Camera/a.jpg gives "Camera".
                final File file = new File(folder.filePath);
                File parentFile = file.getParentFile();
                String title = parentFile.getName();
                titleViewHolder.itemTitle.setText(title);
                holder.itemView.setContentDescription(title);
            }

        } else if (holder.getItemViewType() == 2) {
            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            // A reused holder still holds the rows of the group it showed before, so they are
            // removed before the rebuild.
            contentViewHolder.contentLayout.removeAllViews();
            List<FileInfo> infos = items.get(position);
            LinearLayout lvLayout = null;
            final Activity activity = (Activity) context;
            // This value is used as the number of image cells per grid row.
            int countPerLine = DimensionUtils.getPreferredOrientation(activity);

            for (int i = 0; i < infos.size(); i++) {
                //Convert to linearLayout
                if ("image".equals(MimeTypes.getCategory(infos.get(0)))) {
                    if (i % countPerLine == 0) {
                        lvLayout = createRow();
                        contentViewHolder.contentLayout.addView(lvLayout);
                    }
                    lvLayout.addView(createImageView(countPerLine, infos.get(i)));
                } else {
                    // Each file that is not an image gets a row of its own.
                    lvLayout = createRow();
                    contentViewHolder.contentLayout.addView(lvLayout);
                    lvLayout.addView(createFileView(infos.get(i)));
                }
            }
        } else if (holder.getItemViewType() == 0) {
            EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
            LottieAnimationView animationView = emptyHolder.animationView;
            // The animation plays only when the empty layout has it visible.
            if (animationView != null && animationView.getVisibility() == View.VISIBLE) {
                animationView.playAnimation();
            }
        } else if (holder.getItemViewType() == 3) {
            RecentItemSpaceInfo recentItemSpaceInfo = (RecentItemSpaceInfo) items.get(position).get(0);

            BottomViewHolder bottomViewHolder = (BottomViewHolder) holder;
            LinearLayout.LayoutParams bottomViewParams = (LinearLayout.LayoutParams) bottomViewHolder.spaceBottom.getLayoutParams();
            // Type 2 gets a 48dp gap; every other type gets 40dp.
            if (recentItemSpaceInfo.getType() == 2) {
                bottomViewParams.height = CommonUtils.dpToPx(context,48f);
            } else {
                bottomViewParams.height = CommonUtils.dpToPx(context,40f);
            }
        }
    }

    /**
     * While items is null or empty, getItemCount is 1, so only position 0 is asked. It gets -1 for
     * the loading row or 0 for the empty row. Otherwise, the class of the row's first element
     * decides: FileListTitleInfo gives 1, RecentItemSpaceInfo gives 3, and anything else gives 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (items == null) {
            return -1;
        }
        if (items.size() == 0) {
            return 0;
        }
        if (items.get(position).get(0) instanceof FileListTitleInfo) {
            return 1;
        } else if (items.get(position).get(0) instanceof RecentItemSpaceInfo) {
            return 3;
        }
        return 2;
    }

    public void loadRecentFiles(List<String> list){
        // The counter is raised before the empty-list check. That way, clearing the list also
        // makes any task still running deliver a stale result that gets ignored.
        final int generation = ++loadGeneration;
        // An empty path list clears the rows at once without starting a task.
        if (list != null && list.size() == 0) {
            items = new ArrayList<>();
            notifyDataSetChanged();
            return;
        }
        converter = new FileGroupingTask(context,
                list, new FileGroupingTask.GroupListener() {
            @Override
            public void onGroupsReady(List resultList) {
                // A later load call has raised loadGeneration, so this result is out of date.
                if (generation != loadGeneration) {
                    return;
                }
                items = resultList;
                notifyDataSetChanged();
            }

            @Override
            public void onAborted() {
            }
        });
        // The tag, host and priority are all set before execute() starts the task. The host is the
        // application context, not the activity.
        converter.setTag("convertData");
        converter.host(context.getApplicationContext());
        converter.priority(Integer.MAX_VALUE);
        converter.execute();
    }

    /**
     * The count is never below 1, so the loading or empty-state placeholder row is always present.
     */
    @Override
    public int getItemCount() {
        if (items == null || items.size() == 0) {
            return 1;
        }
        return items.size();
    }

    public void setEditMode(boolean isEditMode) {

    }

    /**
     * Create a square cell showing the thumbnail of an image.
     */
    public View createImageView(final int payLoad, final FileInfo fileInfo) {
        ImageView imageView = new ImageView(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Cells split the screen width minus 60dp into payLoad equal squares, so payLoad must be
        // positive. If 60dp is 180px on a 1080px screen, widthOfView is 900, and with payLoad 4
        // each cell is 225px square.
        final int widthOfView = displayMetrics.widthPixels - CommonUtils.dpToPx(context, 60f);
        final int padding_small = CommonUtils.dpToPx(context, 4f);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(widthOfView / payLoad,
                widthOfView / payLoad));
        imageView.setPadding(padding_small, padding_small, padding_small, padding_small);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setContentDescription(fileInfo.fileName);
        // loadThumbnail also attaches the click handler, so the cell opens its file when tapped.
        loadThumbnail(imageView, fileInfo);
        return imageView;
    }
    /**
     * @param imageView The imageView widget
     * @param item      The file information
     * @description: load the thumbnail of the file into the view
     */
    public final void loadThumbnail(ImageView imageView, FileInfo item) {
        final File file;
        boolean isApk = false;
        String mimeType = item.mimeType;
        // APKs are recognised only by the mime type prefix. A missing or empty mime type sends the
        // file down the non-APK branch.
        if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("application/vnd.android.package-archive")) {
            isApk = true;
        }
        if (isApk) {
            final String pkgName = item.fileName;
            String filePath = item.filePath;
            // With no path, no request is made and the view keeps whatever image it had.
            if (filePath != null) {
                // An empty file name loads the file itself as a bitmap; otherwise its icon comes
                // through ApkIconModel.
                if (TextUtils.isEmpty(pkgName)) {
                    Glide.with(context.getApplicationContext())
                            .asBitmap().load(new File(filePath))
                            .apply(new RequestOptions().placeholder(getThumbnailSize(item))
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                            .into(imageView);
                } else {
                    Glide.with(context).load(new ApkIconModel(null, filePath))
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .error(R.drawable.ic_item_installers)
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                                    imageView.setImageDrawable(resource);
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    imageView.setImageDrawable(errorDrawable);
                                }

                                // Glide calls this when the loaded drawable must no longer be
                                // shown. The view switches to the installer icon so it holds no
                                // released resource.
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                    Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_item_installers);
                                    imageView.setImageDrawable(drawable);
                                }
                            });
                }
            }
        } else {
            // Non-APK thumbnails use the file-type icon as a placeholder and are cropped to the
            // centre with corners rounded at a 10px radius.
            RequestOptions options = new RequestOptions().placeholder(getThumbnailSize(item));

            options = options.transform(new CenterCrop(),
                    new RoundedCorners(10));
            if (item.filePath != null) {
                file = new File(item.filePath);
            } else {
                file = null;
            }
            if (file != null) {
                if (MimeTypes.isImage(mimeType)) {
                    // For images, the picture placeholder set after apply() takes the place of the
                    // type-icon placeholder from options.
                    Glide.with(context).load(Uri.fromFile(file))
                            .apply(options)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .placeholder(R.drawable.ic_item_picture_grid)
                            .into(imageView);
                } else if (MimeTypes.isVideo(mimeType)) {
                    Glide.with(context).load(Uri.fromFile(file))
                            .apply(options)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .error(R.drawable.ic_item_video_grid_error)
                            .placeholder(R.drawable.ic_item_video_grid)
                            .into(imageView);
                } else {
                    // Other files skip the crop and rounded corners and load as a plain bitmap
                    // with no animation.
                    Glide.with(context.getApplicationContext()).asBitmap().load(file)
                            .apply(new RequestOptions().placeholder(getThumbnailSize(item))
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                            .into(imageView);
                }
            }
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context == null) return;
                // A click opens the file only when CommonUtils.isRapidRepeat() returns false.
                if (!CommonUtils.isRapidRepeat()) {
                    openRecentFile(item);
                }
            }
        });
        imageView.setTag(item.filePath);
    }

    /**
     * @param fileInfo The file information
     * @return The icon of the file's type, shown until its thumbnail loads or when none can be made
     */
    public final int getThumbnailSize(FileInfo fileInfo) {
        return iconHelper.getIconSize(fileInfo, FileIconHelper.defaultMode, true);
    }
    /**
     * Create the view of one recent file, with icon, name and size.
     *
     * @description: populate file view
     * @return The file view.
     */
    public View createFileView(final FileInfo fileInfo) {
        View linearlayout = LayoutInflater.from(context).inflate(R.layout.item_recent_file_info, null);
        ImageView imageView = (ImageView) linearlayout.findViewById(R.id.item_files_img);
        TextView name = (TextView) linearlayout.findViewById(R.id.item_files_name);
        TextView size = (TextView) linearlayout.findViewById(R.id.item_files_size);
        final String filePath = fileInfo.filePath;
        // The visible name is the last part of the path, while the accessibility descriptions use
        // fileInfo.fileName.
        name.setText(new File(filePath).getName());
        size.setText(FileUtils.formatFileSize(fileInfo.fileSize));
        //verify talkback
        imageView.setContentDescription(fileInfo.fileName);
        linearlayout.setContentDescription(fileInfo.fileName);
        // With touch exploration on, the whole row becomes focusable. TalkBack can then land on it
        // and read its description.
        if (CommonUtils.isTouchExplorationOn(context)) {
            linearlayout.setFocusable(true);
            linearlayout.setFocusableInTouchMode(true);
        }
        loadThumbnail(imageView, fileInfo);

        // Only the name container reacts to clicks, not the whole inflated row.
        linearlayout.findViewById(R.id.item_recent_files_name_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context == null) return;
                if (!CommonUtils.isRapidRepeat()) {
                    openRecentFile(fileInfo);
                }
            }
        });
        return linearlayout;
    }

    /**
     * A last-modified time of 0 counts as now and gives "just now". interval is the age in
     * seconds: under 3600 (future times too) gives "just now". From 3600 to 7199 it gives "1" plus
     * hour_ago, and up to 86399 the whole hours plus hours_ago, so 9000s gives "2". From 86400 to
     * 172799 it gives yesterday, which is 24 to 48 hours elapsed and not the calendar day.
     * Anything older gives FileUtils.formatDate.
     */
    public final String formatTime(FileInfo fileInfo) {
        long recentTime = fileInfo.lastModifiedTime == 0 ? System.currentTimeMillis() : fileInfo.lastModifiedTime;

        long interval = (System.currentTimeMillis() - recentTime) / 1000;
        if (interval < 60 * 60) {
            return CommonUtils.capitalize(context.getString(R.string.just_now));
        } else if (interval >= 60 * 60 && interval < 60 * 60 * 24) {
            if (interval < 60 * 60 * 2) {
                return interval / (60 * 60) + " " + context.getString(R.string.hour_ago);
            } else {
                return interval / (60 * 60) + " " + context.getString(R.string.hours_ago);
            }

        } else if (interval >= 60 * 60 * 24 && interval < 60 * 60 * 24 * 2) {
            return context.getString(R.string.yesterday);
        }
        String time = FileUtils.formatDate(recentTime);
        return time;
    }
    /**
     * @return The horizontal linearlayout used as one row
     * @description Create a LinearLayout to view
     */
    public LinearLayout createRow() {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return linearLayout;
    }

    /**
     * @param fileInfo The file want to be opended.
     * @description: handle a click on a recent file and record the click event
     */
    public final void openRecentFile(final FileInfo fileInfo) {
        // Only the check and the report happen here. The click event is recorded whether or not
        // the file can be opened.
        if (!FileUtils.canOpenFile(fileInfo, context)) {
            ToastHelper.getInstance().showResource(R.string.msg_unable_open_file_in_app);
        }
        DataHubReporter.getInstance(context).recordTransferEvent(1, "FM_Click_Recent_File");
    }

}
