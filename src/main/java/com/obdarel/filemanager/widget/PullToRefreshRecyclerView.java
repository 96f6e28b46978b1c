/*
 * Wraps a RecyclerView's adapter so that row 0 is a pull-down refresh header and every real item
 * sits one position lower, then turns vertical drags into header movement while that row is on
 * screen. onTouchEvent feeds each move to the shared RefreshHeader, which grows by a third of the
 * finger travel and tracks its own state. On release the header decides whether a refresh starts,
 * and if it does, the registered RefreshListener is called; the caller ends it with stopRefresh.
 * The inner HeaderAdapter forwards lifecycle calls and data-change notices to the wrapped adapter,
 * shifting positions by one each way.
 */
package com.obdarel.filemanager.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.List;

import ui.list.RefreshListener;

/***
 * Recycled view view, can take the initiative to refresh
 */
public class PullToRefreshRecyclerView extends RecyclerView {

    /**
     * Raw Y of the previous touch event; -1 means no gesture is being tracked, and onTouchEvent
     * then seeds it from the current event.
     */
    public float lastRawY = -1;
    /**
     * Raw Y where the current gesture went down, used to turn total drag distance into arrow
     * rotation; -2 marks no gesture.
     */
    public float downRawY = -2;
    /**
     * The single header view shown as row 0, created once in init; refreshEnabled is already true
     * there because field initializers run before the constructor body calls init.
     */
    public RefreshHeader refreshHeader;
    public RefreshListener refreshListener;
    public Handler handler;

    public boolean refreshEnabled = true;
    public HeaderAdapter headerAdapter;

