/*
 * Copies the filePath of each FileInfo, in list order, into a String array on the long executor,
 * then passes the array to the listener if one is set.
 */
package app.fileops;

import app.executor.DelayableExecutor;

import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.task.UITask;

import java.util.List;

public class FilePathsTask extends UITask<Void, Void, String[]> {

	public List<FileInfo> files;
	public PathsListener listener;
	
	public FilePathsTask(PathsListener listener) {
		this.listener = listener;
	}
	
	@Override
	public String[] doInBackground(Void... params) {
		// files comes only from setFiles, which must be called before the task runs; an empty list
		// gives an empty array.
		String[] result = new String[files.size()];
		for (int index = 0; index < files.size(); index++) {
		    String fp = files.get(index).filePath;
		    result[index] = fp;
		}
		return result;
	}
	
	@Override
	public void onPostExecute(String[] result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onPathsReady(result);	
		}
	}
	
	public void setFiles(List<FileInfo> files) {
		this.files = files;
	}

	/**
	 * Get the long pool for long tasks
	 */
	@Override
	public DelayableExecutor getExecutor() {
		return TaskExecutors.instance.getLongExecutor();
	}
	
	public interface PathsListener {
		void onPathsReady(String[] paths);
	}
}
