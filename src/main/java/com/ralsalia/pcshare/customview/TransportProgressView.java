/*
 * Combines a CircleProgressView with a transporting status area and a success icon, all inflated
 * from one layout into this FrameLayout. setProgress drives all three: the ring shows the value,
 * and at exactly 100 the success icon replaces the transporting area. The transporting area also
 * carries the cancel click listener.
 */
package com.ralsalia.pcshare.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.ralsalia.pcshare.R;

public class TransportProgressView extends FrameLayout {

    public CircleProgressView progressView;
    public AppCompatImageView successStatus;
    public FrameLayout transportingStatus;

    public TransportProgressView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public TransportProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransportProgressView(@NonNull Context context, @Nullable AttributeSet attrs,
                                 int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TransportProgressView(@NonNull Context context, @Nullable AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Every constructor path ends here, so the child fields are set before any getter or setter
     * runs.
     */
    public final void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_circle_progress_layout, this,true);

        progressView = findViewById(R.id.circle_progress);
        transportingStatus = findViewById(R.id.status_transporting);
        successStatus = findViewById(R.id.status_success);
    }

    public int getProgress() {
        return progressView.getProgress();
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        // The listener sits on the transporting area, which setProgress hides at 100, so cancel is
        // reachable only while a transfer is in progress.
        transportingStatus.setOnClickListener(listener);
    }

    //设置进度
    public void setProgress(int progress) {
        // Only the value 100 counts as done; for example, 99 keeps the transporting area visible
        // and the success icon hidden.
        transportingStatus.setVisibility(progress == 100 ? INVISIBLE : VISIBLE);
        successStatus.setVisibility(progress == 100 ? VISIBLE : INVISIBLE);
        progressView.setProgress(progress);
    }
}
