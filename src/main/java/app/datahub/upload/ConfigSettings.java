/*
 * Keeps the upload configuration, a list of success records and a map of base info records keyed
 * by package name, and persists all three in one datahub.xml file through AtomicFile. One shared
 * instance is created lazily. The file lives in the app's files directory when ConfigStore reports
 * a GP build outside the android package, otherwise under the system data directory. load walks
 * every start tag in the file and fills the collections, and save rewrites the whole file, so a
 * record's own save writes every other record along with it.
 */
package app.datahub.upload;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AtomicFile;
import android.util.Xml;

import tct.datahub.support.ConfigStore;
import com.android.internal.util.FastXmlSerializer;
import app.filemanager.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ConfigSettings {
    /**
     * Guards only the first creation of the shared instance.
     */
    public static final Object LOCK = new Object();
    public static volatile ConfigSettings instance = null;
    public UploadConfig uploadConfig = null;
    public Context context = null;

    /**
     * Base class for persisted records; a record does nothing on load or save until setOwner links
     * it to a ConfigSettings.
     */
    public static abstract class ConfigRecord {

        public ConfigSettings owner = null;

        public void setOwner(ConfigSettings configSettings) {
            this.owner = configSettings;
        }

        /**
         * Reloads the whole owner file, not just this record.
         */
        public void load() {
            if (this.owner != null) {
                loadFrom(this.owner);
            }
        }

        /**
         * Writes the owner's entire state, since the file holds every record together.
         */
        public void save() {
            if (this.owner != null) {
                this.owner.save();
            }
        }
    }

    public ArrayList<SuccessRecord> successRecords = new ArrayList<SuccessRecord>();

    public ArrayMap<String, BaseInfoRecord> baseInfoRecords = new ArrayMap<String, BaseInfoRecord>();

    public static boolean loadFrom(ConfigSettings settings) {
        return settings.load();
    }

    /**
     * Double-checked locking over a volatile field; the context passed by the first caller is kept
     * and later contexts are ignored.
     */
    public static final ConfigSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ConfigSettings(context);
                }
            }
        }
        return instance;
    }

    /**
     * @return true if r was added or replaced, otherwise return false.
     */
    public boolean addBaseInfoRecord(BaseInfoRecord r) {
        // Records with an empty or null package name are rejected because the name is the map key.
        if (r == null || baseInfoRecords == null || TextUtils.isEmpty(r.getPackageName())) {
            return false;
        }

        String pkgName = r.getPackageName();
        int versionCode = r.getVersionCode();
        // Replace when the package is new or its version code changed
        if ((!baseInfoRecords.containsKey(pkgName)) || (baseInfoRecords.get(pkgName) != null && versionCode != baseInfoRecords.get(pkgName).getVersionCode())) {
            // Example: with (pkg, 5) stored, adding (pkg, 6) replaces it and returns true, while
            // adding (pkg, 5) again returns false and keeps the stored record with its uploaded
            // flag. A key mapped to null is never replaced.
            baseInfoRecords.put(pkgName, r);
            return true;
        }

        return false;
    }

    /**
     * @return true if r is not exist, otherwise return false.
     */
    public boolean addSuccessRecord(SuccessRecord r) {

        if (r == null || successRecords == null) {
            return false;
        }

        // SuccessRecord does not override equals, so contains compares references, and each newly
        // parsed record is added even when its date and time repeat an existing one.
        if (!successRecords.contains(r)) {
            successRecords.add(r);
            return true;
        }

        return false;
    }

    public boolean clearBaseInfo() {
        if (baseInfoRecords != null) {
            baseInfoRecords.clear();
            return true;
        }
        return false;
    }

    public boolean clearSuccessRecords() {
        if (successRecords != null) {
            successRecords.clear();
            return true;
        }
        return false;
    }

    public ArrayMap<String, BaseInfoRecord> getBaseInfoRecords() {
        return baseInfoRecords;
    }

    public boolean isUploaded(String pkgName) {
        // False for an empty name, an unknown package, or a record whose uploaded flag is clear.
        return !TextUtils.isEmpty(pkgName) && baseInfoRecords.get(pkgName) != null && baseInfoRecords.get(pkgName).isUploaded();
    }

    public final AtomicFile file;

    public ConfigSettings(Context context) {
        this.context = context;
        File dataDir = null;
        if (ConfigStore.getInstance(context).isGpVersion() && !"android".equals(context.getPackageName())) {
            Logger.info("ConfigSettings", "[ConfigSettings] isGPVersion !!!");
            dataDir = context.getFilesDir();
        } else {
            File systemDir = Environment.getDataDirectory();
            dataDir = new File(systemDir, "system");
        }
        Logger.info("ConfigSettings", "[ConfigSettings] configDir=" + dataDir);
        final File basePath = new File(dataDir, "datahub.xml");

        this.file = new AtomicFile(basePath);
    }

    /**
     * Returns true only when parsing reaches the end of the document. A missing file returns false
     * without logging, and a read or parse error is logged and also returns false.
     */
    public final boolean load() {

        System.currentTimeMillis();

        FileInputStream stream = null;
        try {
            stream = file.openRead();

            XmlPullParser parser = Xml.newPullParser();

            String encoding = StandardCharsets.UTF_8.name();
            parser.setInput(stream, encoding);

            int type = parser.next();
            // Every start tag is examined regardless of nesting, so container tags and their items
            // are recognized at any depth.
            while (type != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();

                switch (type) {
                    case XmlPullParser.START_TAG:
                        // A collection is emptied only when its container tag appears. save omits
                        // empty containers, so a file without one leaves the in-memory entries as
                        // they were.
                        if ("success_records".equals(tag)) {
                            clearSuccessRecords();
                        } else if ("success_record".equals(tag)) {
                            SuccessRecord r = new SuccessRecord();
                            r.readXml(parser);
                            addSuccessRecord(r);
                        } else if ("baseinfo_records".equals(tag)) {
                            clearBaseInfo();
                        } else if ("base_info_record".equals(tag)) {
                            BaseInfoRecord r = new BaseInfoRecord();
                            r.readXml(parser);
                            // Duplicates follow addBaseInfoRecord's rule, so a later element with
                            // the same package and version code is dropped.
                            addBaseInfoRecord(r);
                        } else if ("upload".equals(tag)) {
                            // A config that is not yet set is created first, then reads this element's attributes
                            if (uploadConfig == null) {
                                // Reading into the shared UploadConfig singleton means the loaded
                                // values are seen by every holder of that instance.
                                uploadConfig = UploadConfig.getInstance(context);
                            }
                            uploadConfig.readXml(parser);
                        }
                        break;
                    default:
                        ;
                }

                type = parser.next();
            }

            return true;

        } catch (FileNotFoundException e) {
            // Missing file is ok
        } catch (IOException e) {
            // An IOException, such as a missing numeric attribute in a record, stops parsing with
            // the earlier elements already applied.
            Logger.error("ConfigSettings", e.toString());
        } catch (XmlPullParserException e) {
            Logger.error("ConfigSettings", e.toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }

        return false;
    }

    public void setUploadConfig(UploadConfig u) {
        uploadConfig = u;
    }

    /**
     * @return true if save is okay, otherwise return false.
     */
    public boolean save() {

        FileOutputStream stream = null;
        try {
            // AtomicFile keeps the previous contents recoverable until finishWrite commits the new
            // file, and failWrite in the catch blocks restores them.
            stream = file.startWrite();

            XmlSerializer serializer = new FastXmlSerializer();
            serializer.setOutput(stream, StandardCharsets.UTF_8.name());
            serializer.startDocument(null, true);

            // write upload config.
            if (uploadConfig != null) {
                uploadConfig.writeXml(serializer);
            }

            // Container tags are written only when their collection is non-empty.
            if (successRecords.size() > 0) {
                serializer.startTag(null, "success_records");
                for (SuccessRecord r : successRecords) {
                    r.writeXml(serializer);
                }
                serializer.endTag(null, "success_records");
            }

            if (baseInfoRecords.values().size() > 0) {
                serializer.startTag(null, "baseinfo_records");
                for (BaseInfoRecord r : baseInfoRecords.values()) {
                    r.writeXml(serializer);
                }
                serializer.endTag(null, "baseinfo_records");
            }

            serializer.endDocument();

            file.finishWrite(stream);

            return true;

        } catch (IOException e) {
            if (stream != null) {
                file.failWrite(stream);
            }
            Logger.error("ConfigSettings", e.toString());
        } catch (Exception e) {
            if (stream != null) {
                file.failWrite(stream);
            }
            Logger.error("ConfigSettings", e.toString());
        }

        return false;
    }

    @Override
    public String toString() {
        StringBuilder mBuilder = new StringBuilder();
        mBuilder.append(ConfigSettings.class.getSimpleName() + ":\n");

        if (uploadConfig != null) {
            mBuilder.append(uploadConfig.toString());
        }

        mBuilder.append("\n");

        if (successRecords != null) {
            for (SuccessRecord record : successRecords) {
                mBuilder.append(record.toString() + "\n");
            }
        }

        if (baseInfoRecords != null) {
            for (BaseInfoRecord record : baseInfoRecords.values()) {
                mBuilder.append(record.toString() + "\n");
            }
        }

        return mBuilder.toString();
    }
}
