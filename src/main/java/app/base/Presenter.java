/*
 * Presenter lifecycle of attaching a view, starting, then destroying, each on the UI thread.
 */
package app.base;

import androidx.annotation.UiThread;

public interface Presenter<V extends ContextProvider> {

    @UiThread
    void attachView(V view);

    @UiThread
    void start();

    @UiThread
    void destroy();
}
