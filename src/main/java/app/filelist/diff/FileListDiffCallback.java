/*
 * DiffUtil callback over two FileInfo snapshots. Items match by filePath. A matched folder is
 * unchanged while subFileNum is equal, and a file while fileSize is equal. Changed items get a
 * payload that tells folder from file. Both lists must be set before the diff runs.
 */
package app.filelist.diff;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.obdarel.filemanager.model.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class FileListDiffCallback extends DiffUtil.Callback {

    public FileListDiffCallback() {
        super();
        this.oldList = new ArrayList<>();
        this.newList = new ArrayList<>();
    }


    public List<FileInfo> oldList;
    public List<FileInfo> newList;

    /**
     * Copies the elements into the owned list, so later edits to the caller's list don't affect
     * the diff; null or empty input leaves it empty.
     */
    public void setOldList(List<FileInfo> list) {
        if (list == null || list.size() == 0) {
            this.oldList.clear();
        } else {
            this.oldList.clear();
            this.oldList.addAll(list);
        }
    }

    public void setNewList(List<FileInfo> list) {
        if (list == null || list.size() == 0) {
            this.newList.clear();
        } else {
            this.newList.clear();
            this.newList.addAll(list);
        }
    }

    @Override
    public int getOldListSize() {
        return this.oldList.size();
    }

    @Override
    public int getNewListSize() {
        return this.newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        FileInfo oldFile = this.oldList.get(oldItemPosition);
        FileInfo newFile = this.newList.get(newItemPosition);
        return TextUtils.equals(oldFile.filePath, newFile.filePath);
    }


    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        FileInfo oldFile = this.oldList.get(oldItemPosition);
        FileInfo newFile = this.newList.get(newItemPosition);
        boolean isSameFilePath = TextUtils.equals(oldFile.filePath, newFile.filePath);
        //noinspection SimplifiableIfStatement
        if (oldFile.isDirectory) {
            return isSameFilePath && oldFile.subFileNum == newFile.subFileNum;
        } else {
            return isSameFilePath && oldFile.fileSize == newFile.fileSize;
        }
    }


    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        FileInfo oldFile = this.oldList.get(oldItemPosition);
        FileInfo newFile = this.newList.get(newItemPosition);
        boolean isSameFilePath = TextUtils.equals(oldFile.filePath, newFile.filePath);
        // Payload 2 marks a changed directory, 4 a changed file
        //noinspection SimplifiableIfStatement
        if (oldFile.isDirectory) {
            boolean isSameSubFileNum = oldFile.subFileNum == newFile.subFileNum;
            // When nothing differs, the base payload (null) is used. For example, a file at the
            // same path growing from 100 to 200 bytes fails areContentsTheSame and gets payload 4.
            return isSameFilePath && isSameSubFileNum ? super.getChangePayload(oldItemPosition, newItemPosition) : 2;
        } else {
            boolean isSameSize = oldFile.fileSize == newFile.fileSize;
            return isSameFilePath && isSameSize ? super.getChangePayload(oldItemPosition, newItemPosition) : 4;
        }
    }
}
