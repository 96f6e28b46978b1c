package app.upload.task;

/**
 * Base of the upload jobs.
 */
public abstract class UploadTask {
}
