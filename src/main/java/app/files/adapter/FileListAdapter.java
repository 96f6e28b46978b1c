/*
 * Drives a RecyclerView of files that shows rows either as a list or as square grid cells, and
 * shows a single empty-state cell when there is nothing to list. It also tracks a multi-item
 * selection keyed by file path. The selection lives in selectedFiles plus two counters, one for
 * folders and one for DRM items. addToSelection and removeFromSelection keep these in step and
 * push each change into a per-path LiveData that bound holders observe, so checkboxes and
 * backgrounds update without a rebind. A second LiveData, viewMode, tells bound holders whether
 * selection mode is on, and holder clicks feed back into the same selection methods and report
 * through SelectionCallback.
 */
package app.files.adapter;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import app.filemanager.util.CommonUtils;
import app.filemanager.util.FileIcons;
import app.filemanager.util.FileUtils;
import app.filemanager.util.MenuConstants;
import app.filemanager.util.Logger;
import app.filemanager.util.MimeTypes;
import app.filemanager.util.PrefsHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import ui.list.EmptyViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only positions inside files are real items. When files is null or empty, the adapter reports a
 * single position that renders the empty-state view.
 */
public class FileListAdapter extends RecyclerView.Adapter implements SelectionController {
    /**
     * May be null until setFiles is called. getItemCount, getItemViewType and isAllSelected treat
     * null the same as an empty list.
     */
    public List<FileInfo> files;
    /**
     * Holds the search text set through navigateTo. When it is non-empty, bound names are
     * highlighted outside selection mode, and the empty cell shows the "no search result" message
     * instead of the default tip.
     */
    public String searchKeyword = "";
    public String pendingSearchText = "";
    public Context context;
    public boolean emptyViewEnabled = false;
    // 1 while in selection mode, 7 otherwise
    public final MutableLiveData<Integer> viewMode = new MutableLiveData<>();
    /**
     * Maps a file path to the LiveData its bound holder observes, created lazily by
     * getSelectionLiveData. An entry is dropped only when a holder moves to a different path and
     * the old LiveData has no observers left.
     */
    public Map<String, MutableLiveData<Boolean>> itemSelectedStates = new ConcurrentHashMap<>();
    /**
     * Keyed by filePath, so two FileInfo objects with the same path count as one selection.
     */
    public ConcurrentHashMap<String, FileInfo> selectedFiles = new ConcurrentHashMap<>();
    public int sortMode = -1;
    public boolean selectionMode = false;
    public boolean checkboxesVisible = false;
    /**
     * Kept in step with selectedFiles by addToSelection and removeFromSelection. A zero in both
     * counters is what makes the selection "editable" in callbacks.
     */
    public int selectedDirCount = 0;
    public int selectedDrmCount = 0;
    /**
     * These four fields hold resource ids, not resolved colors or drawables. They are resolved
     * against the item's context at bind time.
     */
    public int selectedBackgroundColor = R.color.item_files_background;
    public int normalBackgroundColor = com.ralsalia.ui.R.color.tct_stander_bg_basic;
    public int selectedDrawable = R.drawable.item_grid_layout_bg_selected;
    public int unselectedDrawable = R.drawable.item_grid_layout_bg_unselected;
    /**
     * Gates whether a long press outside selection mode switches into selection mode; the setter
     * for it is setSelectionMode.
     */
    public boolean longPressEnabled = true;

    public SelectionListener actionListener;
    public ItemClickListener clickListener;
    public SelectionCallback selectionCallback;


    public interface SelectionCallback {
        /**
         * Receives the mode flag, the live selection map (null when entering or leaving the mode),
         * whether no folder or DRM item is selected, and whether every position is selected.
         */
        void onSelectionChanged(boolean selectionMode, ConcurrentHashMap<String, FileInfo> selectedFiles, boolean isEditable, boolean isAllSelected);
    }

    /**
     * setValue on the LiveData must run on the main thread, so the adapter has to be constructed
     * there. viewMode starts at 7, meaning not in selection mode.
     */
    public FileListAdapter(Context context, int sortMode, ItemClickListener clickListener, SelectionCallback selectionCallback) {
        this.context = context;
        this.clickListener = clickListener;
        this.sortMode = sortMode;
        this.selectionCallback = selectionCallback;
        this.viewMode.setValue(7);
    }

