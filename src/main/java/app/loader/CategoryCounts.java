package app.loader;

/**
 * The file count of each category tile; 0 until its count task reports.
 */
public class CategoryCounts {
    public int imagesCount;
    public int videoCount;
    public int audioCount;
    public int downloadCount;
    public int archivesCount;
    public int installersCount;
    public int bluetoothCount;
    public int documentsCount;
}
