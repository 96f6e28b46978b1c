/*
 * Holds one upload row as public fields written through setters; the int counters start at 0 and
 * the strings at null until set.
 */
package app.event.model;

/**
 * One row of the upload table: the upload state of the batch that starts at startId.
 */
public class UploadRecord {
    public long id;
    public long startId;
    public String day;
    public String uploadState;
    public int uploadFailTimes;
    public String lastUploadTime;
    public int splitProcess;
    public int uploadFlag;

    /**
     * Fields other than the two read below have setters only, so callers read them from the public
     * fields.
     */
    public void setId(long id) { this.id = id; }
    public void setStartId(long startId) { this.startId = startId; }
    public void setDay(String day) { this.day = day; }
    public void setUploadState(String uploadState) { this.uploadState = uploadState; }
    public void setUploadFailTimes(int uploadFailTimes) { this.uploadFailTimes = uploadFailTimes; }
    public void setLastUploadTime(String lastUploadTime) { this.lastUploadTime = lastUploadTime; }
    public void setSplitProcess(int splitProcess) { this.splitProcess = splitProcess; }
    public void setUploadFlag(int uploadFlag) { this.uploadFlag = uploadFlag; }

    /**
     * The two getters are named differently from their fields: getFailTime returns uploadFailTimes
     * and getUploadTime returns lastUploadTime.
     */
    public int getFailTime() { return uploadFailTimes; }
    public String getUploadTime() { return lastUploadTime; }

    @Override
    public String toString() {
        // Leaves id, splitProcess and uploadFlag out of the printed text.
        return "UploadRecord{startId=" + startId + ", day=" + day + ", uploadState=" + uploadState
                + ", uploadFailTimes=" + uploadFailTimes + ", lastUploadTime=" + lastUploadTime + '}';
    }
}
