/*
 * Carries the outcome of a file operation, with static factories that set only code, code and
 * text, or type. Every other field keeps its default of 0 or null until a setter or direct field
 * write fills it. Type and code have no setters, so after creation they change only through the
 * public fields.
 */
package app.fileops;

import com.obdarel.filemanager.model.FileDetailInfo;
import com.obdarel.filemanager.model.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class FileOpResult {
	public int type;
	public String message;
	public int code;
	public String text;
	public ArrayList<FileInfo> files;
	public List<FileDetailInfo> details;

	public static FileOpResult ofCode(int code) {
		FileOpResult result = new FileOpResult();
		result.code = code;
		return result;
	}
	public static FileOpResult ofCodeAndText(int code, String text) {
		FileOpResult result = new FileOpResult();
		result.code = code;
		result.text = text;
		return result;
	}
	public static FileOpResult ofType(int type) {
		FileOpResult result = new FileOpResult();
		result.type = type;
		return result;
	}
	
	/**
	 * Returns null unless setDetails or a field write supplied a list, since no factory sets it.
	 */
	public List<FileDetailInfo> getDetails() {
		return details;
	}
	public int getType() {
		return type;
	}
	public String getMessage() {
		return message;
	}
	public int getCode() {
		return code;
	}
	public String getText() {
		return text;
	}
	public ArrayList<FileInfo> getFiles() {
		return files;
	}
	public void setDetails(List<FileDetailInfo> details) {
		this.details = details;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setFiles(ArrayList<FileInfo> files) {
		this.files = files;
	}
}
