/*
 * Shows images in a grid grouped under date title rows and tracks a multi-selection of them, with
 * an empty-state row when there is no data. setItems supplies one flat list in which title rows
 * (isTitle 1) and pictures share positions, and getItemViewType picks a holder type for each
 * position. The selected files live in mFileInfoMap, keyed by path. Titles whose pictures are all
 * selected are kept in mFullySelectedTitleList. Per-path and per-title LiveData objects let bound
 * holders update their check boxes without a rebind, and mSelectedLiveData tells every bound
 * holder whether check boxes show. Selection changes are reported through onStatusChangeListener
 * together with the map and whether every selectable file is selected.
 */
package app.files.adapter

import android.content.Context
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.filemanager.util.CommonUtils
import app.filemanager.util.FileIcons
import app.filemanager.util.FileUtils
import app.filemanager.util.Logger
import app.filemanager.util.MenuConstants
import com.airbnb.lottie.LottieAnimationView
import com.obdarel.filemanager.model.FileInfo
import com.tcl.tct.filemanager.R
import ui.list.EmptyViewHolder
import java.util.concurrent.ConcurrentHashMap

/**
 * Implements SelectionController so outer screens can drive select-all, cancel and search state.
 * Picture clicks outside selection mode go to mItemClickListener, and selection changes go to
 * onStatusChangeListener.
 */
