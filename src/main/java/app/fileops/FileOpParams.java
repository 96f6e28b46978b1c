/*
 * Holds the inputs for one file operation: an int type plus whichever of files, title, message,
 * path and flag the chosen constructor fills; fields a constructor does not set stay null or
 * false.
 */
package app.fileops;

import com.obdarel.filemanager.model.FileInfo;

import java.util.List;

public class FileOpParams {
	public int type;
	public List<FileInfo> files;
	public String title;
	public String message;
	public boolean flag;
	public String path;

	public FileOpParams(int type, List<FileInfo> files) {
		this.type = type;
		this.files = files;
	}

	public FileOpParams(int type, String title, List<FileInfo> files) {
		this.type = type;
		this.title = title;
		this.files = files;
	}

	public FileOpParams(int type, String title, String path, List<FileInfo> files) {
		this.type = type;
		this.title = title;
		this.files = files;
		this.path = path;
	}

	public FileOpParams(int type, String title, List<FileInfo> files, boolean flag) {
		this.type = type;
		this.title = title;
		this.files = files;
		this.flag = flag;
	}

	/**
	 * The only constructor that leaves files null, for operations that need just text.
	 */
	public FileOpParams(int type, String title, String message) {
		this.type = type;
		this.title = title;
		this.message = message;
	}

	public FileOpParams(int type, List<FileInfo> files, String message) {
		this.type = type;
		this.files = files;
		this.message = message;
	}
}
