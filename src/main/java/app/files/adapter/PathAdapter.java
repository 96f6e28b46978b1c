/*
 * Shows the part of a folder path below a base path as a row of tappable segments. setPaths
 * normalizes both paths, splits the relative part into pathParts, refreshes, and scrolls to the
 * last segment using the RecyclerView captured on attach. onBindViewHolder dims every segment
 * except the last. A tap on an earlier segment hands the PathListener the base path and the path
 * rebuilt up to that segment.
 */
package app.files.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tcl.tct.filemanager.R;

import java.io.File;
import java.util.Arrays;

public class PathAdapter extends RecyclerView.Adapter {
    private PathListener listener;
    private String[] pathParts;
    private String basePath;
    private String fullPath;
    private RecyclerView recyclerView;

    public PathAdapter(PathListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so setPaths can scroll to the newest segment; until attach it is null and scrolling
        // is skipped.
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new PathHolder(inflater.inflate(R.layout.item_files_path, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PathHolder pathHolder = (PathHolder) holder;
        pathHolder.getLabelView(pathHolder).setText(pathParts[position]);
        if (position != (pathParts.length - 1)) {
            pathHolder.getLabelView(pathHolder).setAlpha(0.5F);
        } else {
            pathHolder.getLabelView(pathHolder).setAlpha(1F);
        }
    }

    @Override
    public int getItemCount() {
        return pathParts == null ? 0 : pathParts.length;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Changes only basePath; pathParts and fullPath stay as set, but later taps build their paths
     * from the new base.
     */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setPaths(String base, String full) {
        // Empty input leaves all state unchanged.
        if (TextUtils.isEmpty(base) || TextUtils.isEmpty(full)) {
            return;
        }
        // Collapses doubled separators so the prefix check and the split see single slashes.
        base = base.replaceAll("//", "/");
        full = full.replaceAll("//", "/");
        basePath = base;
        fullPath = full;
        // Example: base "/storage/0" and full "/storage/0/DCIM/Camera" give "/DCIM/Camera", then
        // "DCIM/Camera", then the segments [DCIM, Camera]. A full path equal to the base gives
        // null and no segments. If full lies outside base, only basePath and fullPath change.
        if (full.startsWith(base)) {
            String rPath = full.substring(base.length());
            if (rPath.indexOf(File.separator) == 0 && rPath.length() > 1) {
                rPath = rPath.substring(1);
            }
            if (rPath.trim().isEmpty()) {
                pathParts = null;
            } else {
                pathParts = rPath.split(File.separator);
            }
            notifyDataSetChanged();
            if (recyclerView != null) {
                recyclerView.scrollToPosition(getItemCount() - 1);
            }
        }
    }

    class PathHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView labelView;

        public PathHolder(@NonNull View itemView) {
            super(itemView);
            this.labelView = (TextView) itemView.findViewById(R.id.item_files_path_tv);
            itemView.setOnClickListener(this);
        }

        private static TextView getLabelView(PathHolder pathHolder) {
            return pathHolder.labelView;
        }

        @Override
        public void onClick(View v) {
            int position = getLayoutPosition();
            // With segments [DCIM, Camera], tapping position 0 reports base + "/DCIM"; tapping the
            // last segment does nothing.
            if (position != (pathParts.length - 1)) {
                // not last one
                if (listener != null)
                    listener.onPathSelected(basePath, basePath + File.separator + TextUtils.join(File.separator, Arrays.copyOf(pathParts, position + 1)));
            }
        }
    }

    public interface PathListener {
        void onPathSelected(String storagePath, String currentPath);
    }
}
