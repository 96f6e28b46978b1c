/*
 * Lists files and folders for picking, or a single full-height placeholder when the list is empty.
 * setFiles replaces the list and refreshes. getItemCount and getItemViewType then choose between
 * the placeholder (type 0, count 1) and one row per FileInfo (type 1). Binding fills in the name
 * and icon, plus either the size or the modified date depending on whether the entry is a
 * directory. Taps on a row's container go to the ItemClickListener with action -1 and the layout
 * position, which indexes the same list.
 */
package app.files.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import app.filemanager.util.FileIcons;
import app.filemanager.util.FileUtils;
import ui.list.EmptyViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FilePickerAdapter extends RecyclerView.Adapter {
    private ItemClickListener listener;
    /**
     * Starts as an empty list so the placeholder shows until setFiles is called.
     */
    private List<FileInfo> files = new ArrayList<>();
    private Context context;

    public FilePickerAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
    }

    /**
     * Keeps the caller's list object, not a copy, so the adapter reads whatever that list holds at
     * bind time.
     */
    public void setFiles(List<FileInfo> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets type 0 while the list is empty and type 1 otherwise.
        if (files.size() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new FilePickerHolder(inflater.inflate(R.layout.item_file_picker, parent, false));
        }
        View view = inflater.inflate(R.layout.layout_empty_item, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.item_empty_tips);
        textView.setText(context.getResources().getString(R.string.no_category));
        // A minimum height equal to the parent's measured height lets the message fill the visible
        // list.
        view.setMinimumHeight(parent.getMeasuredHeight());

        return new EmptyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == 1) {
            if (files == null || files.size() == 0) { // 如果数据为空，直接返回
                return;
            }
            FilePickerHolder pickerHolder = (FilePickerHolder) holder;
            FileInfo fileInfo = files.get(position);
            // 设置数据
            pickerHolder.getNameView(pickerHolder).setText(fileInfo.fileName);
            // The date text is set for every entry, even though only directories show it.
            String lastModified = FileUtils.formatDate(fileInfo.lastModifiedTime);
            pickerHolder.getTimeView(pickerHolder).setText(lastModified);
            pickerHolder.getIconView(pickerHolder).setScaleType(ImageView.ScaleType.CENTER_CROP);
            pickerHolder.getIconView(pickerHolder).setContentDescription(fileInfo.fileName);
            // FileIcons picks the icon from the FileInfo, and center-crop scaling fills the image
            // view.
            FileIcons.setIconImage(pickerHolder.getIconView(pickerHolder), fileInfo);
            if (!fileInfo.isDirectory) { // 不是文件夹
                // Files show the size and hide the date; directories do the opposite. Both views
                // are set in each branch because a recycled holder may keep the other state.
                pickerHolder.getSizeView(pickerHolder).setVisibility(View.VISIBLE);
                pickerHolder.getTimeView(pickerHolder).setVisibility(View.GONE);
                pickerHolder.getSizeView(pickerHolder).setText(FileUtils.formatFileSize(fileInfo.fileSize));
            } else {
                pickerHolder.getSizeView(pickerHolder).setVisibility(View.GONE);
                pickerHolder.getTimeView(pickerHolder).setVisibility(View.VISIBLE);
            }
        } else if(holder.getItemViewType() == 0) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
        }
    }

    @Override
    public int getItemCount() {
        // Example: an empty list gives 1 (the placeholder), and three files give 3.
        return files.size() == 0 ? 1 : files.size();
    }

    class FilePickerHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView timeView;
        private ImageView iconView;
        private TextView sizeView;
        private LinearLayout container;

        public FilePickerHolder(@NonNull View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.ll_picker_item);
            this.iconView = (ImageView) itemView.findViewById(R.id.edit_adapter_img);
            this.nameView = (TextView) itemView.findViewById(R.id.edit_adapter_name);
            this.sizeView = (TextView) itemView.findViewById(R.id.edit_adapter_size);
            this.timeView = (TextView) itemView.findViewById(R.id.edit_adapter_time);
            // The click target is the inner container rather than the whole item view.
            this.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(-1, getLayoutPosition());
                }
            });
        }

        private static TextView getNameView(FilePickerHolder pickerHolder) {
            return pickerHolder.nameView;
        }

        private static TextView getTimeView(FilePickerHolder pickerHolder) {
            return pickerHolder.timeView;
        }

        private static ImageView getIconView(FilePickerHolder pickerHolder) {
            return pickerHolder.iconView;
        }

        private static TextView getSizeView(FilePickerHolder pickerHolder) {
            return pickerHolder.sizeView;
        }
    }
}
