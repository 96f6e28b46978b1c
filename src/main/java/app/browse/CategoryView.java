package app.browse;

import android.database.Cursor;

import app.base.ContextProvider;

import com.obdarel.filemanager.model.StorageInfo;

/**
 * The categories tab: the category tiles with their counts and the storage rows.
 */
public interface CategoryView extends ContextProvider {
    void onCursorLoaded(Cursor cursor);

    void updatePhoneStorage(StorageInfo storageInfo);

    void updateSdAndOtgStorage(StorageInfo storageInfo);
}
