package app.fileops;

import com.obdarel.filemanager.task.ProgressInfo;

/**
 * Interface for listening the task state
 */
public interface TaskListener {
	/**
	 * Task begins work
	 */
	void onStarted(FileOpResult task);
	/**
	 * Show progress during the task execution
	 * @param info Progress info
	 */
	void onProgress(ProgressInfo info);
	/**
	 * The task finished its work
	 * @param result The result
	 */
	void onFinished(FileOpResult result);
	/**
	 * The state of the task changed
	 * @param state The new state
	 */
	void onStateChanged(int state);
}
