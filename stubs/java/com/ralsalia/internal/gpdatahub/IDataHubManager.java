package com.ralsalia.internal.gpdatahub;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the vendor AIDL interface of the analytics system service ("tct_service_datahub"),
 * as aidl would generate it, with only the members the app calls. The service is not rebuilt:
 * asInterface hands back a local implementation when the binder holds one, else null.
 */
public interface IDataHubManager extends IInterface {

    String getTeyeId() throws RemoteException;

    void onInsertEvent(long id, int tableId) throws RemoteException;

    void onApplicationExit(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IDataHubManager {
        public static final String DESCRIPTOR = "com.ralsalia.internal.gpdatahub.IDataHubManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDataHubManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDataHubManager ? (IDataHubManager) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
