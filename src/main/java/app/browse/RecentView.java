/*
 * Marks a view for the recent files screen, supplying a context.
 */
package app.browse;

import app.base.ContextProvider;

public interface RecentView extends ContextProvider {
}
