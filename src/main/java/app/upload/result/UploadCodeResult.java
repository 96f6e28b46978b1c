/*
 * Subclass of UploadResult whose code accessors read and write the same inherited field as the
 * base versions.
 */
package app.upload.result;

public class UploadCodeResult extends UploadResult {

    public UploadCodeResult() {

    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

}
