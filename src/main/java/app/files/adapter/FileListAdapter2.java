/*
 * Feeds a RecyclerView with FileInfo rows, drawn as a list or as a grid depending on a stored
 * preference, plus one placeholder row when there are no files. Selection is kept by file path in
 * selectedFiles, together with running counts of selected folders and DRM files. Each bound row
 * observes a per-path Boolean LiveData, so addSelected and removeSelected can redraw its checkbox
 * without a rebind, while a shared Integer LiveData carries the mode to every bound row. setFiles
 * diffs the new list against the old one and keeps or drops the selection depending on whether
 * both lists share a parent folder; clicks, long presses and the select methods report the
 * selection through SelectionListener.onSelectionChanged. Rows fill in sizes and dates through an
 * asynchronous FileSizeTask, and onViewRecycled detaches their observers and cancels that task.
 */
package app.files.adapter;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.filelist.diff.FileListDiffCallback;
import app.fileops.FileSizeTask;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.FileIcons;
import app.filemanager.util.FileUtils;
import app.filemanager.util.Logger;
import app.filemanager.util.MenuConstants;
import app.filemanager.util.MimeTypes;
import app.filemanager.util.PrefsHelper;
import ui.list.EmptyViewHolder;

import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Raw RecyclerView.Adapter, so onCreateViewHolder returns one of three holder types and
 * onBindViewHolder casts the holder according to its view type.
 */
public class FileListAdapter2  extends RecyclerView.Adapter {
    public Context context;
    public ItemClickListener itemListener;
    public SelectionListener selectionCallback;
    /**
     * This is a different type from the nested SelectionListener: onItemLongPress hands it the
     * pressed icon view and a list of files.
     */
    public app.files.adapter.SelectionListener sendListener;    //send fileinfo to tablet

    // state; mode 7: normal, mode 1: multi selection
    public int mode = 7;
    /**
     * Mirrors mode for the bound rows. Each holder's modeObserver is registered with
     * observeForever in onBindViewHolder, so setting a value here restyles every bound row at
     * once. In this class it only ever receives 7 or 1, and setMode changes mode without touching
     * it.
     */
    public final MutableLiveData<Integer> modeLiveData = new MutableLiveData<>();
    /**
     * Current rows. Null and empty both produce the single placeholder row. Within this class it
     * is replaced only in setFiles.
     */
    public List<FileInfo> files;
    /**
     * Holds one LiveData per file path, created on demand by getCheckedLiveData. A holder's
     * setCheckedLive drops an entry once no row observes it. addSelected and removeSelected accept
     * calls off the main thread, where they post to these LiveData instead of setting them.
     */
    public Map<String, MutableLiveData<Boolean>> checkedLiveDataMap = new ConcurrentHashMap<>();
    /**
     * Keyed by filePath, so a file appears once however often it is added. Each value is the
     * FileInfo that was passed when its path was first added.
     */
    public ConcurrentHashMap<String, FileInfo> selectedFiles = new ConcurrentHashMap<>();
    /**
     * These files are highlighted in modes 2 to 5. setFiles clears them when the folder changes.
     */
    public List<FileInfo> searchResults;
    public int selectedBackground = R.drawable.item_list_layout_bg_selected;
    public int normalBackground = R.drawable.item_list_layout_bg_normal;
    public int gridSelectedBackground = R.drawable.item_grid_layout_bg_selected;
    public int gridUnselectedBackground = R.drawable.item_grid_layout_bg_unselected;
    /**
     * addSelected and removeSelected keep these in step with selectedFiles. In most callers, a
     * non-zero value of either count makes the canSelectAll argument of onSelectionChanged false.
     */
    public int selectedDirCount = 0,selectedDrmCount = 0;
    /**
     * The same instance is reused for every setFiles call and is given the previous and the new
     * list before each diff.
     */
    public FileListDiffCallback diffCallback = new FileListDiffCallback();



    /**
     * 清理文件
     **/
    public void clearFiles() {
        // With null the old and new parent folders cannot match, so setFiles also clears the
        // search results, the checked LiveData map and the selection.
        setFiles(null);
    }

    /**
     * Constructor
     * @param context               Android context
     * @param listener              Item click listener
     * @param selectionCallback     Selection callback
     *
     * Constructor with context, click listener and selection callback
     * 构造方法，初始化上下文、点击监听和选择控制
     */
    public FileListAdapter2(Context context, ItemClickListener listener, SelectionListener selectionCallback) {
        this.context = context;
        this.itemListener = listener;
        this.selectionCallback = selectionCallback;

        // Starts in normal mode, so rows receive 7 as soon as they begin observing.
        modeLiveData.setValue(7);
    }

