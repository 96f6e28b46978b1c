/*
 * Reads boolean settings whose defaults live in the app's bool resources and which a PLF XML file
 * on the custpack partition may override. getBoolConfig resolves the resource by name, then asks
 * findPlfValue for an element with the same name. A value found there replaces the default, and
 * any parse or I/O failure keeps the default.
 */
package app.filemanager.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlfConfigReader {

    private static final String COM_HOME_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.ralsalia/";

    private static final String PLF_FILEMANAGER_FILENAME = "isdm_FileManagerRes.plf";
    private static final File PLF_FILEMANAGER = new File("/custpack/plf/JrdFileManager", PLF_FILEMANAGER_FILENAME);

    public static boolean getBoolConfig(final Context context, final String key) {
        // Default comes from the app resources; the PLF file may override it
        int id = context.getResources().getIdentifier(key, "bool", context.getPackageName());
        // The key must name a bool resource of this package; this lookup sits before the try, so
        // an unknown key throws to the caller instead of being logged.
        boolean boolConfig = context.getResources().getBoolean(id);
        try {
            String value = findPlfValue(PLF_FILEMANAGER, key, "bool");
            if (value != null) {
                // parseBoolean ignores case and maps anything other than "true", such as "1" or
                // "yes", to false.
                boolConfig = Boolean.parseBoolean(value);
            }
        } catch (XmlPullParserException e) {
            Logger.error(e.getMessage());
        } catch (IOException e) {
            Logger.error(e.getMessage());
        } catch (Resources.NotFoundException e) {
            Logger.error(e.getMessage());
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return boolConfig;
    }

    public static String findPlfValue(File xmlFile, String nameValue, String tag) throws XmlPullParserException, IOException {
        String tagValue = null;
        if (xmlFile != null && xmlFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(xmlFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "utf-8");
                int event = parser.getEventType();
                boolean found = false;
                // Scans element by element and stops after the first match, so a later entry with
                // the same name is never read.
                while (event != XmlPullParser.END_DOCUMENT && !found) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getAttributeValue(null, "name");
                            String nameTag = parser.getName();
                            // Both the element name and its name attribute must match: for tag
                            // "bool" and name "x", a bool element whose name attribute is x and
                            // whose text is true yields "true".
                            if (name != null && tag.equals(nameTag) && name.equals(nameValue)) {
                                tagValue = parser.nextText();
                                found = true;
                            }
                            break;
                    }
                    event = parser.next();
                }
            } catch (Exception e) {
                // Parsing stops here; whatever was found so far is returned
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // Ignored: the stream is no longer needed
                }
            }
        }
        // Null when the file is absent, when no element matched, or when parsing failed before a
        // match.
        return tagValue;
    }


}
