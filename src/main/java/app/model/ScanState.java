/*
 * Holds an enabled flag, a count and a timestamp. setCount and setSortCondition both write the
 * count field, so getCount returns whichever was set last.
 */
package app.model;

public class ScanState {
    public boolean enabled;
    /**
     * Also carries the sort condition; see setSortCondition.
     */
    public int count;
    public long timestamp;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The sort order read back through getCount: 1 size, 2 date, any other name. */
    public void setSortCondition(int sortCondition) {
        this.count = sortCondition;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