    @Override
    public void setSelectionListener(SelectionListener listener) {
        this.actionListener = listener ;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder holder;
        if (1 == viewType) {
            view = inflater.inflate(R.layout.item_files_list, parent, false);
            holder = new ListViewHolder(view);
            return holder;
        } else if (2 == viewType) {
            view = inflater.inflate(R.layout.item_files_grid, parent, false);
            holder = new GridViewHolder(view);
            return holder;
        } else {
            view = inflater.inflate(R.layout.layout_empty_item, parent, false);
            TextView tips = (TextView) view.findViewById(R.id.item_empty_tips);
            tips.setText(context.getResources().getString(R.string.no_category));
            // Gives the empty cell the parent's measured height, so the tip fills the list area
            // instead of sitting at the top.
            view.setMinimumHeight(parent.getMeasuredHeight());
            holder = new EmptyViewHolder(view, emptyViewEnabled);
            return holder;
        }
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    public int getViewType(int position) {
        return this.getItemViewType(position);
    }

    /**
     * Returns the existing LiveData for the path or registers a new one. Repeated binds of the
     * same path therefore share one LiveData, and selection changes made while the row is off
     * screen still land on the row when it returns.
     */
    public final MutableLiveData<Boolean> getSelectionLiveData(String path) {
        MutableLiveData<Boolean> selectionLiveData = (MutableLiveData<Boolean>)this.itemSelectedStates.get(path);
        if (selectionLiveData == null) {
            selectionLiveData = new MutableLiveData();
            this.itemSelectedStates.put(path, selectionLiveData);
        }

        return selectionLiveData;
    }

    public boolean isSelected(String path) {
        return this.selectedFiles.containsKey(path);
    }

    /**
     * Compares against getItemCount, which is 1 for an empty list. So with no files this returns
     * false when nothing is selected. With 5 files and 5 selected paths it returns true.
     */
    public boolean isAllSelected2() {
        return getSelectedFiles().size() == this.getItemCount();
    }

    /**
     * The full rebind runs before the callback, so in selection mode the listener sees the new
     * item count when isAllSelected2 is evaluated.
     */
    public void setFiles(List<FileInfo> files) {
        this.files = files;
        this.notifyDataSetChanged();
        if (null != selectionCallback && selectionMode)
            selectionCallback.onSelectionChanged(true, selectedFiles, selectedDirCount == 0 && selectedDrmCount == 0, isAllSelected2());
    }

    public void setCheckboxesVisible(boolean visible) {
        checkboxesVisible = visible;
    }

    /**
     * Does nothing if the path is not selected, so removing twice never drives the counters below
     * their true value. The LiveData setter depends on the thread, because setValue is only
     * allowed on the main thread and postValue defers the change to it.
     */
    public final void removeFromSelection(FileInfo fileInfo) {
        String path = fileInfo.filePath;
        if (this.selectedFiles.containsKey(path)) {
            this.selectedFiles.remove(path);
            if (this.itemSelectedStates.containsKey(path)) {
                MutableLiveData itemState = (MutableLiveData) this.itemSelectedStates.get(path);
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    // In main thread
                    itemState.setValue(false);
                } else {
                    // In worker thread
                    itemState.postValue(false);
                }
            }

            if (fileInfo.isDirectory)
                selectedDirCount--;
            if (fileInfo.isDrm)
                selectedDrmCount--;
        }
    }

