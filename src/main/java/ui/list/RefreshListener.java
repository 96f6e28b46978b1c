/*
 * Single-method callback, taking no arguments, for refresh events.
 */
package ui.list;

public interface RefreshListener {
    void onRefresh();
}
