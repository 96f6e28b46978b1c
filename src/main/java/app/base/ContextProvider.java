/*
 * Supplies a Context; presenters are typed on views implementing it.
 */
package app.base;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