class CategoryImageAdapter(private val context: Context,
                             val mItemClickListener: ItemClickListener,
                             val onStatusChangeListener: OnStatusChangeListener)
        : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SelectionController {
    /**
     * True while check boxes are shown. It is set by enterSelectionMode or by a long press, and
     * cleared only in refresh.
     */
    private var mSelectionMode: Boolean = false
    private var mInSearchMode: Boolean = false
    /**
     * Passed to each EmptyViewHolder when it is created, so a change reaches only holders inflated
     * afterwards.
     */
    private var mShowEmptyTips: Boolean = false

    /**
     * Receives the files of a long press: either the whole current selection or the single pressed
     * item.
     */
    private var mLongClickListener: SelectionListener? = null
    /**
     * Holds the mode value that every bound title and picture holder observes forever. A value of
     * 1 shows check boxes and masks. Each observer is removed in onViewRecycled.
     */
    private var mSelectedLiveData = MutableLiveData<Int>()

    /***path selected contain **/
    private var mPathLiveDataMap = ConcurrentHashMap<String, MutableLiveData<Boolean>>()

    /***title selected contain **/
    private var mTitleLiveDataMap = ConcurrentHashMap<String, MutableLiveData<Boolean>>()

    /*** selected data**/
    private var mFileInfoMap = ConcurrentHashMap<String, FileInfo>()

    /*** selected title data ** */
    private val mSelectedTitleList = ArrayList<String>()

    /*** title selected during click title check box or the while source  data is the same **/
    private val mFullySelectedTitleList = ArrayList<String>()

    /**
     * Drawables for the picture mask background in the selected and unselected states; despite the
     * names, they are used only on picture cells.
     */
    private val mSelectedTitleResource = R.drawable.item_grid_layout_bg_selected
    private val mUnSelectedTitleResource = R.drawable.item_grid_layout_bg_unselected

    /**
     * Holds the search keyword given to navigateTo. bindEmptyViewHolder shows a no-result message
     * for it when it is not empty.
     */
    private var mCurrentPath = ""

    /**
     * Only decides whether a long press outside selection mode may start selection; it is written
     * by setSelectionMode.
     */
    private var mSelectable = true

    /** source of data */
    private var mAllDataList: List<FileInfo> = ArrayList()


    fun getViewType(position: Int): Int = getItemViewType(position)

    /**
     * Creates the state object for a path on first request and reuses it afterwards, so a holder
     * and later selection calls share one instance. bindPicture drops the entry again once nothing
     * observes it. selectFileItem updates only entries that already exist, so an unbound path
     * keeps its state in mFileInfoMap alone.
     */
    fun getPathStateLiveData(path: String): MutableLiveData<Boolean> {
        var pathLiveData = mPathLiveDataMap[path]
        if (pathLiveData == null) {
            pathLiveData = MutableLiveData<Boolean>()
            mPathLiveDataMap[path] = pathLiveData
        }
        return pathLiveData
    }

    /**
     * Same lazy creation for a date title. The entry is read back by markTitleSelected and
     * removeTitleSelection, and cleared in clearSelection3.
     */
    private fun getTitleStateLiveData(title: String): MutableLiveData<Boolean> {
        var titleLiveData = mTitleLiveDataMap[title]
        if (titleLiveData == null) {
            titleLiveData = MutableLiveData<Boolean>()
            mTitleLiveDataMap[title] = titleLiveData
        }
        return titleLiveData
    }

    /**
     * Selection is keyed by file path, so two list entries with the same path count as one
     * selected file.
     */
    fun isFileSelected(path: String?): Boolean {
        return mFileInfoMap.containsKey(path)
    }

    /**
    amount of normal not title item                   **/
    private fun countSelectableFiles(): Int {
        var selectableFilesSize = 0

        mAllDataList.forEach { file ->
            if (!file.filePath.isNullOrEmpty()) {
                selectableFilesSize++
            }
        }

        return selectableFilesSize
    }

    /**
     * Compares the number of selected files with the number of selectable ones. With an empty list
     * and nothing selected, 0 equals 0 and the result is true.
     */
    fun isAllSelected3(): Boolean {
        return getSelectedFiles().size == countSelectableFiles()
    }

    /**
     * A title shows as checked only when it is in the fully selected list; a partly selected group
     * leaves it unchecked.
     */
    private fun isTitleSelected(title: String?): Boolean {
        return mFullySelectedTitleList.contains(title)
    }

    init {
        // Stable ids come from getItemId, which returns the position itself.
        setHasStableIds(true)
    }

    private fun createTitleViewHolder(parent: ViewGroup): TitleViewHolder {
        return TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category_files_image_title,
                parent, false))
    }

    private fun createPictureViewHolder(parent: ViewGroup): PictureViewHolder {
        return PictureViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category_files_image,
                parent, false))
    }

    /**
     * The empty row takes the parent's measured height so the message fills the visible area. Its
     * text starts as the no-category string, and bindEmptyViewHolder may replace it.
     */
    private fun createEmptyViewHolder(parent: ViewGroup): EmptyViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_empty_item, parent, false)
        val holder = EmptyViewHolder(itemView, mShowEmptyTips)
        holder.itemView.findViewById<TextView>(R.id.item_empty_tips).text = context.resources.getString(R.string.no_category)
        holder.itemView.minimumHeight = parent.measuredHeight
        return holder
    }

    /**
     * Replaces the data and rebinds every row. In selection mode it drops selected paths that are
     * gone from the new list and reports the new state. For example, with a selection of {a, b, c}
     * and a new list of {b, c, d}, the selection becomes {b, c}.
     */
    fun setItems(list: List<FileInfo>) {
        mAllDataList = list
        notifyDataSetChanged()
        if (mSelectionMode) {
            mFileInfoMap.keys.retainAll(list.map { it.filePath ?: "" }.toSet())
            onStatusChangeListener.onStatusChanged(true, mFileInfoMap, isAllSelected3())
        }
    }

    /**
     * mSelectedTitleList holds one entry per selected picture under its date. This method counts
     * the entries for the date and compares that count with the titleCount of the matching title
     * row. For example, with titleCount 3, a click on the third picture gives three entries and
     * the title is marked. If no title row has the date, the total stays 0.
     */
    private fun verifyTitleComplete(date: String) {
        val size = mSelectedTitleList.size
        var selectedTotal = 0
        var currentTitleTotal = 0

        // count the whole selected items
        for (i in 0 until size) {
            if (mSelectedTitleList[i] == date) {
                selectedTotal++
            }
        }

        // securing title total
        for (tempFileInfo in mAllDataList) {
            val dateTile = tempFileInfo.imageTimeTitle

            if (1 == tempFileInfo.isTitle && date == dateTile) {
                currentTitleTotal = tempFileInfo.titleCount
                break
            }
        }

        if (currentTitleTotal == selectedTotal) {
            markTitleSelected(date)
        }
    }

    /**
     * Leaves selection mode. It reports the unselected state, empties all selection data, and
     * replaces the mode value 1 so every observing holder hides its check box and mask.
     */
    override fun refresh() {
        mSelectionMode = false
        onStatusChangeListener.onStatusChanged(false, null, isAllSelected3())
        clearSelection3()
        // 1 marks selection mode; any other value hides the check boxes
        if (mSelectedLiveData.value != null && mSelectedLiveData.value!! == 1) {
            mSelectedLiveData.setValue(7)
        }

    }

    /**
     * Only rebinds the rows; the selection data itself is cleared by clearSelection3.
     */
    override fun clearSelection() {
        notifyDataSetChanged()
    }

    /**
     * Empties the selection collections and pushes false into every path and title state object,
     * so bound holders uncheck at once. It uses the LiveData value setter, which must run on the
     * main thread.
     */
    fun clearSelection3() {
        mFileInfoMap.clear()
        for (pathLiveData in mPathLiveDataMap.values) {
            pathLiveData.value = false
        }

        mFullySelectedTitleList.clear()
        for (titleLiveData in mTitleLiveDataMap.values) {
            titleLiveData.value = false
        }

        mSelectedTitleList.clear()

    }

    /**
     * The check box is set from the fully selected title list. bindTitle then switches the holder
     * to this title's state object, and the visibility observer is added for later changes of
     * mode.
     */
    private fun bindTitleViewHolder(holder: TitleViewHolder, position: Int) {

        val fileInfo = mAllDataList[position]
        holder.titleView.text = fileInfo.imageTimeTitle
        val titleLayoutParams = holder.titleContainer.layoutParams as GridLayoutManager.LayoutParams
        // On tablets the title row gets no bottom margin.
        if (CommonUtils.isTabletChannel(context)) {
            titleLayoutParams.bottomMargin = 0
        }
        holder.checkBox.visibility = if (!mSelectionMode) View.GONE else View.VISIBLE
        holder.checkBox.isChecked = isTitleSelected(fileInfo.imageTimeTitle)
        holder.bindTitle(getTitleStateLiveData(fileInfo.imageTimeTitle ?: ""), fileInfo.imageTimeTitle)
        mSelectedLiveData.observeForever(holder.mVisibilityObserver)

    }

    private fun bindPictureViewHolder(holder: PictureViewHolder, position: Int) {
        val fileInfo = mAllDataList[position]

        // square cell size: screen width minus edge margins and gaps, split across the columns
        val pictureSize = (CommonUtils.getMaxScreenDimension(context)
                - CommonUtils.dpToPx(context, ((MenuConstants.maxColumns + MenuConstants.gridColumns / 2) * 2
                + (MenuConstants.listColumns - 1) * MenuConstants.gridColumns).toFloat())) / MenuConstants.listColumns
        val pictureLayoutParams = holder.pictureView.layoutParams
        val maskLayoutParams = holder.maskView.layoutParams

        pictureLayoutParams.width = pictureSize
        pictureLayoutParams.height = pictureSize
        maskLayoutParams.width = pictureSize
        maskLayoutParams.height = pictureSize

        // The check box and mask follow mSelectionMode at bind time. Later mode changes reach them
        // through mVisibilityObserver.
        holder.checkBox.visibility = if (mSelectionMode) View.VISIBLE else View.GONE
        holder.checkBox.isChecked = this.isFileSelected(fileInfo.filePath)
        holder.bindPicture(getPathStateLiveData(fileInfo.filePath ?: ""), fileInfo.filePath)

        mSelectedLiveData.observeForever(holder.mVisibilityObserver)
        if (mSelectionMode) {
            if (isFileSelected(fileInfo.filePath)) {
                holder.maskView.visibility = View.VISIBLE
                holder.maskView.background = ContextCompat.getDrawable(
                    holder.itemView.context, mSelectedTitleResource
                )
            } else {
                holder.maskView.visibility = View.VISIBLE
                holder.maskView.background = ContextCompat.getDrawable(
                    holder.itemView.context, mUnSelectedTitleResource
                )
            }
        } else {
            holder.maskView.visibility = View.GONE
        }

        // If the entry has no name, the name is taken from its path. It serves as the content
        // description of the picture and the mask for accessibility.
        var fileName = fileInfo.fileName
        if (TextUtils.isEmpty(fileName)) {
            fileName = FileUtils.getFileName(fileInfo.filePath)
        }

        holder.pictureView.contentDescription = fileName
        holder.maskView.contentDescription = fileName

        // Loading the thumbnail is delegated to FileIcons for the bound ImageView.
        FileIcons.loadMediaThumbnail(holder.pictureView, fileInfo)
    }

    /**
     * Does nothing and reports nothing when the list is null or empty. Otherwise each given file
     * goes through selectFileItem, which skips paths already held, and this happens only if the
     * current list has at least one entry with a path.
     */
    fun selectFiles(fileInfos: ArrayList<FileInfo>?) {
        if (fileInfos != null && fileInfos.size > 0) {
            mAllDataList.forEach {
                if (!it.filePath.isNullOrEmpty()) {
                    fileInfos.forEach { fileInfo ->
                        this.selectFileItem(fileInfo)
                    }
                }
            }
            this.onStatusChangeListener.onStatusChanged(true, this.mFileInfoMap, this.isAllSelected3())
        }
    }

    /**
     * A null path is stored under the empty-string key. The title entry is added before the map
     * insert because its check needs the file still unselected. Run in the other order, the check
     * would always see the file as selected and no title entry would be added.
     */
    private fun selectFileItem(fileInfo: FileInfo) {
        val currentFilePath = fileInfo.filePath ?: ""

        if (!fileInfo.imageTimeTitle.isNullOrEmpty() && this.isFileSelected(fileInfo.filePath).not()) {
            mSelectedTitleList.add(fileInfo.imageTimeTitle ?: "")
        }

        if (!mFileInfoMap.containsKey(currentFilePath)) {
            mFileInfoMap[currentFilePath] = fileInfo
            if (mPathLiveDataMap.containsKey(currentFilePath)) {
                val pathLiveData = mPathLiveDataMap[currentFilePath]
                // LiveData.setValue must run on the main thread, so calls from any other thread
                // use postValue, which delivers the value later on the main thread.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    pathLiveData?.value = true
                } else {
                    pathLiveData?.postValue(true)
                }
            }
        }
    }

    /**
     * Mirrors selectFileItem. It removes the file from the map and pushes false to its state
     * object, if one exists, on the thread-appropriate path.
     */
    private fun removeFileSelection(fileInfo: FileInfo) {
        val currentFilePath = fileInfo.filePath

        if (this.mFileInfoMap.containsKey(currentFilePath)) {
            this.mFileInfoMap.remove(currentFilePath!!)
            if (this.mPathLiveDataMap.containsKey(currentFilePath)) {
                val pathLiveData = mPathLiveDataMap[currentFilePath]
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    pathLiveData?.value = false
                } else {
                    pathLiveData?.postValue(false)
                }
            }
        }
        // ArrayList.remove drops a single occurrence of the date, matching the one entry added per
        // selected picture.
        if (!fileInfo.imageTimeTitle.isNullOrEmpty()) {
            this.mSelectedTitleList.remove(fileInfo.imageTimeTitle)
        }

    }

    /**
     * Changes only the title flags of every title row; picture selection is left to selectAll or
     * cancelSelection.
     */
    fun setAllTitles(select: Boolean) {
        mAllDataList.forEach {
            val dateName = it.imageTimeTitle ?: ""
            if (1 == it.isTitle) {
                if (select) {
                    markTitleSelected(dateName)
                } else {
                    removeTitleSelection(dateName)
                }
            }
        }
    }

    /**
     * currentSelect is the title's state before the click. When it is false, every picture row
     * (isTitle -1) under dateTime that is not yet selected gets selected. When it is true, the
     * selected pictures under dateTime are removed. The title flag is then set to match and the
     * new state is reported.
     */
    fun toggleTitle(currentSelect: Boolean, dateTime: String) {
        mAllDataList.forEach {
            val tempDateTitle = it.imageTimeTitle
            if (-1 == it.isTitle) {
                if (dateTime == tempDateTitle) {
                    if (currentSelect.not()) {
                        if (!isFileSelected(it.filePath)) {
                            this.selectFileItem(it)
                        }
                    } else {
                        if (isFileSelected(it.filePath)) {
                            this.removeFileSelection(it)
                        }
                    }
                }

            }
        }

        if (currentSelect.not()) {
            markTitleSelected(dateTime)
        } else {
            removeTitleSelection(dateTime)
        }

        this.onStatusChangeListener.onStatusChanged(true, this.mFileInfoMap, this.isAllSelected3())
    }

    /**
     * Adding a title twice has no effect. The state object is updated only if a holder has created
     * one for that date.
     */
    fun markTitleSelected(date: String) {
        if (!mFullySelectedTitleList.contains(date)) {
            mFullySelectedTitleList.add(date)
            if (mTitleLiveDataMap.containsKey(date)) {
                val titleLiveData = mTitleLiveDataMap[date]
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    titleLiveData?.value = true
                } else {
                    titleLiveData?.postValue(true)
                }
            }
        }
    }

    /**
     * Reverse of markTitleSelected. It does nothing when the date is not fully selected.
     */
    private fun removeTitleSelection(date: String?) {
        if (mFullySelectedTitleList.contains(date)) {
            mFullySelectedTitleList.remove(date)
            if (mTitleLiveDataMap.containsKey(date)) {
                val titleLiveData = mTitleLiveDataMap[date]
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    titleLiveData?.value = false
                } else {
                    titleLiveData?.postValue(false)
                }
            }
        }
    }

    /**
     * Does not enter or leave selection mode; it only sets whether a long press may start it.
     */
    override fun setSelectionMode(selection: Boolean) {
        this.mSelectable = selection
    }

    override fun getCurrentPath(): String = mCurrentPath
    override fun hasDrmSelected(): Boolean = false

    override fun isSelectionMode(): Boolean = mSelectionMode

    /**
     * Sets the flag first, then publishes 1 so every bound holder shows its check box and mask. It
     * reports with a null map because nothing is selected yet.
     */
    fun enterSelectionMode() {
        mSelectionMode = true
        mSelectedLiveData.value = 1
        this.onStatusChangeListener.onStatusChanged(true, null, this.isAllSelected3())
    }

    override fun isAllSelected(): Boolean {
        return mAllDataList.size == 0
    }

    override fun navigateTo(mSearchContent: String) {
        mCurrentPath = mSearchContent
    }

    /**
     * Selects every entry that has a path; the title flags are not changed here.
     */
    override fun selectAll() {

        mAllDataList.forEach {
            if (!it.filePath.isNullOrEmpty()) {
                selectFileItem(it)
            }
        }

        this.onStatusChangeListener.onStatusChanged(true, this.mFileInfoMap, this.isAllSelected3())
    }

    /**
     * Returns a new list built from the map values, in the map's iteration order rather than the
     * grid order.
     */
    override fun getSelectedFiles(): ArrayList<FileInfo> {
        return ArrayList(mFileInfoMap.values)
    }

    /**
     * Deselects every entry with a path but stays in selection mode, so it reports true with the
     * now-empty map.
     */
    override fun cancelSelection() {
        mAllDataList.forEach {
            if (!it.filePath.isNullOrEmpty()) {
                removeFileSelection(it)
            }
        }

        this.onStatusChangeListener.onStatusChanged(true, this.mFileInfoMap, this.isAllSelected3())
    }

    fun setShowEmptyTips(show: Boolean) {
        mShowEmptyTips = show
    }

    override fun isSearching(): Boolean = mInSearchMode

    fun setInSearchMode(inSearch: Boolean) {
        mInSearchMode = inSearch
    }

    fun getItems(): List<FileInfo> = mAllDataList


    override fun setSelectionListener(l: SelectionListener?) {
        mLongClickListener = l
    }

    /**
     * An empty list still yields one row, the empty-state view. For that reason getItemViewType
     * checks the size before it indexes the list.
     */
    override fun getItemCount(): Int {
        return if (mAllDataList.size == 0) 1 else mAllDataList.size
    }

    /**
     * Title rows are marked with isTitle 1; pictures use other values, such as the -1 that
     * toggleTitle matches.
     */
    override fun isTitle(position: Int): Boolean {
        return mAllDataList[position].isTitle == 1
    }

    // -1: empty view, 2: date title, 0: picture
    override fun getItemViewType(position: Int): Int {
        return when {
            mAllDataList.size == 0 -> {
                -1
            }

            isTitle(position) -> {
                2
            }

            else -> {
                0
            }
        }

    }

    /**
     * The id equals the position, so an item's id moves whenever rows are inserted or removed
     * above it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The view types match getItemViewType. Any other value throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        when (viewType) {
            2 -> {
                return this.createTitleViewHolder(parent)

            }

            0 -> {
                return this.createPictureViewHolder(parent)
            }

            -1 -> {
                return this.createEmptyViewHolder(parent)
            }


            else -> throw IllegalArgumentException()
        }

    }

    /**
     * Binds by holder class rather than by view type; each branch reads its row from mAllDataList
     * except the empty one.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TitleViewHolder -> {
                this.bindTitleViewHolder(holder, position)
            }

            is PictureViewHolder -> {
                this.bindPictureViewHolder(holder, position)
            }

            is EmptyViewHolder -> {
                this.bindEmptyViewHolder(holder)
            }

        }
    }

    /**
     * With a keyword such as cat, the no-result string is formatted with it and the quoted keyword
     * "cat" is highlighted. The search animation starts in a post so it runs after the view is
     * attached and laid out. Without a keyword, the category animation and text are shown.
     */
    private fun bindEmptyViewHolder(holder: EmptyViewHolder) {
        val emptyTips = holder.itemView.findViewById<TextView>(R.id.item_empty_tips)
        val emptyIcon = holder.itemView.findViewById<LottieAnimationView>(R.id.item_empty_icon)
        val emptySearchIcon = holder.itemView.findViewById<LottieAnimationView>(R.id.item_empty_animation_view)

        val keyWord = mCurrentPath
        if (!TextUtils.isEmpty(keyWord)) {
            var message = holder.itemView.context.resources
                .getString(R.string.no_search_result_m)
            message = String.format(message, keyWord)
            emptyTips.setText(
                CommonUtils.highlightText(
                    holder.itemView.context, message,
                    "\"$keyWord\""
                )
            )

            emptyIcon.setVisibility(View.GONE)
            emptySearchIcon.setVisibility(View.VISIBLE)
            emptySearchIcon.post { emptySearchIcon.playAnimation() }
        } else {
            emptyIcon.setVisibility(View.VISIBLE)
            emptyIcon.playAnimation()
            emptySearchIcon.setVisibility(View.GONE)
            emptyTips.setText(context.resources.getString(R.string.no_category))
        }

    }

    /**
     * Binding null detaches the holder from its state object, which lets bindPicture drop an
     * unobserved path entry. The forever observer is removed because nothing else would stop it
     * from updating a recycled holder.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is PictureViewHolder) {
            holder.bindPicture(null, null)
            mSelectedLiveData.removeObserver(holder.mVisibilityObserver)
        } else if (holder is TitleViewHolder) {
            holder.bindTitle(null, null)
            mSelectedLiveData.removeObserver(holder.mVisibilityObserver)
        }
    }

    /**
     * select is true while selection mode is active. fileInfoMap is null when selection mode
     * starts or ends, and otherwise it is the adapter's live selection map rather than a copy.
     */
    interface OnStatusChangeListener {
        fun onStatusChanged(select: Boolean, fileInfoMap: ConcurrentHashMap<String, FileInfo>?, isAllSelected: Boolean)
    }

    /**
     * Date header row whose check box selects or clears every picture under that date.
     */
    internal inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val titleView: TextView = itemView.findViewById(R.id.items_category_files_tv_title)
        val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.item_pick_picture_title_cb)
        private var mTitleLiveData: MutableLiveData<Boolean>? = null
        private var mBoundTitle: String = ""
        val titleContainer: RelativeLayout = itemView.findViewById(R.id.item_category_files_title_container)

        init {
            checkBox.setOnClickListener(this)
        }


        /**
         * Rebinding to the same title returns early so the observer is not attached twice. The old
         * state object loses this holder's observer, and its map entry is dropped once nothing
         * else observes it and a new title is given. The item view's context must implement
         * LifecycleOwner, or the cast throws ClassCastException.
         */
        fun bindTitle(titleLiveData: MutableLiveData<Boolean>?, title: String?) {
            if (TextUtils.equals(title, mBoundTitle)) {
                return
            }
            if (mTitleLiveData != null) {
                mTitleLiveData?.removeObserver(mCheckedObserver)

                if (!mTitleLiveData!!.hasObservers() && title != null) {
                    mTitleLiveDataMap.remove(mBoundTitle)
                }
            }


            mTitleLiveData = titleLiveData
            mBoundTitle = title ?: ""
            if (titleLiveData != null) {
                val lifecycleOwner: LifecycleOwner = itemView.context as LifecycleOwner
                titleLiveData.observe(lifecycleOwner, mCheckedObserver)
            }
        }

        private val mCheckedObserver: Observer<Boolean> = Observer { isSelected ->
            checkBox.isChecked = isSelected
        }

        /**
         * Shows the check box only while the mode value is 1.
         */
        val mVisibilityObserver: Observer<Int?> = Observer { selected ->
            checkBox.visibility = if (selected != null && selected == 1) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        /**
         * A check box toggles its checked state before it calls its click listener. The negation
         * is therefore the state before the click, which is what toggleTitle expects.
         */
        override fun onClick(v: View) {

            val fileInfo = mAllDataList[layoutPosition]
            toggleTitle(this.checkBox.isChecked.not(), fileInfo.imageTimeTitle ?: "")
            onStatusChangeListener.onStatusChanged(true, mFileInfoMap, isAllSelected3())

        }
    }

    /**
     * Picture cell in which a tap on the cell and a tap on its check box run the same onClick.
     */
    internal inner class PictureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        val pictureView: ImageView = itemView.findViewById(R.id.item_pick_picture_iv)
        val maskView: ImageView = itemView.findViewById(R.id.item_pick_picture_mask)
        val checkBox: AppCompatCheckBox = itemView.findViewById(R.id.item_pick_picture_cb)
        private var mPictureLiveData: MutableLiveData<Boolean>? = null
        private var mBoundPath: String? = ""

        init {
            itemView.setOnClickListener(this)
            checkBox.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }


        /**
         * Same rebinding rule as bindTitle, except that the old path's map entry is dropped
         * whenever it has no observers left, even when the new path is null.
         */
        fun bindPicture(pictureLiveData: MutableLiveData<Boolean>?, path: String?) {
            if (TextUtils.equals(path, mBoundPath)) {
                return
            }
            if (mPictureLiveData != null) {
                mPictureLiveData?.removeObserver(mCheckedObserver)
                if (!mPictureLiveData!!.hasObservers()) {
                    mPathLiveDataMap.remove(mBoundPath)
                }
            }
            mPictureLiveData = pictureLiveData
            mBoundPath = path
            if (pictureLiveData != null) {
                val lifecycleOwner: LifecycleOwner = itemView.context as LifecycleOwner
                pictureLiveData.observe(lifecycleOwner, mCheckedObserver)
            }
        }

        /**
         * In selection mode a tap toggles this file. Selecting it may complete its date title, and
         * deselecting it always clears that title's full flag. Outside selection mode, the tap
         * opens the item through the listener unless CommonUtils judges it a rapid repeat.
         */
        override fun onClick(v: View) {
            val fileInfo = mAllDataList[layoutPosition]
            if (mSelectionMode) {
                val filePath = fileInfo.filePath
                if (!isFileSelected(filePath)) {
                    selectFileItem(fileInfo)
                    if (!fileInfo.imageTimeTitle.isNullOrEmpty()) {
                        verifyTitleComplete(fileInfo.imageTimeTitle ?: "")
                    }
                } else {
                    removeFileSelection(fileInfo)
                    removeTitleSelection(fileInfo.imageTimeTitle)
                }
                onStatusChangeListener.onStatusChanged(true, mFileInfoMap, isAllSelected3())
            } else if (!CommonUtils.isRapidRepeat()) {
                // 2: image category
                this@CategoryImageAdapter.mItemClickListener.onItemClick(
                    2,
                    layoutPosition
                )

            }
        }

        /**
         * There are three cases. In selection mode with this cell checked, the whole selection
         * goes to the listener. Outside selection mode, the listener gets only this item. Outside
         * selection mode and when selectable, selection mode starts with this file selected.
         * Returning true consumes the long press so no click follows.
         */
        override fun onLongClick(v: View?): Boolean {
            if (mSelectionMode && mFileInfoMap.size > 0 && checkBox.isChecked) {
                if (mLongClickListener != null) {
                    mLongClickListener!!.onItemsSelected(pictureView, getSelectedFiles())
                }
                Logger.errorWithTag("Tablet&Phone", "PictureViewHolder.onLongClick -->get files data to send to tablet")
            }

            if (!mSelectionMode) {
                if (mLongClickListener != null) {
                    val items: ArrayList<FileInfo> = ArrayList()
                    items.add(mAllDataList[layoutPosition])
                    mLongClickListener!!.onItemsSelected(v, items)
                }
            }

            if (!mSelectionMode && mSelectable) {
                mSelectionMode = true
                mSelectedLiveData.value = 1

                val fileInfo = mAllDataList[layoutPosition]
                this@CategoryImageAdapter.selectFileItem(fileInfo)
                if (!fileInfo.imageTimeTitle.isNullOrEmpty()) {
                    verifyTitleComplete(fileInfo.imageTimeTitle ?: "")
                }
                onStatusChangeListener.onStatusChanged(true, mFileInfoMap, isAllSelected3())

            }
            return true
        }

        /**
         * Keeps the check box and the mask background in step with this path's selected state.
         */
        private val mCheckedObserver: Observer<Boolean> = Observer { isSelected ->
            checkBox.isChecked = isSelected
            val background = if (isSelected) mSelectedTitleResource else mUnSelectedTitleResource
            maskView.background = ContextCompat.getDrawable(itemView.context, background)
        }

        /**
         * Shows the check box and mask only while the mode value is 1. Each change of mode resets
         * the mask to the unselected drawable, until mCheckedObserver sets it again on the next
         * state change.
         */
        val mVisibilityObserver: Observer<Int?> = Observer { selected ->
            checkBox.visibility = if (selected != null && selected == 1) {
                View.VISIBLE
            } else {
                View.GONE
            }
            maskView.visibility = if (selected != null && selected == 1) {
                View.VISIBLE
            } else {
                View.GONE
            }
            maskView.background = ContextCompat.getDrawable(itemView.context, mUnSelectedTitleResource)
        }
    }
}