    /**
     * Set file list and notify the data change via DiffUtil
     * @param files new file list
     *
     * Set file list and notify the data change via DiffUtil
     * 设置文件列表,使用文件对比DiffUtil通知数据变化
     */
    public void setFiles(List<FileInfo> files) {
        // The diff is dispatched while this.files still refers to the old list. Every branch below
        // assigns the new list only after that.
        diffCallback.setOldList(this.files);
        diffCallback.setNewList(files);

        // calculateDiff runs synchronously on the calling thread, so its cost grows with the sizes
        // of both lists.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        diffResult.dispatchUpdatesTo(this);

        //Judge whether it is in the same folder according to the path，determine whether the selection needs to be cleared.
        String oldParentPath = null;
        // oldParentPath stays null when there was no old list or it was empty, and that sends
        // control to the clearing branch below.
        if(this.files != null){
            if(this.files.size()>0) {
                oldParentPath = new File(this.files.get(0).filePath).getParent();
            }else{
                // An empty old list was shown as the placeholder row, so a full rebind is
                // requested on top of the dispatched diff.
                notifyDataSetChanged();
            }
        }

        String newParentPath = null;
        if(files != null && files.size()>0) {
            // Only the first entries are compared, so the lists count as the same folder whenever
            // their first files share a parent.
            newParentPath = new File(files.get(0).filePath).getParent();
        }

        // The counts restart at zero because the branches below re-add the kept entries through
        // addSelected, which increments them again. In the clearing branch they stay zero,
        // matching the emptied map.
        selectedDrmCount = 0;
        selectedDirCount = 0;//Clear the number of selected catalogs and drm files

        if(oldParentPath != null && TextUtils.equals(oldParentPath,newParentPath)){ //Same catalog，need remain selected
            // isAllSelected still compares against the old list at this point. For example, with 3
            // old files all selected and 4 new files, all 4 new files end up selected.
            if(isAllSelected()){
                selectedFiles.clear();
                this.files = files;
                if(files != null){
                    for(FileInfo fi : files){
                        addSelected(fi);
                    }
                }
            }else {
                // Only selected paths that still exist in the new list are kept. For example, if a
                // and b were selected and the new list holds b and c, only b stays selected. The
                // map entry is taken from the new list's FileInfo, and the folder and DRM counts are
                // taken again from the kept entries.
                ConcurrentHashMap<String, FileInfo> tempFiles = new ConcurrentHashMap<>();
                if (files != null) {
                    for (FileInfo fi : files) {
                        if (selectedFiles.containsKey(fi.filePath)) {
                            tempFiles.put(fi.filePath, fi);
                        }
                    }
                }
                selectedFiles.clear();
                for (FileInfo fi : tempFiles.values()) {
                    addSelected(fi);
                }
                this.files = files;
            }
        }else{  //Different catalogs, search results, checked LiveData objects and selection are cleared
            // A different folder, or an empty or null list, starts with no highlight and no
            // selection. The map is cleared too, so rows bound afterwards get fresh LiveData from
            // getCheckedLiveData.
            searchResults = null;
            checkedLiveDataMap.clear();
            selectedFiles.clear();
            this.files = files;
        }

        //updata selected count
        if(mode == 1 && selectionCallback != null) {
            // Only multi selection mode reports here, so a refresh in normal mode does not notify
            // the listener.
            selectionCallback.onSelectionChanged(mode, selectedFiles,
                    selectedDirCount == 0 && selectedDrmCount == 0, isAllSelected());
        }
    }

    /**
     * Get files
     * @return the new file list
     *
     * Get files
     * 获取文件表
     */
    public List<FileInfo> getFileList(){
        return files;
    }

    /**
     * Get menu mode
     * @return current menu mode
     *
     * Get menu mode
     * 获取当前菜单模式
     */
    public int getMode() {
        return mode;
    }

    /**
     * Set menu mode
     * @param mode menu mode
     *
     * Set menu mode
     * 设置菜单模式
     */
    public void setMode(int mode) {
        // Changes only the field. modeLiveData is not updated and nothing is rebound, so rows that
        // are already bound keep their look until their next bind.
        this.mode = mode;
    }

    /**
     * Set search results
     * @param searchResults new list of search results
     *
     * Set search results and refresh the UI
     * 设置搜索结果,直接刷新UI
     */
    public void setSearchResults(List<FileInfo> searchResults) {
        this.searchResults = searchResults;
        // Every row is rebound, since any row may enter or leave the highlight.
        notifyDataSetChanged();
    }

