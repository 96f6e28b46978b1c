/*
 * Declares storage for upload records: insert one record with its name, time, table, retry count,
 * package, states and teyeId, and list them all or from a given record id.
 */
package app.event.dao;

import app.event.model.UploadRecord;

import java.util.List;

public interface ActivitySessionDao {
    public void insertRecord(String name, long createTime, String tableName, int retry_times,
            String packageName, int data_state, int app_status, String teyeId);

    public List<UploadRecord> queryAllSessions();

    public List<UploadRecord> queryActivitySessions(long lastRecordId);
}
