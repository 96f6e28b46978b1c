/*
 * Counts the files under one FileInfo's path on the long executor, then passes the updated object,
 * together with a weak reference to the caller's context, to the listener if one is set.
 */
package app.fileops;

import android.content.Context;
import android.text.TextUtils;

import app.executor.DelayableExecutor;
import app.filemanager.util.FileUtils;

import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.task.UITask;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileSizeTask extends UITask<FileInfo, Void, FileInfo> {

	public SizeListener listener;
	public WeakReference<Context> contextRef;
	
	public FileSizeTask(Context context, SizeListener listener) {
		this.listener = listener;
		// A weak reference lets the context be collected while the task runs, so the listener must
		// check get() for null.
		this.contextRef = new WeakReference<Context>(context);
	}
	
	@Override
	public FileInfo doInBackground(FileInfo... params) {
	    // Only the first argument is used, and the count is written into that same object, which
	    // is returned. A directory gets FileUtils.countSubFiles, anything else 1, and an empty
	    // path leaves subFileNum as it was.
	    FileInfo fi = params[0];
	    if (!TextUtils.isEmpty(fi.filePath)) {
	        File f = new File(fi.filePath);
	        fi.subFileNum = f.isDirectory() ? FileUtils.countSubFiles(f) : 1;
	    }
	    return fi;
	}
	
	@Override
	public void onPostExecute(FileInfo result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onInfoReady(result, contextRef);	
		}
	}

	/**
	 * The long pool for long task
	 */
	@Override
	public DelayableExecutor getExecutor() {
		return TaskExecutors.instance.getLongExecutor();
	}
	
	public interface SizeListener {
		void onInfoReady(FileInfo fi, WeakReference<Context> contextRef);
	}
}
