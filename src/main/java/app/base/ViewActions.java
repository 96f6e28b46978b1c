/*
 * Declares view callbacks for item clicks, selection, dismissing, clearing, refreshing and
 * loading.
 */
package app.base;

import android.view.View;

public interface ViewActions {
    void onItemClick(View view);

    void onSelect();

    void onDismiss();

    void onClear();

    void onRefresh();

    void onLoad();
}
