/*
 * Presenter base that holds its view only through a WeakReference, so it does not keep a destroyed
 * fragment alive. getView yields null before attachView, after destroy, or once the view is
 * collected, so callers check hasView or null first. start does nothing by default.
 */
package app.base;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.lang.ref.WeakReference;

public class ViewPresenter<V extends ContextProvider> implements Presenter<V> {
    public WeakReference<V> viewRef;

    @UiThread
    @Override
    public void attachView(V view) {
        this.viewRef = new WeakReference<>(view);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @UiThread
    public final boolean hasView() {
        return viewRef != null && viewRef.get() != null;
    }

    @Nullable
    @UiThread
    public V getView() {
        return viewRef == null ? null : viewRef.get();
    }

    @UiThread
    public void clearView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }

    @UiThread
    @Override
    public void destroy() {
        if (hasView()) {
            clearView();
        }
    }

    @UiThread
    @Override
    public void start() {
    }
}
