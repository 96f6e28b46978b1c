/*
 * Process-wide singleton that lazily creates and caches two data-access objects: event storage
 * from MobileEventManager and session storage through UploadDaoHelper. Double-checked locking on
 * volatile fields keeps concurrent first calls from creating a second instance once one is stored.
 * The isGp flag is ignored, and the context of the first call that creates an object is the one it
 * keeps.
 */
package app.calbetix.service;

import android.content.Context;

import app.event.dao.ActivitySessionDao;
import app.event.dao.MobileEventDao;
import app.event.dao.MobileEventManager;
import app.event.dao.UploadDaoHelper;

public class ServiceLocator {

    public static Object LOCK = new Object();
    public static ServiceLocator INSTANCE = new ServiceLocator();
    public volatile MobileEventDao dataService = null;
    public volatile ActivitySessionDao deviceService = null;

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public MobileEventDao getDataService(boolean isGp, Context context) {
        if(dataService != null){
            return dataService;
        }

        synchronized (LOCK) {
            if (dataService == null) {
                dataService = MobileEventManager.getInstance(context);
            }
        }
        return dataService;
    }

    public ActivitySessionDao getDeviceService(boolean isGp, Context context) {
        if (deviceService != null) {
            return deviceService;
        }

        synchronized (LOCK) {
            if (deviceService == null) {
                deviceService = new UploadDaoHelper(context);
            }
        }
        return deviceService;
    }
}
