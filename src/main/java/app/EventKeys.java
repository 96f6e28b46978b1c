package app;

/**
 * Keys of the event bus. Names that mean the same event share one value, so that what is posted
 * under one name is observed under the other.
 */
public class EventKeys {
    /**
     * A storage volume was mounted (1), the SD card removed (2) or the USB drive removed (5).
     */
    public static final String STORAGE_STATE = "storage_state";
    public static final String STORAGE_CHANGED = STORAGE_STATE;
    public static final String STORAGE_EVENT = STORAGE_STATE;
    public static final String REFRESH_CATEGORY = STORAGE_STATE;
    /**
     * A file list finished loading (true) or failed (false).
     */
    public static final String FILE_LIST_LOAD_STATUS = "file_list_load_status";
    public static final String LOAD_REPORT = FILE_LIST_LOAD_STATUS;
    public static final String CLOSE_PAGE = "close_page";
}
