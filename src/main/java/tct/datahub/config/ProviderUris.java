/*
 * Content URIs for four tables under one provider authority, plus a force-GP switch that
 * ConfigStore.isGpVersion consults. The switch is read once at class load from the "force_gp" log
 * tag.
 */
package tct.datahub.config;

import android.net.Uri;
import android.util.Log;

public final class ProviderUris {

    /**
     * Every URI field below is built on this authority, so changing it moves all four.
     */
    private static final String PROVIDER_AUTHORITY = "com.android.providers.tctdatahubprovider.TctDataHubProvider";

    static {
        Uri.parse("content://com.android.tctdatahubprovider.provider.TctDataHubProvider/event");
        Uri.parse("content://com.android.tctdatahubprovider.provider.TctDataHubProvider/system");
    }

    public static final Uri uploadUri = Uri
            .parse("content://" + PROVIDER_AUTHORITY + "/upload");

    public static final Uri mobileEventUri = Uri
            .parse("content://" + PROVIDER_AUTHORITY + "/mobile_event");

    public static final Uri commonUri = Uri
            .parse("content://" + PROVIDER_AUTHORITY + "/common");

    public static final Uri mobileEventRecordUri = Uri
            .parse("content://" + PROVIDER_AUTHORITY + "/mobile_event_record_by_date");

    /**
     * for GP log force.
     *  adb shell setprop log.tag.force_gp VERBOSE
     */
    public static final boolean forceGpLogging = Log.isLoggable("force_gp", Log.VERBOSE);
}
