/*
 * Shows search results through FileListAdapter2's binding, then highlights the current keyword in
 * the name text of list rows (type 100) and grid rows (type 200). Every other view type is treated
 * as the empty-result row. It plays its animation and shows a "no result" message with the keyword
 * highlighted. Just before drawing, that message is shortened to fit the view's width. setKeyword
 * must be called before binding, because each branch reads keyword.
 */
package app.files.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ui.list.EmptyViewHolder;
import app.filemanager.util.CommonUtils;
import app.filemanager.util.Logger;

import com.airbnb.lottie.LottieAnimationView;
import com.tcl.tct.filemanager.R;

/**
 * @description: The file list adapter for searching results
 */
public class SearchResultAdapter extends FileListAdapter2 {

    /**
     * This must not be null when an empty row whose message overflows is bound, because
     * keyword.length() is called there.
     */
    public String keyword;
    /**
     * Starts empty and is set only when the no-result message fits. It therefore holds the last
     * keyword shown without shortening.
     */
    public String query = "";

    public SearchResultAdapter(Context context, ItemClickListener itemClickListener, SelectionListener selectionListener) {
        super(context, itemClickListener, selectionListener);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The base binding runs first, so the highlight is applied to the name text it has just
        // set.
        super.onBindViewHolder(holder, position);

        // Highlight the search strings for user
        if (holder.getItemViewType() == 100) {
            FileListAdapter2.ListViewHolder listViewHolder = (FileListAdapter2.ListViewHolder)holder;
            CommonUtils.highlightText(listViewHolder.itemView.getContext(), listViewHolder.nameText, keyword);
        } else if (holder.getItemViewType() == 200) {
            FileListAdapter2.GridViewHolder gridViewHolder = (FileListAdapter2.GridViewHolder)holder;
            CommonUtils.highlightText(gridViewHolder.itemView.getContext(), gridViewHolder.nameText, keyword);
        } else {
            // Every type other than 100 and 200 is cast to EmptyViewHolder, so the base adapter
            // must create one for those types.
            final EmptyViewHolder emptyHolder = (EmptyViewHolder)holder;
            TextView emptyTips = emptyHolder.itemView.findViewById(R.id.item_empty_tips);
            LottieAnimationView noRecordImg = emptyHolder.itemView.findViewById(R.id.item_empty_icon);
            LottieAnimationView recordAnimationView = emptyHolder.itemView.findViewById(R.id.item_empty_animation_view);
            noRecordImg.setVisibility(View.GONE);
            recordAnimationView.setVisibility(View.VISIBLE);
            recordAnimationView.playAnimation();
            final String noResultFormat = emptyHolder.itemView.getContext().getResources().getString(R.string.no_search_result_m);
            final String noResultStr = String.format(noResultFormat, keyword);
            // The message width is measured now, but the view's width is only known after layout.
            // The comparison therefore waits for the pre-draw pass.
            final int textWidth = (int) emptyTips.getPaint().measureText(noResultStr);
            emptyTips.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // The listener removes itself on its first call, so the fitting runs once for
                    // each bind.
                    emptyTips.getViewTreeObserver().removeOnPreDrawListener(this);
                    final int viewWidth = emptyTips.getWidth();
                    if (textWidth > viewWidth) {
                        CharSequence result = null;
                        try {
                            // This shortens the current keyword a character at a time and adds
                            // "..." until the message fits. For example, "holiday" may become "holi...".
                            int end = keyword.length();
                            StringBuilder sb = new StringBuilder(keyword);
                            String keyword2 = noResultStr;
                            // end stops at 0. If even "..." alone is too wide, the loop ends with
                            // the keyword fully replaced by "...".
                            while (end > 0 && emptyTips.getPaint().measureText(keyword2) > viewWidth) {
                                end--;
                                sb = new StringBuilder(keyword.substring(0, end));
                                sb.append("...");
                                keyword2 = String.format(noResultFormat, sb.toString());
                            }
                            // The highlighted span is the shortened keyword wrapped in double
                            // quotes, looked up in the fitted message.
                            result = CommonUtils.highlightText(emptyHolder.itemView.getContext(), keyword2, "\"" + sb.toString() + "\"");
                            emptyTips.setText(result);
                        } catch (StringIndexOutOfBoundsException sioobe) {
                            //if the substring range is invalid, throw e
                            Logger.error(sioobe.getMessage());
                            // If shortening fails, the full message is shown with the whole quoted
                            // keyword highlighted.
                            result = CommonUtils.highlightText(emptyHolder.itemView.getContext(), noResultStr, "\"" + keyword + "\"");
                            emptyTips.setText(result);
                        }
                    } else {
                        // When the message fits, this keyword is remembered as the query.
                        SearchResultAdapter.this.query = keyword;
                        CharSequence result = CommonUtils.highlightText(emptyHolder.itemView.getContext(), noResultStr, "\"" + keyword + "\"");
                        emptyTips.setText(result);
                    }
                    // Returning true lets this draw go ahead.
                    return true;
                }
            });
        }
    }
}
