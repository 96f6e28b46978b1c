/*
 * Looks up the process's teyeId from the data hub service for subclasses that need it, such as
 * SqliteMobileEventStore. Both constructors fetch the hub manager through DataHubManagerChooser,
 * and queryTeyeId fetches it again if it is still null.
 */
package app.event.dao;

import android.content.Context;
import android.os.RemoteException;

import com.ralsalia.internal.gpdatahub.IDataHubManager;

import tct.datahub.support.ConfigStore;
import app.filemanager.util.Logger;
import app.calbetix.scheduler.DataHubManagerChooser;

public class DataHubClient {

    /**
     * Static, so every DataHubClient shares one reference, and each new instance overwrites it
     * with the chooser's current answer.
     */
    public static IDataHubManager hubManager;
    public Context context;
    public ConfigStore config;

    public DataHubClient(Context context) {
        this(context, null);
    }

    // packageName is not used here
    public DataHubClient(Context context, String packageName) {
        this.context = context;
        hubManager = DataHubManagerChooser.getDataHubManager(this.context);
        config = ConfigStore.getInstance(context);
    }

    /**
     * Returns an empty string when no hub manager can be obtained or the remote call throws
     * RemoteException, so callers never get null from this path.
     */
    public String queryTeyeId() {
        if (hubManager == null)
            hubManager = DataHubManagerChooser.getDataHubManager(context);
        if (hubManager == null)
            return "";
        try {
            return hubManager.getTeyeId();
        } catch (RemoteException e) {
            Logger.error(e.toString());
        }
        return "";
    }
}
