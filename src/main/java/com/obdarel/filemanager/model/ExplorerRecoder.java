/*
 * Pairs a browsed directory path with the list scroll position, given as the first visible item
 * and its offset. Equality and hash code use only the path, so two records for the same path match
 * whatever their positions, and two null paths are equal with hash 0.
 */
package com.obdarel.filemanager.model;

import android.text.TextUtils;

public class ExplorerRecoder {

    public String currentAbsolutePath;
    public int firstVisibleItemPosition;
    public int offset;

    public ExplorerRecoder(
            String currentAbsolutePath,
            int firstVisibleItemPosition,
            int offset) {
        this.currentAbsolutePath = currentAbsolutePath;
        this.firstVisibleItemPosition = firstVisibleItemPosition;
        this.offset = offset;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ExplorerRecoder) {
            return TextUtils.equals(currentAbsolutePath, ((ExplorerRecoder) o).currentAbsolutePath);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return currentAbsolutePath == null ? 0 : currentAbsolutePath.hashCode();
    }

}
