/*
 * Persistent record of one successful upload's date and time strings, read from and written to a
 * single success_record XML element.
 */
package app.datahub.upload;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SuccessRecord extends ConfigSettings.ConfigRecord {

    public String successDate;
    public String successTime;

    public String getSuccessDate() {
        return successDate;
    }

    public String getSuccessTime() {
        return successTime;
    }

    /**
     * Both values are taken from the current start tag; a missing attribute reads as null.
     */
    public void readXml(XmlPullParser in) throws IOException {
        successDate = in.getAttributeValue(null, "success_date");
        successTime = in.getAttributeValue(null, "success_time");
    }

    /**
     * Null date or time values are left out of the element, since writeStringAttribute skips
     * nulls.
     */
    public void writeXml(XmlSerializer out) throws IOException {
        out.startTag(null, "success_record");
        XmlUtils.writeStringAttribute(out, "success_date", getSuccessDate());
        XmlUtils.writeStringAttribute(out, "success_time", getSuccessTime());
        out.endTag(null, "success_record");
    }

    @Override
    public String toString() {
        return "UploadSuccessInfo{" +
                "mRecordDate='" + successDate + '\'' +
                ", mSuccessTime='" + successTime + '\'' +
                '}';
    }
}
