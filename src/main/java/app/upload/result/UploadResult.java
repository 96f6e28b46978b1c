/*
 * Holds an upload outcome as a code, a detail number and an arbitrary data object, each with a
 * getter and setter; code and detail start at -1 and data at null.
 */
package app.upload.result;

public class UploadResult {

    public int code = -1;
    public int detail = -1;
    public Object data = null;
    
    public UploadResult() {

    }

    public int getDetail() {
        return this.detail;
    }

    public Object getData() {
        return this.data;
    }

    public int getCode() {
        return this.code;
    }

    public void setDetail(int detail) {
        this.detail = detail;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setCode(int code) {
        this.code = code;
    }
    
    public void onException(Exception e) {
        
    }   
}