    // -1: empty view, 100: list item, 200: grid item
    @Override
    public int getItemViewType(int position) {
        if(files == null || files.size() == 0){
            return -1;
        }else {
            // The preference is read on every call, so a change affects rows bound after it. The
            // stored value is cast to Boolean, and false is the default.
            Boolean isGrid = (Boolean) PrefsHelper.getInstance().getValue("file_item_show_type_grid", false);
            return isGrid ? 200 : 100;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows the position, not the file, when rows are inserted
        // or removed.
        return position;
    }

    @Override
    public int getItemCount() {
        // The 1 stands for the placeholder row, which getItemViewType reports as type -1.
        return (files == null || files.size() == 0)? 1 : files.size();
    }

    /**
     * Clear selected documents
     *
     * Clear selected documents, checked states, count. Without notify data change
     * 清空已选文件、勾选状态、统计,无刷新数据集
     */
    public final void clearSelectionState(){
        // Clears the selection without touching any list or calling the listener. Rows pick up the
        // change through their LiveData.
        selectedFiles.clear();

        for(MutableLiveData<Boolean> checkLive : checkedLiveDataMap.values()){  //Navigate through all the liveDataMap，clear state
            // setValue here requires the main thread. addSelected and removeSelected switch to
            // postValue when they run elsewhere.
            checkLive.setValue(false);
        }
        selectedDirCount = 0;selectedDrmCount = 0;
    }


    /**
     * Exit multiple menu mode
     * Updata UI
     *
     * Exit multi selection mode
     * 退出多选模式，刷新UI
     */
    public void exitSelectionMode() {
        // The listener is told 7 and a null map before the selection is cleared, so isAllSelected
        // still reflects the old selection.
        mode = 7;
        if(selectionCallback != null) {
            selectionCallback.onSelectionChanged(7, null, false, isAllSelected());
        }

        clearSelectionState();

        // Only when modeLiveData still holds 1 are the rows restyled through modeObserver.
        // Otherwise a full rebind redraws them from mode and the now empty selection.
        if(modeLiveData.getValue() != null && modeLiveData.getValue() == 1){ //The mode observers update the bound items
            modeLiveData.setValue(7);
        }else{
            notifyDataSetChanged();
        }
    }


    /**
     * Enter multi selection mode
     * Updata UI
     *
     * Enter multi selection mode and updata UI
     * 进入多选模式，刷新UI
     */
    public void enterSelectionMode() {
        // mode and modeLiveData are set together, so bind-time checks and the observers agree.
        mode = 1;
        modeLiveData.setValue(1);
        // Reports the start with a null map and canSelectAll false. selectionCallback has to be
        // set before this is called, because the call is not guarded.
        selectionCallback.onSelectionChanged(mode, null, false, isAllSelected());
    }


    /**
     * Row holder for list view type 100. As an inner class it reads the adapter's files, mode and
     * selection directly.
     */
    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{
        public ImageView icon;
        public TextView nameText;
        public TextView sizeText;
        public TextView timeText;
        public AppCompatCheckBox checkBox;
        public FileSizeTask loadTask;
        public MutableLiveData<Boolean> checkedLive;
        public String boundPath;


        /**
         * Kept as a field so setCheckedLive can remove this exact instance from an old LiveData.
         * It paints both the checkbox and the row background from the new checked value.
         */
        public Observer<Boolean> checkedObserver= new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean isCheck) {

                checkBox.setChecked(isCheck);

                itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(),
                        isCheck?selectedBackground: normalBackground));
            }
        };
        /**
         * Shows the checkbox only in mode 1. In every mode it resets the background to the normal
         * one, so a highlighted row loses its highlight when the mode changes.
         */
        public Observer<Integer> modeObserver = new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {

                checkBox.setVisibility(integer == 1
                        ? View.VISIBLE : View.GONE);
                itemView.setBackground(ContextCompat.getDrawable(itemView.getContext(),
                        normalBackground));
            }
        };

        public ListViewHolder(View itemView){
            super(itemView);
            icon =  itemView.findViewById(R.id.item_files_img);
            nameText = itemView.findViewById(R.id.item_files_name);
            sizeText = itemView.findViewById(R.id.item_files_size);
            timeText = itemView.findViewById(R.id.item_files_time);
            checkBox = itemView.findViewById(R.id.item_files_cb);

            // The row and the checkbox share onClick, so tapping the checkbox toggles the
            // selection just as tapping the row does.
            itemView.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Asks the most recent size task to cancel, passing true. onViewRecycled calls this.
         */
        public void cancelLoad(){
            if(loadTask != null) {
                loadTask.cancel(true);
            }
        }

       /**
        * Starts a FileSizeTask for one file, and its listener writes into this holder's views when
        * the info is ready. The FileInfo is then marked complete, so later binds show the cached
        * size and date instead of starting another task.
        */
       public void loadInfo(FileInfo fileInfo) {
            FileSizeTask.SizeListener listener = new FileSizeTask.SizeListener() {
                @Override
                public void onInfoReady(FileInfo fileInfo, WeakReference<Context> contextRef) {
                    Context ctx = contextRef.get();
                    // The task holds the context only weakly, and once the context is gone the
                    // result is dropped.
                    if (ctx == null) return;

                    // files is null after clearFiles, and the result is dropped in that case.
                    if (files == null || fileInfo == null) return;

                    fileInfo.isDataComplete = true;
                    if (fileInfo.isDirectory) {
                        // A folder shows its entry count and a file shows its formatted size, each
                        // followed by a separator before the date.
                        sizeText.setText(fileInfo.subFileNum+" "+ctx.getResources().getString(R.string.items)+" • ");
                    } else {
                        sizeText.setText(FileUtils.formatFileSize(fileInfo.fileSize)+" • ");
                    }
                    timeText.setText(FileUtils.formatDate(fileInfo.lastModifiedTime));

                    FileIcons.setIconImage(icon, fileInfo);
                }
            };

            // Each call replaces loadTask, so cancelLoad reaches only this holder's latest task.
            loadTask = new FileSizeTask(context, listener);
           loadTask.setTag(fileInfo.filePath);
           loadTask.host(context);
           loadTask.priority(Integer.MAX_VALUE);
            loadTask.execute(fileInfo);
        }


        /**
         * Attaches the row to the checked LiveData of the path it now shows, or detaches it when
         * both arguments are null.
         */
        public final void setCheckedLive(MutableLiveData<Boolean> checkedLive, String filePath){


            // Binding the same path with the same LiveData again keeps the existing observer and
            // avoids registering it twice.
            if(TextUtils.equals(filePath,boundPath) && checkedLive == this.checkedLive){
                return;
            }

            // The old LiveData is detached first. If no row observes it anymore and the map still
            // holds it for the old path, the entry is removed. With a null filePath, as passed
            // from onViewRecycled, the entry stays.
            if(this.checkedLive !=null){    //Old binding, update
                this.checkedLive.removeObserver(checkedObserver);
                if (!this.checkedLive.hasObservers()) {
                    if (filePath != null && checkedLiveDataMap.get(boundPath) == this.checkedLive) {
                        checkedLiveDataMap.remove(boundPath);
                    }
                }
            }

            this.checkedLive = checkedLive;
            this.boundPath = filePath;

            if(checkedLive != null) {   //registry
                // The item view's context must be a LifecycleOwner such as an activity, or the
                // cast throws. Observing delivers the current value at once if the LiveData has
                // one and the owner is active.
                checkedLive.observe((LifecycleOwner) itemView.getContext(), checkedObserver);
            }
        }


        /**
         * Item click
         * @param view view
         *
         * Item click
         * Item点击
         */
        @Override
        public void onClick(View view) {
            // getLayoutPosition is -1 when the row has no position, and it can point past the end
            // after the list has shrunk. Each of those cases, like a null or empty list, ends the
            // click quietly.
            if(files == null) {
                return;
            }

            if(files.size() == 0) {
                return;
            }

            if(this.getLayoutPosition() < 0){
                return;
            }

            if(this.getLayoutPosition() > files.size() -1){
                return;
            }

            FileInfo fileInfo = files.get(this.getLayoutPosition());

            // In mode 1 a click toggles the file. In any other mode, including 2 to 5, it is
            // forwarded as a plain item click with view type 100.
            if(FileListAdapter2.this.mode == 1) {


                if(!isSelected(fileInfo.filePath)){
                    addSelected(fileInfo);
                }else{
                    removeSelected(fileInfo);
                }

                if(selectionCallback != null) {
                    selectionCallback.onSelectionChanged(1, selectedFiles,
                            selectedDirCount == 0 && selectedDrmCount == 0, isAllSelected());
                }
            }else{
                if (itemListener != null) {
                    // Unlike the grid cell, the list row forwards every plain click without the
                    // rapid repeat check.
                    itemListener.onItemClick(100, this.getLayoutPosition());
                }
            }

        }



        /**
         * Item long click，enters multi selection mode when in normal mode.
         * @param view view
         * @return true
         *
         * Item long click
         * Item长按
         */
        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, even when the position is out of range, so
            // the same touch is not also delivered as a click.
            if(files == null || this.getLayoutPosition() < 0 || this.getLayoutPosition() > files.size() -1){
                return true;
            }
            FileInfo fileInfo = files.get(this.getLayoutPosition());
            // The icon is the view handed to the send listener, and the checkbox state decides
            // whether the whole selection is sent.
            onItemLongPress(fileInfo, icon, checkBox);

            return true;
        }



    }

    /**
     * FileListAdapter2 interactive interface
     */
    public interface SelectionListener{
        /**
         * currentMode is 1 or 7, and selectedFiles is the live map, or null when multi selection
         * is entered or left. canSelectAll is mostly computed as no folder and no DRM file
         * selected. isSelectedAll compares the selection size with getItemCount.
         */
        void onSelectionChanged(int currentMode, ConcurrentHashMap<String, FileInfo> selectedFiles,boolean canSelectAll, boolean isSelectedAll);
    }

    /**
     * Cell holder for grid view type 200. It follows the same selection and loading flow as
     * ListViewHolder, but draws the checked state as a mask over the icon.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public MutableLiveData<Boolean> liveChecked;
        public String boundPath;
        public ImageView smallImage;
        public ImageView largeImage;
        public TextView nameText;
        public TextView sizeText;
        public LinearLayout bottomLayout;
        public ImageView largeMask;
        public AppCompatCheckBox checkBox;
        public View divider;
        public RelativeLayout gridLayout;
        public FileSizeTask loadTask;

        /**
         * Only the mask's drawable changes here. Its visibility is set by modeObserver and
         * onBindViewHolder.
         */
        public Observer<Boolean> checkedObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean isCheck) {

                checkBox.setChecked(isCheck);
                largeMask.setBackground(ContextCompat.getDrawable(itemView.getContext(),
                        isCheck ? gridSelectedBackground : gridUnselectedBackground));
            }
        };
        /**
         * The mask and the checkbox are shown only in mode 1, and the mask always starts from the
         * unselected drawable.
         */
        public Observer<Integer> modeObserver = new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                checkBox.setVisibility(integer == 1
                        ? View.VISIBLE : View.GONE);
                largeMask.setVisibility(integer == 1
                        ? View.VISIBLE : View.GONE);
                largeMask.setBackground(ContextCompat.getDrawable(itemView.getContext(),
                        gridUnselectedBackground));
            }
        };

        public GridViewHolder(@NonNull View itemView) {
            super(itemView);
            smallImage =  itemView.findViewById(R.id.item_grid_img_small);
            largeImage = itemView.findViewById(R.id.item_grid_img_large);
            nameText = itemView.findViewById(R.id.item_grid_tv_name);
            sizeText = itemView.findViewById(R.id.item_grid_tv_size);
            checkBox = itemView.findViewById(R.id.item_files_grid_cb);
            bottomLayout = itemView.findViewById(R.id.item_grid_layout_bottom_container);
            largeMask = itemView.findViewById(R.id.item_grid_img_large_mask);
            gridLayout = itemView.findViewById(R.id.item_grid_layout);
            divider = itemView.findViewById(R.id.item_grid_divider);

            // Click wiring is the same as in the list row, so the checkbox toggles the selection
            // too.
            itemView.setOnClickListener(this);
            checkBox.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Item click
         * @param view view
         *
         * Item click
         * Item点击
         */
        @Override
        public void onClick(View view) {

            if(files == null) {
                return;
            }
            if(files.size() == 0) {
                return;
            }

            if(this.getLayoutPosition() < 0){
                return;
            }

            if(this.getLayoutPosition() > files.size() -1){
                return;
            }

            FileInfo fileInfo = files.get(this.getLayoutPosition());

            // Toggling works as in the list row, and the folder and DRM counts feed the
            // canSelectAll argument.
            if(FileListAdapter2.this.mode == 1) {

                if(!isSelected(fileInfo.filePath)){
                    addSelected(fileInfo);
                }else{
                    removeSelected(fileInfo);
                }

                if(selectionCallback != null) {
                    selectionCallback.onSelectionChanged(1, selectedFiles,
                            selectedDirCount == 0 && selectedDrmCount == 0, isAllSelected());
                }
            }else{
                // A plain click is dropped when CommonUtils.isRapidRepeat() returns true.
                if (itemListener != null && !CommonUtils.isRapidRepeat()) {
                    itemListener.onItemClick(100, this.getLayoutPosition());
                }
            }
        }

        /**
         * Item long click，enters multi selection mode when in normal mode.
         * @param view view
         * @return true
         *
         * Item long click
         * Item长按
         */
        @Override
        public boolean onLongClick(View view) {
            // Uses the same guards as the list row. The small image is the view passed on for
            // sending.
            if(files == null || this.getLayoutPosition() < 0 || this.getLayoutPosition() > files.size() -1){
                return true;
            }
            FileInfo file = files.get(this.getLayoutPosition());

            onItemLongPress(file, smallImage, checkBox);
            return true;
        }

        public void cancelLoad(){
            if(loadTask != null) {
                loadTask.cancel(true);
            }
        }

        /**
         * A grid cell shows one line: the date for a folder and the size for a file, with no
         * separator. The task's host is the item view's context, while the list row passes the
         * adapter's context.
         */
        public void loadInfo(FileInfo fileInfo) {
            FileSizeTask.SizeListener listener = new FileSizeTask.SizeListener() {
                @Override
                public void onInfoReady(FileInfo fileInfo, WeakReference<Context> contextRef) {
                    if (contextRef.get() == null) return;

                    if (files == null || fileInfo == null) return;

                    fileInfo.isDataComplete = true;
                    if (fileInfo.isDirectory) {
                        sizeText.setText(FileUtils.formatDate(fileInfo.lastModifiedTime));
                    } else {
                        sizeText.setText(FileUtils.formatFileSize(fileInfo.fileSize));
                    }

                    FileIcons.setIconImage(smallImage, fileInfo);
                }
            };

            loadTask = new FileSizeTask(context, listener);
            loadTask.setTag(fileInfo.filePath);
            loadTask.host(itemView.getContext());
            loadTask.priority(Integer.MAX_VALUE);
            loadTask.execute(fileInfo);
        }

        /**
         * Same rules as ListViewHolder.setCheckedLive: skip the same path and LiveData, detach
         * the old LiveData, then observe the new one through the item view's context.
         */
        public final void setCheckedLive(MutableLiveData<Boolean> data, String filePath){

            if(TextUtils.equals(filePath,boundPath) && data == this.liveChecked){
                return;
            }

            if(this.liveChecked !=null){    //Old binding, update
                this.liveChecked.removeObserver(checkedObserver);
                if (!this.liveChecked.hasObservers()) {
                    // Same rule as the list row: a null filePath leaves the map entry in place.
                    if (filePath != null && checkedLiveDataMap.get(boundPath) == this.liveChecked) {
                        checkedLiveDataMap.remove(boundPath);
                    }
                }
            }

            this.liveChecked = data;
            this.boundPath = filePath;

            if(liveChecked != null) {   //registry
                liveChecked.observe((LifecycleOwner) itemView.getContext(), checkedObserver);
            }
        }
    }



    /**
     * Bind data to holder
     *
     * @param holder   view holder
     * @param position item position
     *
     * Bind data to holder
     * 绑定数据到holder
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // getItemViewType returns 100 or 200 only for a non-null, non-empty list, so files.get is
        // reached only in those cases.
        if(holder.getItemViewType() == 100){   //Bind data and UI
            ListViewHolder listViewHolder = (ListViewHolder)holder;
            FileInfo fileInfo = files.get(position);

            listViewHolder.nameText.setText(fileInfo.fileName);


            // An incomplete entry shows the loading text and is fetched asynchronously. The result
            // marks the FileInfo complete, so the next bind takes the else branch.
            if (!fileInfo.isDataComplete) {  //Data not complete yet, load it asynchronously
                listViewHolder.sizeText.setText(R.string.loading);
                listViewHolder.timeText.setText("");

                listViewHolder.loadInfo(fileInfo);
            } else {
                if (fileInfo.isDirectory) {
                    listViewHolder.sizeText.setText(fileInfo.subFileNum + " " + listViewHolder.itemView.getContext().getResources().getString(R.string.items) + " • ");
                } else {
                    listViewHolder.sizeText.setText(FileUtils.formatFileSize(fileInfo.fileSize) + " • ");
                }

                listViewHolder.timeText.setText(FileUtils.formatDate(fileInfo.lastModifiedTime));
            }

            //Update checkbox visibility and checked state
            listViewHolder.checkBox.setVisibility(
                    mode == 1
                            ? View.VISIBLE : View.GONE);

            // The checkbox is set directly because a freshly created LiveData holds no value and
            // does not call checkedObserver when observed.
            listViewHolder.checkBox.setChecked(isSelected(fileInfo.filePath));

            // The binding is keyed by path. A recycled holder that now shows another file switches
            // LiveData, while a rebind of the same file keeps its observer.
            listViewHolder.setCheckedLive(getCheckedLiveData(fileInfo.filePath)
                    ,fileInfo.filePath);
            // observeForever calls modeObserver at once with the current mode, which resets the
            // background, so the background is set after this call. Registering the same observer
            // again does not add a second registration, and onViewRecycled removes it.
            modeLiveData.observeForever(listViewHolder.modeObserver);

            if (mode == 2
                    || mode == 3
                    || mode == 4
                    || mode == 5) {
                // modes 2-5 highlight items contained in the search result list
                listViewHolder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(),
                        isInSearchResults(fileInfo.filePath)
                                ? selectedBackground
                                : normalBackground));
            } else {
                // Outside modes 2 to 5, the highlight follows the selection, in normal mode as
                // well as in mode 1.
                listViewHolder.itemView.setBackground(ContextCompat.getDrawable(
                        holder.itemView.getContext(),
                        isSelected(fileInfo.filePath)
                                ? selectedBackground
                                : normalBackground));
            }

            // A hidden file keeps its usual icon, drawn at 30% opacity.
            if (fileInfo.isHideFile) {
                listViewHolder.icon.setAlpha(0.3f);
            } else {
                listViewHolder.icon.setAlpha(1f);
            }


            // The file name doubles as the icon's accessibility description.
            listViewHolder.icon.setContentDescription(fileInfo.fileName);
            FileIcons.setIconImage(listViewHolder.icon, fileInfo);
        }else if(holder.getItemViewType() == 200){
            //绑定数据到GridView
            final GridViewHolder gridViewHolder = (GridViewHolder) holder;

            //item = (screenWidth - px((margin + spacing / 2) * 2 + (columnCount - 1) * spacing)) / columnCount;
            int dimensionPixelSize = (CommonUtils.getMaxScreenDimension(holder.itemView.getContext())
                    - CommonUtils.dpToPx(gridViewHolder.itemView.getContext(),
                    (MenuConstants.wideColumns + MenuConstants.narrowColumns / 2) * 2
                            + (MenuConstants.slideshowColumns - 1) * MenuConstants.narrowColumns))
                    / MenuConstants.slideshowColumns;
            // Width and height get the same value, so each cell is square. For example, if the
            // screen value were 1080 px, the dp term came to 60 px and there were 3 columns, each
            // side would be (1080 - 60) / 3 = 340 px, with integer division dropping any
            // remainder.
            ViewGroup.LayoutParams itemLayoutParams = holder.itemView.getLayoutParams();
            itemLayoutParams.width = dimensionPixelSize;
            itemLayoutParams.height = dimensionPixelSize;
            final GridViewHolder gridViewHolder1 = gridViewHolder;
            FileInfo mFile = files.get(position);


            gridViewHolder1.nameText.setText(mFile.fileName);

            // Lazy loading works as in the list row. Only sizeText is touched, because the grid
            // cell has no separate time field.
            if(!mFile.isDataComplete) { //Data not complete yet, load it asynchronously
                gridViewHolder1.sizeText.setText(R.string.loading);

                gridViewHolder.loadInfo(mFile);
            }else{   // Loaded
                if(mFile.isDirectory){
                    gridViewHolder.sizeText
                            .setText(FileUtils.formatDate(mFile.lastModifiedTime));
                } else {
                    gridViewHolder.sizeText
                            .setText(FileUtils.formatFileSize(mFile.fileSize));
                }
            }

            //Determine whether checkbox is displayed and selected
            gridViewHolder1.checkBox.setVisibility(
                    mode == 1 ? View.VISIBLE : View.GONE);

            gridViewHolder1.checkBox.setChecked(isSelected(mFile.filePath));

            // The LiveData binding and the observer order are the same as in the list row.
            gridViewHolder1.setCheckedLive(getCheckedLiveData(mFile.filePath),mFile.filePath);
            modeLiveData.observeForever(gridViewHolder1.modeObserver);


            //Show different backgrounds according to different modes
            if (mode == 2
                    || mode == 3
                    || mode == 4
                    || mode == 5) {

                gridViewHolder.gridLayout.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(),
                        isInSearchResults(mFile.filePath)
                                ? R.drawable.item_grid_layout_bg_pressed
                                : R.drawable.item_grid_layout_bg_normal));
            } else if(mode == 1){

                gridViewHolder.gridLayout.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(),
                        R.drawable.item_grid_layout_bg_normal));
            }else{
                // Any mode other than 1 to 5, such as 7, uses the selector drawable.
                gridViewHolder.gridLayout.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(),
                        R.drawable.item_grid_bg_selector));
            }



            if(mFile.isHideFile) { //隐藏
                gridViewHolder.smallImage.setAlpha(0.3f);
            }else{
                gridViewHolder.smallImage.setAlpha(1.0f);
            }

            // Images and videos get a thumbnail from FileIcons.loadMediaThumbnail. Only these
            // cells show the mask as a search highlight in modes 2 to 5.
            if ((MimeTypes.isImageType(mFile.mimeType) || MimeTypes.isVideoType(mFile.mimeType))) {
                //获取文件图标
                gridViewHolder.largeImage.setVisibility(View.GONE);
                gridViewHolder.smallImage.setVisibility(View.VISIBLE);
                gridViewHolder.smallImage.setContentDescription(mFile.fileName);
                gridViewHolder.divider.setVisibility(View.GONE);
                FileIcons.loadMediaThumbnail(gridViewHolder.smallImage, mFile);

                //设置文件图标层遮罩
                if(mode == 2  || mode == 3
                        || mode == 4
                        || mode == 5) {
                    //Modes 2-5 show the mask on items in the search result list
                    if(isInSearchResults(mFile.filePath)) {
                        gridViewHolder.largeMask.setVisibility(View.VISIBLE);
                        gridViewHolder.largeMask.setBackground(ContextCompat.getDrawable(gridViewHolder.itemView.getContext(),
                                gridSelectedBackground));
                    }else{
                        gridViewHolder.largeMask.setVisibility(View.GONE);
                    }
                }else if(mode == 1){//Multiple choice mode displays mask
                    gridViewHolder.largeMask.setVisibility(View.VISIBLE);
                    gridViewHolder.largeMask.setBackground(ContextCompat.getDrawable(gridViewHolder.itemView.getContext(),
                            isSelected(mFile.filePath)
                                    ? gridSelectedBackground
                                    : gridUnselectedBackground));
                }else{
                    gridViewHolder.largeMask.setVisibility(View.GONE);
                }


                //设置文件名称、大小字体颜色
                gridViewHolder.nameText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),com.ralsalia.ui.R.color.tct_stander_text_primary));
                // Text colors and the bottom bar are set on every bind, in both branches, so a
                // recycled cell always ends up with the same look.
                gridViewHolder.sizeText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), com.ralsalia.ui.R.color.tct_stander_text_secondary));
                gridViewHolder.bottomLayout.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(),
                        R.drawable.item_grid_bottom_layout_white));

            } else {

                // Here the mask follows only the selection in mode 1 and stays hidden in every
                // other mode, including 2 to 5.
                gridViewHolder.largeImage.setVisibility(View.GONE);
                gridViewHolder.smallImage.setVisibility(View.VISIBLE);
                gridViewHolder.divider.setVisibility(View.GONE);

                //设置文件图标层遮罩
                if(mode == 1) { //多选模式下显示遮罩层
                    gridViewHolder.largeMask.setVisibility(View.VISIBLE);
                    gridViewHolder.largeMask.setBackground(ContextCompat.getDrawable(gridViewHolder.itemView.getContext(),
                            isSelected(mFile.filePath)
                                    ? gridSelectedBackground
                                    : gridUnselectedBackground));
                }else{
                    gridViewHolder.largeMask.setVisibility(View.GONE);
                }

                //获取文件图标
                gridViewHolder.smallImage.setContentDescription(mFile.fileName);
                // The icon is chosen from the file by FileIcons rather than loaded as a thumbnail.
                FileIcons.setIconImage(gridViewHolder.smallImage,mFile);


                //设置文件名称、大小字体颜色
                gridViewHolder.nameText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),com.ralsalia.ui.R.color.tct_stander_text_primary));
                gridViewHolder.sizeText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),com.ralsalia.ui.R.color.tct_stander_text_secondary));
                gridViewHolder.bottomLayout.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(),
                        R.drawable.item_grid_bottom_layout_white));
            }
        } else{
            // Any other type is the placeholder row, and its animation is replayed on each bind
            // while it is visible.
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder)holder;
            if(emptyViewHolder.animationView != null &&
                    emptyViewHolder.animationView.getVisibility() == View.VISIBLE) {
                emptyViewHolder.animationView.playAnimation();
            }
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, List payloads){
        // With no payload the full bind runs, because the base implementation forwards to the
        // two-argument onBindViewHolder.
        if(payloads.isEmpty()){
            super.onBindViewHolder(holder, position, payloads);
        }else{
            // Only the first payload is read, as an Integer of bit flags. Bit 2 is tested first,
            // so a payload of 6 updates only the entry count and skips the icon step.
            int type = (Integer)payloads.get(0);

            // Count updates apply only to list rows that show a folder. A grid cell shows the date
            // for a folder, so it has no count to update.
            if((type & 2) == 2){   // update file subitem count
                if(holder.getItemViewType() == 100){
                    FileInfo fi = files.get(position);
                    if(fi.isDirectory){
                        ListViewHolder viewHolder = (ListViewHolder) holder;
                        // An incomplete folder starts another load, which writes the count when it
                        // returns.
                        if(!fi.isDataComplete){ // request update again
                            viewHolder.loadInfo(fi);
                        }else {
                            viewHolder.sizeText.setText(fi.subFileNum + " " + viewHolder.itemView.getContext().getResources().getString(R.string.items) + " • ");
                        }
                    }
                }
            }else if((type & 4) == 4){  // update icon
                // Icon updates skip folders and refresh the size text along with the icon, in each
                // view type's own text format.
                if(holder.getItemViewType() == 100){
                    FileInfo fi = files.get(position);
                    if(!fi.isDirectory) {
                        ListViewHolder viewHolder = (ListViewHolder) holder;
                        viewHolder.sizeText.setText(FileUtils.formatFileSize(fi.fileSize)+" • ");
                        FileIcons.setIconImage(viewHolder.icon,fi);
                    }
                }else if(holder.getItemViewType() == 200){
                    FileInfo fi = files.get(position);
                    if(!fi.isDirectory) {
                        GridViewHolder viewHolder = (GridViewHolder) holder;
                        viewHolder.sizeText.setText(FileUtils.formatFileSize(fi.fileSize));
                        FileIcons.setIconImage(viewHolder.smallImage,fi);
                    }
                }
            }
        }
    }


    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        if(holder instanceof ListViewHolder){
            ListViewHolder listViewHolder = (ListViewHolder) holder;
            // Passing nulls detaches the checked observer. With a null path the map entry is not
            // removed, so getCheckedLiveData can hand the same LiveData to the next row that shows
            // that path.
            listViewHolder.setCheckedLive(null,null); //Unbind, prevent memory leaks
            // observeForever registrations are not tied to a lifecycle, so without this removal
            // the recycled holder would keep reacting to mode changes.
            modeLiveData.removeObserver(listViewHolder.modeObserver);
            // Asks the pending size task to stop, since the holder may next show another file.
            listViewHolder.cancelLoad();
        }else if(holder instanceof GridViewHolder){
            GridViewHolder gridViewHolder = (GridViewHolder) holder;
            gridViewHolder.setCheckedLive(null,null);  //Unbind, prevent memory leaks
            modeLiveData.removeObserver(gridViewHolder.modeObserver);
            gridViewHolder.cancelLoad();
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
           // View types come from getItemViewType: 100 is a list row and 200 a grid cell, while -1
           // and any other value fall to the placeholder.
           switch (viewType){
               case 100:
                   itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_files_list, parent, false);
                   return new ListViewHolder(itemView);
               case 200:
                   itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_files_grid, parent, false);
                   return  new GridViewHolder(itemView);
               default:
                   itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty_item, parent, false);
                   // The parent's measured height lets the placeholder fill the list area. It is 0
                   // if the parent has not been measured yet.
                   itemView.setMinimumHeight(parent.getMeasuredHeight()); //Adjust the minimum height dynamically
                   return new EmptyViewHolder(itemView);
           }
    }

    /**
     * 获取勾选状态LiveData，ViewHolder观察它以接收勾选通知
     * @param filePath  file absolute path
     * @return checked state LiveData object
     *
     * Getting the checked state LiveData that the ViewHolder observes to receive checked notifications
     * 获取勾选状态LiveData，接收通知
     */
    public MutableLiveData<Boolean> getCheckedLiveData(String filePath){
        // Creates the LiveData on first request and stores it, so later binds for the same path
        // share one instance while the entry lasts. A new instance holds no value until
        // addSelected, removeSelected or clearSelectionState sets one.
        MutableLiveData<Boolean> checkedLiveData = checkedLiveDataMap.get(filePath);
        if(checkedLiveData == null){
            checkedLiveData = new MutableLiveData<>();
            checkedLiveDataMap.put(filePath,checkedLiveData);
        }
        return checkedLiveData;
    }



    /**
     * find the file in the search result list
     * @param filePath file absolute path
     * @return true,in；false，not in
     *
     * Determine whether the file is in the search result list
     * 判断文件是否在搜索结果列表中
     */
    public boolean isInSearchResults(String filePath){

        // Compares full paths with equals in a linear scan, so each bind in modes 2 to 5 costs one
        // pass over the search results.
        if(searchResults == null || searchResults.size() == 0){
            return false;
        }

        for(FileInfo fileInfo : searchResults){
            if(fileInfo.filePath.equals(filePath)){
                return true;
            }
        }
        return false;
    }



    /**
     * Find the index of a file in a list of files
     * @param fileName file file name
     * @return index
     *
     * Find the index of a file in a list of files
     * 查找文件在文件列表中的index
     */
    public int indexOfFile(String fileName){
        // Matches by name, not by path, and returns the first match. It returns 0 for a match on
        // the first row as well as for no match or an empty list.
        if(this.files == null || this.files.size() == 0)return 0;
        for(int i = 0;i<this.files.size();i++){
            if((this.files.get(i).fileName).equals(fileName)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Judge whether the file has been selected
     * @param filePath file absolute path
     * @return true, selected；false，not selected
     *
     * Judge whether the file has been selected
     * 判断文件是否已被选中
     */
    public boolean isSelected(String filePath){
        // The lookup uses the path only, so a FileInfo from a replaced list with the same path
        // still counts as selected.
        if(selectedFiles != null) {
            return selectedFiles.containsKey(filePath);
        }else{
            return false;
        }
    }

    /**
     * Get a file with a given index
     * @param index file index
     * @return fileInfo
     *
     * Get a file with a given index
     * 获取给定索引的文件
     */
    public FileInfo getFile(int index) {
        // Returns null for a null list or an index past the last row.
        if(files == null || index > files.size() -1){
            return null;
        }
        return files.get(index);
    }


    /**
     * Enter multi selection mode with the given file selected
     * @param fileInfo File Information object
     *
     * Enter multi selection mode with the given file selected
     * 进入多选模式并选中给定文件
     */
    public void startSelection(FileInfo fileInfo) {
        // Without an icon view the send steps are skipped. In normal mode this enters mode 1 with
        // the file selected, and in any other mode it changes nothing.
        onItemLongPress(fileInfo,null,null);
    }


    /**
     * Determines whether the current multi selection mode selects all selected items
     * @return true,already 'select all';false，Not 'select all'
     *
     * Determines whether the current multi selection mode selects all selected items
     * 判断当前多选模式是否已全选选中
     */
    public boolean isAllSelected() {
        // Compares counts, not paths. For example, with 5 rows it is true once selectedFiles holds
        // 5 entries.
        return getSelectedList().size() == getItemCount();
    }


    /**
     * Judge whether it is empty
     * @return true,empty ; false，not empty
     *
     * Judge whether it is empty
     * 判断是否为空
     */
    public boolean isEmpty() {
        return files == null || files.size() == 0;
    }


    /**
     * Get the selected file list collection
     * @return Get collection of files
     *
     * Get the selected file list collection
     * 获取已选文件列表集合
     */
    public ArrayList<FileInfo> getSelectedList(){
        // Returns a new list on each call, filled from the map's values, so its order follows the
        // map's iteration rather than the row order.
        return new ArrayList<>(selectedFiles.values());
    }


    /**
     * @param fileInfo long press files
     * @param smallImage pressed icon view, null when not started by a long press
     * @param checkBox checkbox of the pressed item, may be null
     */
    public void onItemLongPress(FileInfo fileInfo,View smallImage, CheckBox checkBox){


        // The send steps run only for a real long press, which supplies the pressed icon view.
        if(smallImage != null) {
            //transfer to tablet
            if(mode == 1){
                // In mode 1 the whole selection is sent only when it has entries, holds no folder
                // and the pressed row's checkbox is checked.
                if(selectedFiles != null && selectedFiles.size() > 0 && selectedDirCount == 0
                        && checkBox != null && checkBox.isChecked()){
                    if(sendListener != null){
                        sendListener.onItemsSelected(smallImage, getSelectedList());
                        Logger.errorWithTag("Tablet&Phone","FileExplorerAdapter.onLongClick -->get files data to send to tablet");
                    }
                }
            }

            // In normal mode only the pressed file is sent, and only if it is not a folder. This
            // runs before the switch below, so the same press can both send and start multi
            // selection.
            if(mode == 7 && sendListener != null && !fileInfo.isDirectory){
                ArrayList<FileInfo> temp = new ArrayList<FileInfo>();
                temp.add(fileInfo);
                sendListener.onItemsSelected(smallImage, temp);
                Logger.errorWithTag("Tablet&Phone","FileExplorerAdapter.onLongClick -->get files data to send to tablet");
            }
        }


        if(mode == 7){    //enter multi selection mode

            // Entering mode 1 this way also selects the pressed file. canSelectAll comes from that
            // file alone and is false when it is a folder or DRM file. selectionCallback must be
            // set, because this call is not guarded.
            mode = 1;
            modeLiveData.setValue(1);

            addSelected(fileInfo);

            selectionCallback.onSelectionChanged(1, selectedFiles,
                    !(fileInfo.isDirectory || fileInfo.isDrm), isAllSelected());
        }
    }


    /**
     * Select all files included in the list
     * @param fileList file listfile list
     *
     * Select all files included in the list
     * 全选文件列表包含的文件
     */
    public void selectFiles(ArrayList<FileInfo> fileList) {
        // Only adds files: entries that are already selected are skipped by addSelected, and
        // nothing is deselected. A null or empty list leaves everything as it is and does not call
        // the listener.
        if (fileList != null && fileList.size() > 0) {
            for (FileInfo fileInfo : fileList) {
                addSelected(fileInfo);
            }

            if (selectionCallback != null) {
                selectionCallback.onSelectionChanged(1, selectedFiles,
                        selectedDirCount == 0 && selectedDrmCount == 0, isAllSelected());
            }
        }
    }


    /**
     * Cancel all selected files
     *
     * Deselect all files
     * 取消全部已选文件
     */
    public void deselectAll() {
        // Removes the current list's files one by one, so each existing checked LiveData flips to
        // false and the counts go down.
        for (FileInfo fileInfo : files) {
            removeSelected(fileInfo);
        }

        if (selectionCallback != null) {
            // canSelectAll is reported as false whatever the counts are.
            selectionCallback.onSelectionChanged(1, selectedFiles, false, isAllSelected());
        }
    }


    /**
     * Select all operations
     *
     * Select all operations
     * 全选操作
     */
    public void selectAll() {
        // Adds every row of the current list. For example, after all 10 rows are selected and 2 of
        // them are folders, selectedDirCount is 2 and canSelectAll comes out false.
        for (FileInfo fileInfo : files) {
            addSelected(fileInfo);
        }

        if (selectionCallback != null) {
            selectionCallback.onSelectionChanged(1, selectedFiles,
                    selectedDirCount == 0 && selectedDrmCount == 0, isAllSelected());
        }
    }




    /**
     * Adding a path that is already selected does nothing, which keeps the counts exact. A file
     * that is both a folder and DRM raises both counts.
     */
    public final void addSelected(FileInfo fileInfo){

        String filePath = fileInfo.filePath;

        if(!selectedFiles.containsKey(filePath)) {
            selectedFiles.put(filePath, fileInfo);

            if (fileInfo.isDirectory) {
                selectedDirCount++;
            }
            if (fileInfo.isDrm) {
                selectedDrmCount++;
            }

            // Only rows whose LiveData exists are notified. Other rows read isSelected when they
            // are bound.
            if (checkedLiveDataMap.containsKey(filePath)) {

                MutableLiveData<Boolean> liveData = checkedLiveDataMap.get(filePath);

                if (liveData != null) {
                    // LiveData.setValue may only be called on the main thread, so other threads
                    // use postValue, and the observers receive that value later.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        liveData.setValue(true);
                    } else {
                        liveData.postValue(true);
                    }
                }
            }
        }
    }


    public final void removeSelected(FileInfo fileInfo){

        String filePath = fileInfo.filePath;

        // Mirror of addSelected: a path that is not selected is ignored, so the counts never drop
        // for a file that was not counted.
        if(selectedFiles.containsKey(filePath)) {
            selectedFiles.remove(filePath);

            if (checkedLiveDataMap.containsKey(filePath)) {

                MutableLiveData<Boolean> liveData = checkedLiveDataMap.get(filePath);

                if (liveData != null) {
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        liveData.setValue(false);
                    } else {
                        liveData.postValue(false);
                    }
                }
            }

            if (fileInfo.isDirectory) {
                selectedDirCount--;
            }
            if (fileInfo.isDrm) {
                selectedDrmCount--;
            }
        }
    }


    public void setEmptyViewEnabled(boolean viewEnabled) {
    }


    public boolean hasSelectedDrm()
    {
        // True while the count kept by addSelected and removeSelected says at least one selected
        // file is DRM.
        return selectedDrmCount > 0;
    }


    public void setSendListener(app.files.adapter.SelectionListener listener) {
        // The listener set here receives whole selections or single files from onItemLongPress.
        this.sendListener = listener;
    }
}
