/*
 * A callback that receives a view together with the list of selected files.
 */
package app.files.adapter;

import android.view.View;

import com.obdarel.filemanager.model.FileInfo;

import java.util.List;

public interface SelectionListener {
    void onItemsSelected(View view, List<FileInfo> selectedItems);
}
