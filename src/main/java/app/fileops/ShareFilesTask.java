/*
 * Gathers the paths of the files set by setFiles and a thumbnail of the first one on the long
 * executor. It then passes both lists to the CastShareHelper callback's prepareSendFiles. Without
 * a callback nothing is sent, and a RemoteException from the call is logged and not rethrown.
 */
package app.fileops;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

import app.executor.DelayableExecutor;
import app.filemanager.util.FileIcons;
import app.filemanager.util.Logger;

import cast.share.CastShareHelper;

import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.model.PhoneTabletFileShareInfo;
import com.obdarel.filemanager.task.UITask;

import java.util.ArrayList;
import java.util.List;

public class ShareFilesTask extends UITask<Void, Void, Void> {

	public Context context;
	public List<FileInfo> files;
	public CastShareHelper callback;

	public ShareFilesTask(Context context) {
		this.context = context;
	}

	/**
	 * Must be called before the task runs; doInBackground reads files without a null check.
	 */
	public void setFiles(List<FileInfo> files) {
		this.files = files;
	}

	public void setCallback(CastShareHelper callback) {
		this.callback = callback;
	}
	
	/**
	 * Get the long pool for long tasks
	 */
	@Override
	public DelayableExecutor getExecutor() {
		return TaskExecutors.instance.getLongExecutor();
	}

	@Override
	public Void doInBackground(Void... params) {

		PhoneTabletFileShareInfo fileShareInfo = new PhoneTabletFileShareInfo();
		List<String> pathList = new ArrayList<String>();
		List<Bitmap> thumbList = new ArrayList<Bitmap>();
		// Every file contributes its path but only one thumbnail is made, so thumbList holds at
		// most one bitmap; an empty files list leaves both lists empty, and they are still passed
		// to the callback.
		for (int index = 0; index < files.size(); index++) {
			pathList.add(files.get(index).filePath);
		}
		if (files.size() > 0) {
			Bitmap thumbnail = FileIcons.getThumbnail(context, files.get(0));
			thumbList.add(thumbnail);
		}
		fileShareInfo.path = pathList;
		fileShareInfo.thumbList = thumbList;
		if (fileShareInfo.path != null && fileShareInfo.thumbList != null) {
			try {
				Logger.errorWithTag("Tablet&Phone", "getShareFileInfo success,start to send!");
				if (callback != null) {
					callback.prepareSendFiles(fileShareInfo.path, fileShareInfo.thumbList, 0);	
				}
			} catch (RemoteException e) {
				Logger.errorWithTag("Tablet&Phone","prepareSendFiles error : "+e.getMessage());
			}
		} 
		return super.doInBackground(params);
	}
}
