/*
 * Persistent record that remembers, per package and version code, whether base info has been
 * uploaded. It reads and writes itself as one base_info_record XML element.
 */
package app.datahub.upload;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class BaseInfoRecord extends ConfigSettings.ConfigRecord {
    public String packageName = null;
    public int versionCode = -1;
    public boolean uploaded = false;

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, since any two equal records then share a
        // hash.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;

        if (BaseInfoRecord.class != obj.getClass()) {
            return false;
        }

        BaseInfoRecord record = (BaseInfoRecord) obj;
        return packageName != null
                && packageName.equals(record.getPackageName())
                && versionCode == record.getVersionCode();
    }

    public boolean isUploaded() {
        return uploaded;
    }

    /**
     * Reads the attributes of the current start tag. A missing or non-numeric pkg_version_code
     * makes readIntAttribute throw an IOException, while a missing is_uploaded reads as false.
     */
    public void readXml(XmlPullParser in) throws IOException {
        packageName = in.getAttributeValue(null, "pkg_name");
        versionCode = XmlUtils.readIntAttribute(in, "pkg_version_code");
        uploaded = XmlUtils.readBooleanAttribute(in, "is_uploaded");
    }

    public void writeXml(XmlSerializer out) throws IOException {
        out.startTag(null, "base_info_record");
        XmlUtils.writeStringAttribute(out, "pkg_name", packageName);
        XmlUtils.writeIntAttribute(out, "pkg_version_code", versionCode);
        XmlUtils.writeBooleanAttribute(out, "is_uploaded", uploaded);
        out.endTag(null, "base_info_record");
    }

    @Override
    public String toString() {
        return "UploadBaseInfo{" +
                "mPkgName='" + packageName + '\'' +
                ", mVersionCode=" + versionCode +
                ", mIsUploaded=" + uploaded +
                '}';
    }
}
