/*
 * Chooses which IDataHubManager a caller gets. On a build that the ConfigStore reports as GP, the
 * caller gets a local manager from DataHubLocalManagerService; otherwise it gets a remote manager
 * found by a reflective system-service lookup. Both results are kept in static fields, so once a
 * non-null manager is stored, later calls return that same object. For one hard-coded package and
 * for launcher packages, only a single process gets a manager and every other process of that
 * package gets null, so callers must handle a null result.
 */
package app.calbetix.scheduler;

import android.content.Context;
import android.os.IBinder;

import com.ralsalia.internal.gpdatahub.IDataHubManager;

import tct.datahub.support.ConfigStore;
import app.filemanager.util.Logger;
import tct.datahub.support.ProcessUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tct.gpdatahub.sdk.gpupload.DataHubLocalManagerService;

public class DataHubManagerChooser {
    /**
     * Set on the first call so that the package name is logged only once per process.
     */
    public static boolean loggedOnce;
    /**
     * Stays null while the service lookup fails, so every later call to getRemoteManager tries the
     * lookup again.
     */
    public static IDataHubManager remoteManager;
    public static IDataHubManager localManager;


    public static IDataHubManager getDataHubManager(Context context) {
        IDataHubManager iDataHubManager = null;
        if (!loggedOnce) {
            loggedOnce = true;
            Logger.info("DataHubManagerChooser", "[getDataHubManagerInstance] getPackageName=" + context.getPackageName());
         }
        if(ConfigStore.getInstance(context).isGpVersion()){
            // For this one package, only the process whose name equals the package name, the
            // default main process, receives the local manager; any other process gets null.
            if ("com.ralsalia.datahubdemo2".equals(context.getPackageName())) {
                String processesName = ProcessUtils.getProcessName(context);
                Logger.info("DataHubManagerChooser", "[getDataHubManagerInstance] proccesesName=" + processesName);
                if ("com.ralsalia.datahubdemo2".equals(processesName)) {
                    iDataHubManager = getLocalManager(context);
                }else{
                    return null;
                }

            }
            else if (ProcessUtils.isLauncherPackage(context.getPackageName())) {
                // Launcher packages follow the same rule: only the process that ProcessUtils
                // reports as the launcher process gets a manager.
                if(ProcessUtils.isLauncherProcess(context)){
                    iDataHubManager = getLocalManager(context);
                }else{
                    return null;
                }
            }else{
                // Any other package on a GP build gets the local manager in every process.
                iDataHubManager = getLocalManager(context);
            }
        }else{
            iDataHubManager = getRemoteManager();
        }
        return iDataHubManager;
    }

    public static IDataHubManager getRemoteManager() {
        if (remoteManager != null) {
            return remoteManager;
        }
        try {
            // ServiceManager is a hidden framework class, so it is reached by reflection, and
            // getService is static, hence the null receiver. If the service is absent, the binder
            // is null and the AIDL asInterface then yields null.
            Class<?> c = Class.forName("android.os.ServiceManager");
            Method getMethod = c.getMethod("getService", String.class);
            IBinder binder = (IBinder) getMethod.invoke(null, "tct_service_datahub");
            remoteManager = IDataHubManager.Stub.asInterface(binder);
        } catch (ClassNotFoundException e) {
            Logger.error("DataHubManagerChooser",e.toString());
        } catch (NoSuchMethodException e) {
            Logger.error("DataHubManagerChooser",e.toString());
        } catch (InvocationTargetException e) {
            Logger.error("DataHubManagerChooser",e.toString());
        } catch (IllegalAccessException e) {
            Logger.error("DataHubManagerChooser",e.toString());
        }catch (Exception e) {
            Logger.error("DataHubManagerChooser",e.toString());
        }
        Logger.info("DataHubManagerChooser", "[getDataHubManager]  sDataHubRemoteService=" + remoteManager);
        return remoteManager;
    }

    public static IDataHubManager getLocalManager(Context context) {
        if (localManager != null) {
            return localManager;
        }
        // Not synchronized; concurrent first calls may each call getInstance, and the last
        // assignment wins.
        localManager = DataHubLocalManagerService.getInstance(context);
        return localManager;
    }
}
