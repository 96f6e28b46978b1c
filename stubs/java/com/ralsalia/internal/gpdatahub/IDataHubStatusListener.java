package com.ralsalia.internal.gpdatahub;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the vendor AIDL callback of the analytics system service, as aidl would generate
 * it, with only the members the app implements. No service registers it here.
 */
public interface IDataHubStatusListener extends IInterface {

    void onDataHubStateChanged(boolean isCollectEnabled);

    void onDebugStateChanged(boolean isDebugEnabled);

    abstract class Stub extends Binder implements IDataHubStatusListener {
        public static final String DESCRIPTOR = "com.ralsalia.internal.gpdatahub.IDataHubStatusListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