    /**
     * Mirror of removeFromSelection. A path already present is ignored, so selecting the same file
     * twice leaves the folder and DRM counters unchanged.
     */
    public final void addToSelection(FileInfo fileInfo) {
        String path = fileInfo.filePath;
        if (!this.selectedFiles.containsKey(path)) {
            this.selectedFiles.put(path, fileInfo);
            if (this.itemSelectedStates.containsKey(path)) {
                MutableLiveData itemState = (MutableLiveData) this.itemSelectedStates.get(path);
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    // In main thread
                    itemState.setValue(true);
                } else {
                    // In worker thread
                    itemState.postValue(true);
                }
            }

            if (fileInfo.isDirectory)
                selectedDirCount++;
            if (fileInfo.isDrm)
                selectedDrmCount++;
        }
    }

    /**
     * The given items are added during the first pass over a listed file with a non-empty path.
     * Later passes find them already selected and change nothing. If no listed file has a path,
     * nothing is added, yet the callback still fires. files must be non-null here.
     */
    public void addFilesToSelection(ArrayList<FileInfo> fileInfos) {
        if (null != fileInfos && fileInfos.size() > 0) {
            for (FileInfo sourceItem: files) {
                if (!TextUtils.isEmpty(sourceItem.filePath)) {
                    for (FileInfo addItem: fileInfos) {
                        addToSelection(addItem);
                    }
                }
            }
            if (null != selectionCallback)
                selectionCallback.onSelectionChanged(true, selectedFiles, selectedDirCount == 0 && selectedDrmCount == 0, isAllSelected2());
        }
    }

    @Override
    public ArrayList<FileInfo> getSelectedFiles() {
        return new ArrayList<>(selectedFiles.values());
    }

    @Override
    public void setSelectionMode(boolean longPressEnabled) {
        this.longPressEnabled = longPressEnabled;
    }

    @Override
    public void navigateTo(String path) {
        this.searchKeyword = path;
    }

    @Override
    public String getCurrentPath() {
        return searchKeyword;
    }

    @Override
    public void clearSelection() {
        // Only rebinds every row; the selection map and the counters are left untouched.
        // clearSelection2 is the method that empties them.
        notifyDataSetChanged();
    }

    /**
     * Uses setValue on every tracked LiveData, so it must run on the main thread. Resetting both
     * counters to 0 keeps them consistent with the now-empty map.
     */
    public void clearSelection2() {
        this.selectedFiles.clear();
        for (MutableLiveData<Boolean> itemSelectedLiveData : this.itemSelectedStates.values()) {
            itemSelectedLiveData.setValue(false);
        }

        this.selectedDirCount = 0;
        this.selectedDrmCount = 0;
    }

    @Override
    public void cancelSelection() {
        // Only listed files are removed, so a selected path that is no longer in files stays
        // selected. The callback always reports the selection as not editable.
        for (FileInfo sourceItem: files) {
            if (!TextUtils.isEmpty(sourceItem.filePath)) {
                removeFromSelection(sourceItem);
            }
        }

        if (null != selectionCallback)
            selectionCallback.onSelectionChanged(true, selectedFiles, false, isAllSelected2());
    }

    @Override
    public void selectAll() {
        // Files without a path are skipped, so with such entries present isAllSelected2 can stay
        // false after selecting all.
        for (FileInfo sourceItem: files) {
            if (!TextUtils.isEmpty(sourceItem.filePath)) {
                addToSelection(sourceItem);
            }
        }

        if (null != selectionCallback)
            selectionCallback.onSelectionChanged(true, selectedFiles, selectedDirCount == 0 && selectedDrmCount == 0, isAllSelected2());
    }

    @Override
    public boolean isSearching() {
        // Returns the checkbox visibility flag set through setCheckboxesVisible.
        return checkboxesVisible;
    }

    @Override
    public int getItemCount() {
        // Never returns 0. An empty or null list yields 1 so that the empty-state cell has a
        // position to bind.
        return this.files != null && this.files.size() != 0 ? this.files.size() : 1;
    }

    public void setEmptyViewEnabled(boolean enabled) {
        emptyViewEnabled = enabled;
    }

    /**
     * start selection mode manually
     */
    public void startSelectionMode() {
        selectionMode = true;
        viewMode.setValue(1);
        selectionCallback.onSelectionChanged(true, null, false, isAllSelected2());
    }

    @Override
    public void refresh() {
        // The callback fires before clearSelection2, so the listener is told the mode ended while
        // the old selection is still in place. viewMode is reset to 7 only when it was 1.
        selectionMode = false;
        if (null != selectionCallback)
            selectionCallback.onSelectionChanged(false, null, false, isAllSelected2());
        clearSelection2();
        if (null != viewMode && null != viewMode.getValue() && viewMode.getValue() == 1)
            viewMode.setValue(7);
    }

    @Override
    public int getItemViewType(int position) {
        // The grid flag is read from preferences on every call, so switching it takes effect on
        // the next full rebind. For example, with files present and the flag true the type is 2;
        // with no files it is -1.
        return this.files != null && this.files.size() != 0 ? ((Boolean)PrefsHelper.getInstance().getValue("file_item_show_type_grid", false) ? 2 : 1) : -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // List row binding. The checkbox and background are set directly here, and then bindPath
        // attaches the per-path LiveData so later selection changes update the row in place.
        if (holder.getItemViewType() == 1) {
            ListViewHolder viewHolder = (ListViewHolder) holder;
            FileInfo fileInfo = files.get(position);
            String path = fileInfo.filePath;

            long fileSize = fileInfo.fileSize;
            long lastModifiedTime = fileInfo.lastModifiedTime;
            String fileName = fileInfo.fileName;
            if (TextUtils.isEmpty(fileName)) {
                fileName = FileUtils.getFileName(path);
            }

            viewHolder.nameView.setText(fileName);
            viewHolder.checkBox.setChecked(isSelected(path));
            viewHolder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

            viewHolder.bindPath(getSelectionLiveData(path), path);
            // Registered again on each bind; LiveData ignores re-adding the same observer with
            // observeForever. onViewRecycled removes it.
            viewMode.observeForever(viewHolder.modeObserver);
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                    isSelected(path) ? selectedBackgroundColor : normalBackgroundColor));
            if (!TextUtils.isEmpty(searchKeyword) && !selectionMode) {
                CommonUtils.highlightText(viewHolder.itemView.getContext(), viewHolder.nameView, searchKeyword);
            }

            // timestamps are in seconds except for sort modes 6, 3 and 8
            if (sortMode != 6 && sortMode != 3 && sortMode != 8) {
                // Converts seconds to milliseconds; for example, a stored value of 1,000 is passed
                // on as 1,000,000.
                viewHolder.timeView.setText(FileUtils.formatDate(lastModifiedTime * 1000));
            } else {
                viewHolder.timeView.setText(FileUtils.formatDate(lastModifiedTime));
            }
            if (fileInfo.isDirectory) {
                // Folders show their child count followed by the localized "items" word; files
                // show a formatted size. Both end with a bullet separator before the time view.
                viewHolder.sizeView.setText(fileInfo.subFileNum + " " + viewHolder.itemView.getContext().getResources().getString(R.string.items)  + " • ");
            } else {
                viewHolder.sizeView.setText(FileUtils.formatFileSize(fileSize) + " • ");
            }
            if (fileInfo.isHideFile) {
                // Hidden files are drawn with their icon at 30% opacity. The opacity is reset to
                // full in the other branch, because recycled views keep their last alpha.
                viewHolder.thumbnail.setAlpha(0.3f);
            } else {
                viewHolder.thumbnail.setAlpha(1f);
            }

            viewHolder.thumbnail.setContentDescription(fileInfo.fileName);
            FileIcons.setIconImage(viewHolder.thumbnail, fileInfo);
        } else if (holder.getItemViewType() == 2) {
            GridViewHolder viewHolder = (GridViewHolder)holder;
            FileInfo fileInfo = files.get(position);
            // square cell: screen width minus outer margins and gaps, split across the columns
            int minRadio = (CommonUtils.getMaxScreenDimension(holder.itemView.getContext()) - (CommonUtils.dpToPx(context,
                    MenuConstants.wideColumns + MenuConstants.narrowColumns / 2 + MenuConstants.wideColumns + MenuConstants.narrowColumns / 2
                            + (MenuConstants.slideshowColumns - 1) * MenuConstants.narrowColumns))) / MenuConstants.slideshowColumns;
            // Writes the size straight into the existing layout params. The view picks it up when
            // it is laid out after binding.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.width = minRadio;
            layoutParams.height = minRadio;
            String path = fileInfo.filePath;
            String fileName = fileInfo.fileName;
            if (TextUtils.isEmpty(fileName)) {
                fileName = FileUtils.getFileName(path);
            }

            viewHolder.nameView.setText(fileName);
            if (!TextUtils.isEmpty(searchKeyword) && !selectionMode) {
                CommonUtils.highlightText(viewHolder.itemView.getContext(), viewHolder.nameView, searchKeyword);
            }

            // Grid cells have a single detail line, so folders show their modified time there,
            // using the same seconds-to-milliseconds rule as list rows, while files show their
            // size.
            if (fileInfo.isDirectory) {
                viewHolder.sizeView.setText(FileUtils.formatDate(sortMode != 6 && sortMode != 3 && sortMode != 8
                        ? fileInfo.lastModifiedTime * 1000 : fileInfo.lastModifiedTime));
            } else {
                viewHolder.sizeView.setText(FileUtils.formatFileSize(fileInfo.fileSize));
            }

            viewHolder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            viewHolder.checkBox.setChecked(isSelected(fileInfo.filePath));
            viewHolder.bindPath(getSelectionLiveData(fileInfo.filePath), fileInfo.filePath);
            viewMode.observeForever(viewHolder.modeObserver);
            // In selection mode the mask covers the cell, and its drawable marks the cell as
            // checked or unchecked. Outside selection mode the mask is hidden.
            if (selectionMode) {
                viewHolder.largeMask.setVisibility(View.VISIBLE);
                viewHolder.largeMask.setContentDescription(fileInfo.fileName);
                viewHolder.largeMask.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), isSelected(fileInfo.filePath) ?
                        selectedDrawable : unselectedDrawable));
            } else {
                viewHolder.largeMask.setVisibility(View.GONE);
            }

            if (fileInfo.isHideFile) {
                viewHolder.smallThumbnail.setAlpha(0.3f);
            } else {
                viewHolder.smallThumbnail.setAlpha(1f);
            }

            // Both branches show the small thumbnail and hide the large one and the divider. They
            // differ only in the image source: a type icon for non-media files and a loaded
            // thumbnail for images and video.
            if (!MimeTypes.isImage(fileInfo.mimeType) && !MimeTypes.isVideo(fileInfo.mimeType)) {
                viewHolder.largeThumbnail.setVisibility(View.GONE);
                viewHolder.smallThumbnail.setVisibility(View.VISIBLE);
                viewHolder.smallThumbnail.setContentDescription(fileInfo.fileName);
                viewHolder.divider.setVisibility(View.GONE);
                FileIcons.setIconImage(viewHolder.smallThumbnail, fileInfo);
                viewHolder.nameView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), com.ralsalia.ui.R.color.tct_stander_text_primary));
                viewHolder.sizeView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), com.ralsalia.ui.R.color.tct_stander_text_secondary));
                viewHolder.bottomContainer.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.item_grid_bottom_layout_white));
            } else {
                viewHolder.largeThumbnail.setVisibility(View.GONE);
                viewHolder.smallThumbnail.setVisibility(View.VISIBLE);
                viewHolder.divider.setVisibility(View.GONE);
                FileIcons.loadMediaThumbnail(viewHolder.smallThumbnail, fileInfo);
                viewHolder.smallThumbnail.setContentDescription(fileInfo.fileName);
                viewHolder.nameView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), com.ralsalia.ui.R.color.tct_stander_text_primary));
                viewHolder.sizeView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), com.ralsalia.ui.R.color.tct_stander_text_secondary));
                viewHolder.bottomContainer.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.item_grid_bottom_layout_white));
            }
        } else {
            // Empty-state cell. A non-empty searchKeyword selects the no-result message and the
            // search animation; otherwise the default icon animation and the no_category tip are
            // shown.
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder)holder;
            TextView emptyTips = (TextView)emptyViewHolder.itemView.findViewById(R.id.item_empty_tips);
            LottieAnimationView emptyIcon = (LottieAnimationView)emptyViewHolder.itemView.findViewById(R.id.item_empty_icon);
            LottieAnimationView emptyAnimationView = (LottieAnimationView)emptyViewHolder.itemView.findViewById(R.id.item_empty_animation_view);
            if (!TextUtils.isEmpty(searchKeyword)) {
                //No search result
                String noSearchResultString = emptyViewHolder.itemView.getContext().getResources().getString(R.string.no_search_result_m);
                // The format string takes the keyword as its single argument, for example "report"
                // fills the placeholder to give the full no-result sentence.
                String text = String.format(noSearchResultString, searchKeyword);
                //measure the text before the view is laid out
                final int textWidth = (int)emptyTips.getPaint().measureText(text);

                ViewTreeObserver vto = emptyTips.getViewTreeObserver();
                // The view's real width is only known once it is laid out, so the comparison runs
                // just before the first draw.
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing itself first makes the listener run once per bind. Returning
                        // true lets the frame draw with the text set below.
                        emptyTips.getViewTreeObserver().removeOnPreDrawListener(this);
                        int emptyViewWidth = emptyTips.getWidth();
                        if (textWidth > emptyViewWidth) {
                            //text is wider than the view, replace last 3 chars by ...
                            try {
                                // The current keyword is shown with its last three characters
                                // cut and "..." added, e.g. "report" becomes "rep...". With
                                // fewer than three characters substring throws and the
                                // untruncated message is shown.
                                StringBuilder shortText = new StringBuilder(searchKeyword.substring(0, searchKeyword.length() - 3));
                                shortText.append("...");
                                String endText = String.format(noSearchResultString, shortText.toString());
                                emptyTips.setText(CommonUtils.highlightText(emptyViewHolder.itemView.getContext(),endText,"\"" + shortText.toString() + "\""));
                            } catch (StringIndexOutOfBoundsException e) {
                                Logger.error(e.getMessage());
                                emptyTips.setText(CommonUtils.highlightText(emptyViewHolder.itemView.getContext(), text, "\"" + searchKeyword + "\""));
                            }
                        } else {
                            // Remember this keyword as the longest one known to fit.
                            pendingSearchText = searchKeyword;
                            emptyTips.setText(CommonUtils.highlightText(emptyViewHolder.itemView.getContext(), text, "\"" + searchKeyword + "\""));
                        }
                        return true;
                    }
                });

                emptyIcon.setVisibility(View.GONE);
                emptyAnimationView.setVisibility(View.VISIBLE);
                emptyAnimationView.playAnimation();
            } else {
                emptyIcon.setVisibility(View.VISIBLE);
                emptyIcon.playAnimation();
                emptyAnimationView.setVisibility(View.GONE);
                emptyTips.setText(context.getResources().getString(R.string.no_category));
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Detaching with a null path releases the row's LiveData observer but keeps the map entry,
        // because entries are removed only when a holder moves to a different non-null path.
        // Removing modeObserver balances the observeForever call made at bind time.
        if (holder instanceof ListViewHolder) {
            ((ListViewHolder)holder).bindPath(null, null);
            viewMode.removeObserver(((ListViewHolder)holder).modeObserver);
        } else if (holder instanceof GridViewHolder) {
            ((GridViewHolder)holder).bindPath(null, null);
            viewMode.removeObserver(((GridViewHolder)holder).modeObserver);
        }
    }

    @Override
    public boolean isTitle(int position) {
        // files must hold the position, so this must not be called for the empty-state position.
        FileInfo categoryInfo = files.get(position);
        if (null != categoryInfo && categoryInfo.isTitle == 1)
            return true;

        return false;
    }

    @Override
    public boolean isAllSelected() {
        // Reports true only when there are no files; a populated list gives false whatever is
        // selected. isAllSelected2 is the method that compares the selection to the item count.
        return files == null || files.size() == 0 ? true : false;
    }

    @Override
    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    public boolean hasDrmSelected() {
        return selectedDrmCount > 0;
    }

    /**
     * A list row that listens for two things: its own path's selection LiveData, which drives
     * checkbox and background, and viewMode, which drives checkbox visibility.
     */
    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView thumbnail;
        public TextView nameView;
        public TextView sizeView;
        public TextView timeView;
        public AppCompatCheckBox checkBox;
        public MutableLiveData<Boolean> selectedLiveData;
        public String boundPath;
        public Observer<Boolean> selectedObserver;
        public Observer<Integer> modeObserver;

        public ListViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = (ImageView)itemView.findViewById(R.id.item_files_img);
            this.nameView = (TextView)itemView.findViewById(R.id.item_files_name);
            this.sizeView = (TextView)itemView.findViewById(R.id.item_files_size);
            this.timeView = (TextView)itemView.findViewById(R.id.item_files_time);
            this.checkBox = (AppCompatCheckBox)itemView.findViewById(R.id.item_files_cb);
            this.event(itemView);
            this.selectedObserver = new Observer<Boolean>() {
                @Override
                public void onChanged(@Nullable Boolean isSelected) {
                    ListViewHolder.this.checkBox.setChecked(isSelected);
                    ListViewHolder.this.itemView.setBackgroundColor(ContextCompat.getColor(ListViewHolder.this.itemView.getContext(), isSelected ? selectedBackgroundColor : normalBackgroundColor));
                }
            };
            // Compares against 1 only, so every other mode value, including the initial 7, hides
            // the checkbox.
            this.modeObserver = new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable Integer mode) {
                    ListViewHolder.this.checkBox.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
                }
            };
        }

        /**
         * Does nothing when the path is unchanged, so rebinding the same row keeps its observer.
         * Otherwise it detaches from the old LiveData and drops the old map entry if nobody else
         * observes it. It then observes the new LiveData with the item's context as lifecycle
         * owner, so that context must be a LifecycleOwner.
         */
        public final void bindPath(MutableLiveData<Boolean> itemSelectedLiveData, String path) {
            if (!TextUtils.equals(path, this.boundPath)) {
                if (this.selectedLiveData != null) {
                    this.selectedLiveData.removeObserver(this.selectedObserver);
                    if (!this.selectedLiveData.hasObservers() && path != null) {
                        itemSelectedStates.remove(this.boundPath);
                    }
                }

                this.selectedLiveData = itemSelectedLiveData;
                this.boundPath = path;
                if (itemSelectedLiveData != null) {
                    itemSelectedLiveData.observe((LifecycleOwner)this.itemView.getContext(), this.selectedObserver);
                }

            }
        }

        private void event(View itemView) {
            itemView.setOnClickListener(this);
            // The checkbox gets the same handler as the row, so tapping either toggles selection
            // instead of the checkbox flipping on its own.
            this.checkBox.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition indexes files directly, so a click is only meaningful on a real
            // item, not on the empty cell.
            FileInfo item = files.get(getLayoutPosition());
            String path = item.filePath;
            if (selectionMode) {
                if (!isSelected(path)) {
                    addToSelection(item);
                } else {
                    removeFromSelection(item);
                }

                if (null != selectionCallback)
                    selectionCallback.onSelectionChanged(true, selectedFiles, selectedDirCount == 0 && selectedDrmCount == 0, isAllSelected2());
            } else {
                // The directory test checks the path on disk rather than the isDirectory flag. The
                // listener receives 1 for a folder and 2 otherwise, and taps that
                // CommonUtils.isRapidRepeat reports as repeats are dropped.
                if (clickListener != null && !CommonUtils.isRapidRepeat()) {
                    if (new File(path).isDirectory()) {
                        clickListener.onItemClick(1, getLayoutPosition());
                    } else {
                        clickListener.onItemClick(2, getLayoutPosition());
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            //in selection mode without folders, hand the checked files over for sending to a tablet
            if (selectionMode && selectedFiles != null && selectedFiles.size() > 0 && selectedDirCount == 0) {
                if (checkBox != null && checkBox.isChecked()) {
                   if (actionListener != null) {
                       actionListener.onItemsSelected(thumbnail, getSelectedFiles());
                       Logger.errorWithTag("Tablet&Phone", "FileViewHolder.onLongClick -->get files data to send to tablet");
                   }
                }
            }

            // This block tests selectionMode before the block below switches it on. So a long
            // press outside selection mode on a file both hands that single file to actionListener
            // and starts selection mode with the file selected.
            if (!selectionMode) {
                FileInfo item = (FileInfo) files.get(getLayoutPosition());

                if (null != actionListener) {

                    if (null != item && !item.isDirectory) {
                        ArrayList<FileInfo> files = new ArrayList<>();
                        files.add(item);
                        actionListener.onItemsSelected(v, files);
                    }
                }
            }

            if (!selectionMode && longPressEnabled) {
                selectionMode = true;
                viewMode.setValue(1);
                FileInfo item = (FileInfo) files.get(getLayoutPosition());
                addToSelection(item);
                // The editable flag is worked out from this one item, which is correct because the
                // selection held only this item before the press.
                selectionCallback.onSelectionChanged(true,
                        selectedFiles,
                        !item.isDirectory && !item.isDrm,
                        isAllSelected2());
            }

            // Returning true consumes the press, so the row's click handler does not also fire.
            return true;
        }
    }

    /**
     * Grid counterpart of ListViewHolder with the same binding and click rules. In selection mode
     * it also shows a mask whose drawable marks the checked state.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView smallThumbnail;
        public ImageView largeThumbnail;
        public TextView nameView;
        public TextView sizeView;
        public View divider;
        public LinearLayout bottomContainer;
        public ImageView largeMask;
        public AppCompatCheckBox checkBox;
        public MutableLiveData<Boolean> selectedLiveData;
        public String boundPath;
        public Observer<Boolean> selectedObserver;
        public Observer<Integer> modeObserver;

        public GridViewHolder(View itemView) {
            super(itemView);
            this.smallThumbnail = (ImageView) itemView.findViewById(R.id.item_grid_img_small);
            this.largeThumbnail = (ImageView) itemView.findViewById(R.id.item_grid_img_large);
            this.nameView = (TextView)itemView.findViewById(R.id.item_grid_tv_name);
            this.sizeView = (TextView)itemView.findViewById(R.id.item_grid_tv_size);
            this.checkBox = (AppCompatCheckBox)itemView.findViewById(R.id.item_files_grid_cb);
            this.bottomContainer = (LinearLayout)itemView.findViewById(R.id.item_grid_layout_bottom_container);
            this.largeMask = (ImageView) itemView.findViewById(R.id.item_grid_img_large_mask);
            RelativeLayout contentView = (RelativeLayout) itemView.findViewById(R.id.item_grid_layout);
            this.divider = itemView.findViewById(R.id.item_grid_divider);
            this.event(itemView);
            // Every mode change also resets the mask to the unselected drawable; the per-path
            // selection observer sets it again for selected cells.
            this.modeObserver = new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable Integer mode) {
                    GridViewHolder.this.checkBox.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
                    GridViewHolder.this.largeMask.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
                    GridViewHolder.this.largeMask.setBackground(ContextCompat.getDrawable(GridViewHolder.this.itemView.getContext(), unselectedDrawable));
                }
            };
            this.selectedObserver = new Observer<Boolean>() {
                @Override
                public void onChanged(@Nullable Boolean isSelected) {
                    GridViewHolder.this.checkBox.setChecked(isSelected);
                    GridViewHolder.this.largeMask.setBackground(ContextCompat.getDrawable(GridViewHolder.this.itemView.getContext(),
                            isSelected ? selectedDrawable : unselectedDrawable));
                }
            };
        }

        /**
         * Same rules as ListViewHolder.bindPath: it is a no-op for an unchanged path, and the map
         * entry is dropped only when no observers remain and a new non-null path is bound.
         */
        public final void bindPath(MutableLiveData<Boolean> itemSelectedLiveData, String path) {
            if (!TextUtils.equals(path, this.boundPath)) {
                if (this.selectedLiveData != null) {
                    this.selectedLiveData.removeObserver(this.selectedObserver);
                    if (!this.selectedLiveData.hasObservers() && path != null) {
                        itemSelectedStates.remove(this.boundPath);
                    }
                }

                this.selectedLiveData = itemSelectedLiveData;
                this.boundPath = path;
                if (itemSelectedLiveData != null) {
                    itemSelectedLiveData.observe((LifecycleOwner)this.itemView.getContext(), this.selectedObserver);
                }

            }
        }

        private void event(View itemView) {
            itemView.setOnClickListener(this);
            this.checkBox.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Uses the same toggle-or-open rule as list rows. Outside selection mode it reports 1
            // for a folder on disk and 2 for anything else.
            FileInfo item = files.get(getLayoutPosition());
            String path = item.filePath;
            if (selectionMode) {
                if (!isSelected(path)) {
                    addToSelection(item);
                } else {
                    removeFromSelection(item);
                }

                if (null != selectionCallback)
                    selectionCallback.onSelectionChanged(true, selectedFiles, selectedDirCount == 0 && selectedDrmCount == 0, isAllSelected2());
            } else {
                if (clickListener != null && !CommonUtils.isRapidRepeat()) {
                    File targetFile = new File(path);
                    if (targetFile.isDirectory()) {
                        clickListener.onItemClick(1, getLayoutPosition());
                    } else {
                        clickListener.onItemClick(2, getLayoutPosition());
                    }
                }
            }
        }

        /**
         * Uses the same three steps in the same order as the list row. The only difference is that
         * the small thumbnail, not a list icon, is passed as the view for the multi-file handover.
         */
        @Override
        public boolean onLongClick(View view) {
            //in selection mode without folders, hand the checked files over for sending to a tablet
            if (selectionMode && selectedFiles != null && selectedFiles.size() > 0 && selectedDirCount == 0) {
                if (checkBox != null && checkBox.isChecked()) {
                    if (actionListener != null) {
                        actionListener.onItemsSelected(smallThumbnail, getSelectedFiles());
                        Logger.errorWithTag("Tablet&Phone", "FileGridViewHolder.onLongClick -->get files data to send to tablet");
                    }
                }
            }

            if (!selectionMode) {
                FileInfo item = (FileInfo) files.get(getLayoutPosition());
                if (null != actionListener) {

                    if (null != item && !item.isDirectory) {
                        ArrayList<FileInfo> files = new ArrayList<>();
                        files.add(item);
                        actionListener.onItemsSelected(view, files);
                    }
                }
            }

            if (!selectionMode && longPressEnabled) {
                selectionMode = true;
                viewMode.setValue(1);
                FileInfo item = (FileInfo) files.get(getLayoutPosition());

                addToSelection(item);
                // This call has no null check, so a long press that starts selection mode needs a
                // selectionCallback.
                selectionCallback.onSelectionChanged(true, selectedFiles, !item.isDirectory && !item.isDrm, isAllSelected2());
            }

            return true;
        }
    }
}
