/*
 * Callback that receives the row id of a newly inserted event and a number naming the table it
 * went into.
 */
package app.datahub2;

public interface InsertListener {
    void onInsertEvent(long id, int eventTableId);
    
}
