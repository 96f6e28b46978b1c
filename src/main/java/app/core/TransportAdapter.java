/*
 * Shows upload tasks as RecyclerView rows with an icon, name, formatted size and progress bar.
 * setItems swaps in the list and refreshes; onCreateViewHolder inflates a row and onBindViewHolder
 * passes the task to ItemViewHolder.bind. bind makes the holder the task's request and installs a
 * listener that moves the bar. Tapping a row whose task is at 100 opens the received file from
 * AppPaths.receiveDir with an ACTION_VIEW intent. Before opening, the file must exist and its
 * canonical path must lie inside that directory. loadIcon picks a drawable from the category
 * FileUtils derives from the extension.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.core.transfer.AppPaths;
import app.core.transfer.UploadTaskManager;

import app.core.util.ClickFilter;
import app.core.util.FileProviderUtils;
import app.core.util.FileShareLog;
import app.core.util.FileTypes;
import app.core.util.FileUtils;
import app.core.util.StringUtils;
import app.core.util.ToastUtils;

import com.ralsalia.pcshare.R;
import com.ralsalia.pcshare.customview.TransportProgressView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TransportAdapter extends RecyclerView.Adapter {

    /**
     * May be null, and getItemCount then reports zero; the caller's list is used as given.
     */
    public List<UploadTaskManager.UploadTask> items;

    public Context context;

    public TransportAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    public ItemViewHolder createItemView(@NonNull ViewGroup parent, int viewType) {
        // With a null parent the row's root layout parameters from XML are not applied, and the
        // row is not attached here.
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_upload_file_item, null);
        return new ItemViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItemView((ItemViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createItemView(viewGroup, i);
    }

    /**
     * The listener looks the task up again by the captured position when the tap happens, not when
     * the row was bound.
     */
    public void bindItemView(@NonNull ItemViewHolder holder, final int position) {
        holder.bind(items.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that ClickFilter reports as too quick are dropped after logging.
                if (ClickFilter.isFastClick()) {
                    FileShareLog.info("You may click too fast! Please take it easy!");
                    return;
                }

                UploadTaskManager.UploadTask item = items.get(position);
                // Only finished transfers open; any progress below 100 ignores the tap.
                if (item.getProgress() != 100) {
                    return;
                }
                String name = item.getFileName();
                // For a name "a.txt" this gives "<storage>/PC Share/a.txt"; a name containing ".."
                // could resolve elsewhere, which the containment check below rejects.
                String filePath = AppPaths.receiveDir + "/" + name;
                File file = new File(filePath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A path outside the receive directory and a missing file both show the same
                // empty-file toast.
                if (!isInsideDir(new File(AppPaths.receiveDir), file) || !file.exists()) {
                    ToastUtils.showToast(context, R.string.empty_file, Toast.LENGTH_SHORT);
                    return;
                }
                String type = ((FileTypes) null).getMimeType(file);
                FileProviderUtils.setIntentData(context, intent, type, file, true);
                // resolveActivity is null when no app handles the type, and startActivity would
                // then throw ActivityNotFoundException, so a toast is shown instead.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    ToastUtils.showToast(context, R.string.transport_history_unopen_file, Toast.LENGTH_SHORT);
                }
            }
        });
    }


    /**
     * Category comes from the lower-cased extension; only the document category is refined further
     * by suffix.
     */
    public final void loadIcon(String fileName, AppCompatImageView view) {
        String rawType = FileUtils.getLowerCaseExtension(fileName);
        String type = FileUtils.getCategoryOfName(rawType);

        if ("app".equals(type)) {
            Glide.with(context).load(R.drawable.default_icon_apk).into(view);
        } else if ("audio".equals(type)) {
            Glide.with(context).load(R.drawable.default_icon_audio).into(view);
        } else if ("video".equals(type)) {
            Glide.with(context).load(R.drawable.default_icon_video).into(view);
        } else if ("image".equals(type)) {
            Glide.with(context).load(R.drawable.default_icon_image).into(view);
        } else if ("document".equals(type)) {

            // Suffix checks use the original name and are case-sensitive, so an upper-case suffix
            // falls through to the generic document icon.
            if (fileName.endsWith("doc") || fileName.endsWith("docx")) {
                Glide.with(context).load(R.drawable.ic_docx).into(view);
            } else if (fileName.endsWith("ppt") || fileName.endsWith("pptx")) {
                Glide.with(context).load(R.drawable.ic_pptx).into(view);
            } else if (fileName.endsWith("xls") || fileName.endsWith("xlsx")) {
                Glide.with(context).load(R.drawable.ic_excel).into(view);
            } else if (fileName.endsWith("pdf")) {
                Glide.with(context).load(R.drawable.ic_pdf).into(view);
            } else if (fileName.endsWith("txt")) {
                Glide.with(context).load(R.drawable.ic_txt).into(view);
            } else {
                Glide.with(context).load(R.drawable.default_icon_document).into(view);
            }
        } else if ("folder".equals(type)) {
            // Folders are the only icon drawn with centerCrop.
            Glide.with(context).load(R.drawable.default_icon_folder).centerCrop().into(view);
        } else {
            Glide.with(context).load(R.drawable.default_icon_other).into(view);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links first. The added separator keeps a sibling
     * such as "/x/PC Share2/f" from matching base "/x/PC Share", and the base directory itself
     * does not count as inside. An IOException also gives false.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Refreshes every row; there is no per-item diffing.
     */
    public void setItems(List<UploadTaskManager.UploadTask> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Each holder also serves as the UploadRequest of the task it shows, identified by that task's
     * label.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements UploadTaskManager.UploadRequest {
        public TextView nameView;
        public AppCompatImageView thumbnailView;
        public TextView sizeView;
        public TransportProgressView progressView;

        /**
         * Label of the task currently bound to this holder; null until the first bind.
         */
        public String filePath;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.recorder_thumnail_icon);
            nameView = itemView.findViewById(R.id.recorder_file_name);
            sizeView = itemView.findViewById(R.id.recorder_file_size);
            progressView = itemView.findViewById(R.id.record_transport_progresss);
        }

        @Override
        public String getId() {
            return this.filePath;
        }

        /**
         * A recycled holder overwrites filePath and installs a new listener on the task. Callbacks
         * move the bar only when the label of the listener's task matches the current filePath.
         */
        public final void bind(UploadTaskManager.UploadTask item) {
            this.filePath = item.getFileLabel();
            loadIcon(item.getFileName(), thumbnailView);
            nameView.setText(item.getFileName());
            sizeView.setText(StringUtils.formatSize(item.getTotalSize(), context));
            progressView.setProgress(item.getProgress());
            // The task now holds this holder as its request, so getId returns this task's label.
            item.setRequest(this);
            // A zero-byte task shows a full bar whatever progress it reports.
            if (item.getTotalSize() == 0) {
                progressView.setProgress(100);
            }
            // Replaces any listener the task had before; start and error callbacks leave the row
            // unchanged.
            item.setListener(new UploadTaskManager.UploadListener() {

                @Override
                public void onStart(UploadTaskManager.UploadRequest request) {

                }

                @Override
                public void onError(UploadTaskManager.UploadRequest request, String error) {

                }

                @Override
                public void onFinish(UploadTaskManager.UploadRequest request) {
                    if (filePath.equals(item.getFileLabel())) {
                        progressView.setProgress(100);
                    }
                }

                @Override
                public void onProgress(UploadTaskManager.UploadRequest request, int progress, long dataSize) {
                    if (filePath.equals(item.getFileLabel())) {
                        progressView.setProgress(progress);
                    }
                }
            });
        }
    }

}
