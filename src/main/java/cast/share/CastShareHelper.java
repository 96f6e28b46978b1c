/*
 * Binds to whichever of two companion mirroring services is installed and forwards file-sharing
 * and drag requests to it over AIDL. The constructor calls bindService, which records which
 * package is present. onServiceConnected then reads those flags to wrap the binder as either the
 * sink or the source interface, so only one of the two interface fields is set per connection. A
 * death recipient linked to that binder clears the interface and rebinds, until onDestroy unbinds
 * and drops the context. Each forwarding method checks its interface field first and only logs
 * when it is null.
 */
package cast.share;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.tcl.mirrorsource.lib.ISinkInteraction;
import com.tcl.mirrorsource.lib.ISourceInteraction;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CastShareHelper {

    private static final String TAG = "CastShareHelper";
    private static final String SINK_PACKAGE = "com.tcl.associateassistant";
    private static final String SINK_CLASS = "com.tcl.associateassistant.FloatingWindowService";
    private static final String SOURCE_PACKAGE = "com.tcl.mirrorsource";
    private static final String SOURCE_CLASS = "com.tcl.mirrorsource.MirrorSourceService";
    private static final String BIND_SERVICE_ACTION = "source.action.service.bind";

    public Context context;
    public ISinkInteraction sinkInteraction;
    public ISourceInteraction sourceInteraction;
    /**
     * True from onServiceConnected until a disconnect, binder death or unbind; bindService returns
     * early while it is set.
     */
    public AtomicBoolean bound = new AtomicBoolean(false);
    /**
     * Records that context.bindService was called, so that context.unbindService is called at most
     * once per request; Android throws when unbinding a connection that is not registered.
     */
    private final AtomicBoolean bindRequested = new AtomicBoolean(false);
    /**
     * Set by bindService from the package check; at most one of the two is true after it returns,
     * since both being true throws.
     */
    public boolean sinkAvailable;
    public boolean sourceAvailable;

    public CastShareHelper(Context context) {
        this.context = context;
        // Binding starts at once, but the interface fields stay null until the connection callback
        // arrives asynchronously.
        bindService();
    }

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            Log.d(TAG, "service connected");
            // The flags from the last bindService decide which stub wraps the binder; the sink is
            // checked first, in the same order as in bindService.
            if (sinkAvailable) {
                sinkInteraction = ISinkInteraction.Stub.asInterface(arg1);
                Log.d(TAG, "onServiceConnected # iSinkInteraction:" + sinkInteraction);
            } else if (sourceAvailable) {
                sourceInteraction = ISourceInteraction.Stub.asInterface(arg1);
                Log.d(TAG, "onServiceConnected # iSourceInteraction:" + sourceInteraction);
            }
            bound.set(true);

            try {
                // Registering the death recipient lets binderDied clear the stale interface and
                // start a rebind if the remote process dies.
                arg1.linkToDeath(deathRecipient, 0);
                Log.d(TAG, "linkToDeath success!");
            } catch (RemoteException e) {
                Log.e(TAG, "linkToDeath Error", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "service disconnected");
            // Only the bound flag is cleared here and the interface field keeps its old proxy;
            // Android keeps the connection registered and calls onServiceConnected again when the
            // service is running again.
            bound.set(false);
        }
    };

    public IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // The sink field is checked first; because only one field is set per connection, at
            // most one branch does any work.
            if (sinkInteraction != null) {
                sinkInteraction.asBinder().unlinkToDeath(deathRecipient, 0);
                sinkInteraction = null;
            } else if (sourceInteraction != null) {
                sourceInteraction.asBinder().unlinkToDeath(deathRecipient, 0);
                sourceInteraction = null;
            }
            // Clearing bound is what lets the bindService call below get past its early return.
            bound.set(false);
            // onDestroy nulls the context, so a death after teardown stops here instead of
            // rebinding.
            if (context == null) {
                Log.e(TAG, "mContext is null, cancel rebind service!");
                return;
            }
            Log.e(TAG, "Binder is dead, begin to rebind!");
            bindService();
        }
    };

    /**
     * bind service
     */
    public final void bindService() {
        // Already connected, so the package checks are skipped and no second binding is made.
        if (bound.get()) {
            return;
        }
        // Availability is recomputed on each call, so a package installed or removed since the
        // last bind is picked up on rebind.
        sinkAvailable = isPackageInstalled(context, SINK_PACKAGE);
        sourceAvailable = isPackageInstalled(context, SOURCE_PACKAGE);
        // Both being present throws, because onServiceConnected can wrap the binder as only one
        // interface type.
        if (sinkAvailable && sourceAvailable) {
            throw new RuntimeException("Don't install sink and source apk in one device.");
        }
        // If neither package is installed, nothing is bound and bindRequested stays false.
        if (sinkAvailable) {
            Log.d(TAG, "bindService # start bind sink server.");
            Intent intent = new Intent();
            intent.setClassName(SINK_PACKAGE, SINK_CLASS);
            intent.setAction(BIND_SERVICE_ACTION);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            bindRequested.set(true);
        } else if (sourceAvailable) {
            Log.d(TAG, "bindService # start bind source server.");
            Intent intent = new Intent();
            intent.setClassName(SOURCE_PACKAGE, SOURCE_CLASS);
            intent.setAction(BIND_SERVICE_ACTION);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            bindRequested.set(true);
        }
    }

    /**
     * unbind service
     */
    public final void unbindService() {
        // getAndSet clears the request flag atomically, so repeated calls unbind at most once.
        if (bindRequested.getAndSet(false)) {
            context.unbindService(connection);
        }
        bound.set(false);
    }

    /**
     * Asks the source service whether the remote side is touching.
     * @return the service's answer, false if not bound
     */
    public boolean isRemoteTouching() throws RemoteException {
        if (sourceInteraction != null) {
            return sourceInteraction.isRemoteTouching();
        } else {
            Log.e(TAG, "isRemoteTouching # fail!!! server not bound!!!");
        }
        return false;
    }

    /**
     * Asks the sink service whether files can be sent.
     * @return the service's answer, false if not bound
     */
    public boolean canSendFile() throws RemoteException {
        if (sinkInteraction != null) {
            return sinkInteraction.canSendFile();
        } else {
            Log.e(TAG, "canSendFile # fail!!! server not bound!!!");
        }
        return false;
    }

    /**
     * Looks the package up through PackageManager; a null or empty name, or a
     * NameNotFoundException, yields false.
     */
    public final boolean isPackageInstalled(Context context, String packageName) {
        boolean ret = false;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                if (info != null) {
                    ret = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // package not installed
            }
        }
        Log.d(TAG, "checkApkExist() " + ret);
        return ret;
    }

    @SuppressLint("DiscouragedPrivateApi")
    public void prepareSendFiles(List<String> paths, List<Bitmap> icons, int action) throws RemoteException {
        // The paths go to the source service through shared memory, not as strings, while the
        // icons and action are passed directly in the call.
        if (sourceInteraction != null) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            MemoryFile memoryFile = null;
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                // Each path is followed by the separator #8#, so paths a and bc give a#8#bc#8#,
                // nine bytes; getBytes uses the platform default charset.
                for (int i = 0; i < paths.size(); i++) {
                    String path = paths.get(i);
                    String info = path + "#8#";
                    byteArrayOutputStream.write(info.getBytes());
                }

                byte[] src = byteArrayOutputStream.toByteArray();
                Log.e(TAG, "CastShareHelper.prepareSendFiles payloadLength: " + src.length);

                // The region is sized exactly to the payload and named with a timestamp suffix.
                memoryFile = new MemoryFile("com.tcl.mirrorsource" + System.currentTimeMillis(), src.length);

                // getFileDescriptor is not public, so it is reached by reflection. The dup
                // produces a separate descriptor that can be parceled, and any reflection failure
                // is caught below.
                parcelFileDescriptor = ParcelFileDescriptor.dup((FileDescriptor) MemoryFile.class.getDeclaredMethod("getFileDescriptor").invoke(memoryFile));

                // Turning purging off keeps the system from discarding the pages before the
                // service reads them.
                memoryFile.allowPurging(false);
                Log.e(TAG, "CastShareHelper.prepareSendFiles write start");
                memoryFile.writeBytes(src, 0, 0, src.length);
                Log.e(TAG, "CastShareHelper.prepareSendFiles write end");

                // The receiver gets the byte length and the path count along with the descriptor.
                sourceInteraction.prepareSendFiles(parcelFileDescriptor, src.length, paths.size(), icons, action);
                Log.e(TAG, "CastShareHelper.prepareSendFiles IPC end");
            } catch (IOException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                Log.e(TAG, "CastShareHelper.prepareSendFiles Error: " + e.getMessage());
            } finally {
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        Log.e(TAG, "CastShareHelper.prepareSendFiles Error3: " + e.getMessage());
                    }
                }
                if (memoryFile != null) {
                    memoryFile.close();
                }
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "CastShareHelper.prepareSendFiles Error2: " + e.getMessage());
                    }
                }
            }
        } else {
            Log.e(TAG, "prepareSendFiles # fail!!! server not bound!!!");
        }
    }

    public void prepareDragFiles(int action) throws RemoteException {
        if (sinkInteraction != null) {
            sinkInteraction.prepareDragFiles(action);
        } else {
            Log.e(TAG, "startDragFiles # fail!!! server not bound!!!");
        }
    }

    /**
     * On Destroy, unbind service
     */
    public void onDestroy() {
        Log.d(TAG, "SourceInteractionManager.onDestroy");
        unbindService();
        // With the context gone, a later binderDied skips its rebind.
        context = null;
    }
}
