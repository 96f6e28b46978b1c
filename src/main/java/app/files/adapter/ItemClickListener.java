/*
 * A callback that the adapters fire with an action code and a list position.
 */
package app.files.adapter;

public interface ItemClickListener {
    void onItemClick(int action, int position);
}