    public PullToRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullToRefreshRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        handler = new Handler();
        if (refreshEnabled) {
            refreshHeader = new RefreshHeader(getContext());
        }
    }

    /**
     * The header has a parent only while its row 0 view is among the RecyclerView's children, so
     * drags move the header only when the top of the list is laid out.
     */
    public final boolean isHeaderAttached() {
        if (refreshHeader.getParent() != null) {
            return true;
        }
        return false;
    }

    public void stopRefresh() {
        // Clears anything queued on this view's handler, then lets the header show its done state
        // and collapse after its own delays.
        handler.removeCallbacksAndMessages(null);
        refreshHeader.refreshComplete();
    }

    @Override
    public Adapter getAdapter() {
        // Returns the caller's adapter, not the wrapper, so counts and positions read through it
        // exclude the header.
        return headerAdapter != null ? headerAdapter.getWrappedAdapter() : null;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Even a null adapter is wrapped, which gives a list holding only the header row.
        headerAdapter = new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    public void setOnRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastRawY == -1) {
            lastRawY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastRawY = ev.getRawY();
                downRawY = ev.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Distance since the last event: a finger moving from 400 to 490 gives 90, which
                // moves the header 30 pixels after division by DRAG_RATE.
                final float deltaY = ev.getRawY() - lastRawY;
                lastRawY = ev.getRawY();
                if (isHeaderAttached() && refreshEnabled) {
                    refreshHeader.onMove(deltaY / DRAG_RATE);
                    // The arrow's angle in degrees equals the total pixels dragged since
                    // ACTION_DOWN, so a 120 pixel pull turns it 120 degrees.
                    refreshHeader.setArrowRotation(lastRawY - downRawY);
                    // Consuming the move while the header shows and no refresh is running keeps
                    // the list from scrolling under the finger; otherwise the event goes on to
                    // normal scroll handling.
                    if (refreshHeader.getVisibleHeight() > 0 && refreshHeader.getState() <= RefreshHeader.STATE_RELEASE_TO_REFRESH) {
                        return true;
                    }
                }
                break;
            }
            // Any other action, such as up or cancel, ends the gesture: the sentinels are reset
            // and the header either collapses or, if pulled past its full height, starts
            // refreshing, and the listener is told once.
            default: {
                lastRawY = -1;
                downRawY = -2;
                if (isHeaderAttached()) {
                    if (refreshEnabled) {
                        if (refreshHeader.releaseAction()) {
                            if (refreshListener != null) {
                                refreshListener.onRefresh();
                            }
                        }
                    }

                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Adapter seen by RecyclerView: position 0 is the header and position p maps to wrapped
     * position p - 1, so with five wrapped items the count is six and position 3 binds wrapped
     * item 2.
     */
    public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public RecyclerView.Adapter wrappedAdapter;

        public HeaderAdapter(Adapter adapter) {
            wrappedAdapter = adapter;
        }

        public Adapter getWrappedAdapter() {
            return wrappedAdapter;
        }

        @Override
        public int getItemViewType(int position) {
            final int adjPosition = position - 1;
            if (isHeaderPosition(position)) {
                // 10000 marks the header, so the wrapped adapter must not use that value as one of
                // its own view types or its rows would be built as headers.
                return TypeInstance.Type_Header;
            }
            if (wrappedAdapter != null && adjPosition < wrappedAdapter.getItemCount()) {
                return wrappedAdapter.getItemViewType(adjPosition);
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            if (wrappedAdapter != null) {
                return wrappedAdapter.getItemCount() + 1;
            }
            return 1;
        }

        public boolean isHeaderPosition(int position) {
            return position == 0;
        }

        @Override
        public long getItemId(int position) {
            final int adjPosition = position - 1;
            if (wrappedAdapter != null && position >= 1) {
                if (adjPosition < wrappedAdapter.getItemCount()) {
                    return wrappedAdapter.getItemId(adjPosition);
                }
            }
            // -1 is RecyclerView.NO_ID, returned for the header and for positions past the wrapped
            // items.
            return -1;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Only a GridLayoutManager already set when this adapter attaches gets the lookup, and
            // it replaces any span lookup set before; with three spans the header takes 3 and
            // every other row takes 1.
            LayoutManager gridLayoutManager = PullToRefreshRecyclerView.this.getLayoutManager();
            if (gridLayoutManager instanceof GridLayoutManager) {
                final GridLayoutManager manager = (GridLayoutManager) gridLayoutManager;
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return isHeaderPosition(position) ? manager.getSpanCount() : 1;
                    }
                });
            }

            if (wrappedAdapter != null) {
                wrappedAdapter.onAttachedToRecyclerView(recyclerView);
            }

        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            if (wrappedAdapter != null) {
                wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
            }
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            if (wrappedAdapter != null) {
                wrappedAdapter.onViewRecycled(holder);
            }
        }

        @Override
        public boolean onFailedToRecycleView(ViewHolder holder) {
            if (wrappedAdapter != null) {
                return wrappedAdapter.onFailedToRecycleView(holder);
            }
            return false;
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // Staggered grids have no span lookup, so the header's own layout params are marked
            // full span when its view is attached.
            if (layoutParams != null && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams
                    && isHeaderPosition(holder.getLayoutPosition())) {
                ((StaggeredGridLayoutManager.LayoutParams)layoutParams).setFullSpan(true);
            }

            if (wrappedAdapter != null) {
                wrappedAdapter.onViewAttachedToWindow(holder);
            }
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            if (wrappedAdapter != null) {
                wrappedAdapter.onViewDetachedFromWindow(holder);
            }
        }

        @Override
        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            // Observers are attached to the wrapped adapter, shifted below the header, so its
            // notify calls reach the RecyclerView. With no wrapped adapter, nothing is registered.
            if (wrappedAdapter != null) {
                wrappedAdapter.registerAdapterDataObserver(new HeaderShiftObserver(observer));
            }
        }

        @Override
        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            if (wrappedAdapter != null) {
                wrappedAdapter.unregisterAdapterDataObserver(new HeaderShiftObserver(observer));
            }
        }

        /**
         * Hands the wrapped adapter's item i on as wrapper position i + 1. Two of them are equal
         * when they hand on to the same observer, so unregistering finds the registered one.
         */
        public class HeaderShiftObserver extends AdapterDataObserver {
            /**
             * The RecyclerView's observer that notices are handed on to; it is also the key for
             * equals and hashCode.
             */
            public final AdapterDataObserver observer;

            public HeaderShiftObserver(AdapterDataObserver observer) {
                this.observer = observer;
            }

            @Override
            public void onChanged() {
                observer.onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                observer.onItemRangeChanged(positionStart + 1, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                observer.onItemRangeInserted(positionStart + 1, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                observer.onItemRangeRemoved(positionStart + 1, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                observer.onItemRangeMoved(fromPosition + 1, toPosition + 1, itemCount);
            }

            @Override
            public boolean equals(Object other) {
                return other instanceof HeaderShiftObserver && ((HeaderShiftObserver) other).observer == observer;
            }

            @Override
            public int hashCode() {
                return observer.hashCode();
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every header holder wraps the same RefreshHeader instance, the one created in init.
            if (viewType == TypeInstance.Type_Header) {
                return new HeaderViewHolder(getRefreshHeader(PullToRefreshRecyclerView.this));
            }
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
        }

        public class HeaderViewHolder extends ViewHolder {
            public HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The header needs no binding; its look is driven by touch and refresh calls.
            if (isHeaderPosition(position)) {
                return;
            }
            int adjPosition = position - 1;
            if (wrappedAdapter != null) {
                // Positions past the wrapped adapter's count are skipped rather than passed on.
                if (adjPosition < wrappedAdapter.getItemCount()) {
                    wrappedAdapter.onBindViewHolder(holder, adjPosition);
                }
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
            // Same mapping as the two-argument bind, with payloads handed on unchanged for partial
            // rebinds.
            if (isHeaderPosition(position)) {
                return;
            }

            int adjPosition = position - 1;
            if (wrappedAdapter != null) {
                if (adjPosition < wrappedAdapter.getItemCount()) {
                    wrappedAdapter.onBindViewHolder(holder, adjPosition, payloads);
                }
            }
        }
    }

    /**
     * Static accessor the adapter uses to reach the enclosing list's header.
     */
    public static RefreshHeader getRefreshHeader(PullToRefreshRecyclerView pullToRefreshRecyclerView) {
        return pullToRefreshRecyclerView.refreshHeader;
    }

    private class TypeInstance {
        public static final int Type_Header = 10000;
    }

    /**
     * Finger travel is divided by this, so the header moves one pixel per three dragged.
     */
    private static final float DRAG_RATE = 3;
}
