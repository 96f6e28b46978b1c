/*
 * Shows albums in a RecyclerView grid, or a single full-height placeholder with a no-category
 * message when there are none. setAlbums swaps in the list and refreshes. getItemCount and
 * getItemViewType then choose between the placeholder (type -1, count 1) and one album cell per
 * entry (type 1). onCreateViewHolder builds the matching holder, and onBindViewHolder sizes each
 * cover as a square, fills in the name and image count, and loads the thumbnail from the cover
 * path. Taps on a cover go to the ItemClickListener with action -1 and the cell's layout position.
 */
package app.files.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obdarel.filemanager.model.AlbumInfo;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import app.filemanager.util.CommonUtils;
import app.filemanager.util.FileIcons;
import app.filemanager.util.MenuConstants;
import ui.list.EmptyViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {
    private Context context;
    private ItemClickListener listener;
    /**
     * Starts empty so the placeholder shows before any data arrives; setAlbums may replace it with
     * the caller's own list object or with null, and null also counts as empty.
     */
    private List<AlbumInfo> albums = new ArrayList<>();

    public AlbumAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty list gives type -1, which onCreateViewHolder turns into the placeholder;
        // otherwise every position gets type 1.
        if (albums == null || albums.size() == 0) {
            return -1;
        }
        return 1;
    }

    /**
     * Reads the current list, so position must be a real album index; while the placeholder shows,
     * position 0 has no album behind it.
     */
    public String getAlbumCoverName(int position) {
        return albums.get(position).getCoverName();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new AlbumHolder(inflater.inflate(R.layout.item_album, parent, false));
        }
        View view = inflater.inflate(R.layout.layout_empty_item, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.item_empty_tips);
        textView.setText(context.getResources().getString(R.string.no_category));
        // The placeholder's minimum height equals the parent's measured height, so the message
        // fills the visible list area.
        view.setMinimumHeight(parent.getMeasuredHeight());

        return new EmptyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            AlbumHolder albumHolder = (AlbumHolder) holder;
            // square cover size: screen width minus margins and spacing, split over the grid columns
            int size = (CommonUtils.getMaxScreenDimension(context) -
                CommonUtils.dpToPx(context,
                    ((MenuConstants.wideColumns + MenuConstants.narrowColumns / 2) * 2 +
                        (MenuConstants.compactColumns - 1) * MenuConstants.narrowColumns))) /
                MenuConstants.compactColumns;
            // Setting the height from the width keeps the cover square; the size is set again on
            // every bind because holders are reused across rows.
            ViewGroup.LayoutParams lp = AlbumHolder.getCoverView(albumHolder).getLayoutParams();
            lp.width = size;
            lp.height = lp.width;
            AlbumHolder.getCoverView(albumHolder).setLayoutParams(lp);

            AlbumInfo album = albums.get(position);
            AlbumHolder.getNameView(albumHolder).setText(album.getCoverName());
            AlbumHolder.getCountView(albumHolder).setText(String.valueOf(album.getSubImageCounts()));
            AlbumHolder.getCoverView(albumHolder).setScaleType(ImageView.ScaleType.CENTER_CROP);
            AlbumHolder.getCoverView(albumHolder).setContentDescription(album.getCoverName());
            // A throwaway FileInfo marked as an image carries the cover path, so the shared
            // thumbnail loader can serve album covers too.
            FileInfo info = new FileInfo();
            info.mimeType = "image";
            info.filePath = album.getCoverImagePath();
            FileIcons.loadMediaThumbnail(AlbumHolder.getCoverView(albumHolder), info);
        } else if (holder.getItemViewType() == -1) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            // The animation view may be absent, and a hidden one is not started.
            if (emptyViewHolder.animationView != null && emptyViewHolder.animationView.getVisibility() == View.VISIBLE) {
                emptyViewHolder.animationView.playAnimation();
            }
        }
    }

    public List<AlbumInfo> getAlbums() {
        return albums;
    }

    public List<AlbumInfo> getAlbumList() {
        return albums;
    }

    /**
     * Stores the given list itself, not a copy, so later edits by the caller appear only after
     * another notify; passing null shows the placeholder.
     */
    public void setAlbums(List<AlbumInfo> albums) {
        this.albums = albums;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Example: zero albums give 1 (the placeholder row), and five albums give 5.
        return albums == null || albums.size() == 0 ? 1 : albums.size();
    }

    class AlbumHolder extends RecyclerView.ViewHolder {
        private ImageView coverView;
        private TextView nameView;
        private TextView countView;

        public AlbumHolder(@NonNull View itemView) {
            super(itemView);
            this.coverView = (ImageView) itemView.findViewById(R.id.item_album_iv);
            this.nameView = (TextView) itemView.findViewById(R.id.item_album_tv_name);
            this.countView = (TextView) itemView.findViewById(R.id.item_album_tv_count);
            this.coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition reports where the cell currently sits, which is the index
                    // getAlbumCoverName expects.
                    listener.onItemClick(-1, getLayoutPosition());
                }
            });
        }

        private static ImageView getCoverView(AlbumHolder albumHolder) {
            return albumHolder.coverView;
        }

        private static TextView getNameView(AlbumHolder albumHolder) {
            return albumHolder.nameView;
        }

        private static TextView getCountView(AlbumHolder albumHolder) {
            return albumHolder.countView;
        }
    }
}
