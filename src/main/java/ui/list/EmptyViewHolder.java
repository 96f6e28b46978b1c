/*
 * Holds the animation view found under item_empty_icon in an empty-state list row; both
 * constructors look it up the same way.
 */
package ui.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.tcl.tct.filemanager.R;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public LottieAnimationView animationView;

    public EmptyViewHolder(View itemView, boolean isHorizontalScreen) {
        super(itemView);
        animationView = (LottieAnimationView) itemView.findViewById(R.id.item_empty_icon);
    }

    public EmptyViewHolder(View itemView) {
        super(itemView);
        animationView = (LottieAnimationView) itemView.findViewById(R.id.item_empty_icon);
    }
}
