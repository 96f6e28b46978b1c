/*
 * Marshals each call into a Binder transaction (interface token, then the arguments in order), and
 * asInterface returns the binder's local object or wraps the binder in Proxy.
 */
package com.tcl.mirrorsource.lib;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the vendor's tablet-cast AIDL interface (the "source" mirror service a device of
 * the maker would hold), in the shape aidl generates: Stub.asInterface and the two methods that
 * CastShareHelper calls. No such service is installed here, so CastShareHelper never binds it and
 * takes its own "not connected" path.
 */
public interface ISourceInteraction extends IInterface {

    boolean isRemoteTouching() throws RemoteException;

    void prepareSendFiles(ParcelFileDescriptor paths, int length, int count, List<Bitmap> icons, int action)
            throws RemoteException;

    abstract class Stub extends Binder implements ISourceInteraction {
        static final String DESCRIPTOR = "com.tcl.mirrorsource.lib.ISourceInteraction";

        public static ISourceInteraction asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISourceInteraction ? (ISourceInteraction) local : new Proxy(obj);
        }

        private static class Proxy implements ISourceInteraction {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isRemoteTouching() throws RemoteException {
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
            public void prepareSendFiles(ParcelFileDescriptor paths, int length, int count, List<Bitmap> icons,
                                         int action) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the non-null marker unconditionally, so a null paths throws here,
                    // while aidl-generated code writes 0 and skips the descriptor.
                    data.writeInt(1);
                    paths.writeToParcel(data, 0);
                    data.writeInt(length);
                    data.writeInt(count);
                    data.writeTypedList(icons);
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
