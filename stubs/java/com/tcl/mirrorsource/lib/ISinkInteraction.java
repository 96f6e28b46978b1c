package com.tcl.mirrorsource.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the vendor's tablet-cast AIDL interface (the "sink" companion service a device of
 * the maker would hold), in the shape aidl generates: Stub.asInterface and the two methods that
 * CastShareHelper calls. No such service is installed here, so CastShareHelper never binds it and
 * takes its own "not connected" path.
 */
public interface ISinkInteraction extends IInterface {

    boolean canSendFile() throws RemoteException;

    void prepareDragFiles(int action) throws RemoteException;

    abstract class Stub extends Binder implements ISinkInteraction {
        static final String DESCRIPTOR = "com.tcl.mirrorsource.lib.ISinkInteraction";

        public static ISinkInteraction asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISinkInteraction ? (ISinkInteraction) local : new Proxy(obj);
        }

        private static class Proxy implements ISinkInteraction {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean canSendFile() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void prepareDragFiles(int action) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(action);
                    remote.transact(FIRST_CALL_TRANSACTION + 1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
