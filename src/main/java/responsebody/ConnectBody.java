package responsebody;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.transfer.DataCenterManager;
import app.core.transfer.UploadTaskManager;
import app.core.util.FileShareLog;

import com.yanzhenjie.andserver.util.MediaType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import com.yanzhenjie.andserver.http.ResponseBody;

/**
 * Web client permission confirm request
 */
public class ConnectBody implements ResponseBody {
    public static boolean accessGranted = false; //user whether permission user access data from Tab

    public boolean setupPending; // in first time,need user grant permission

    public boolean finished = false;

    public boolean cancelled = false; //user whether cancle the confirm on Tab

    //constructor
    public ConnectBody(boolean setupNeeded, boolean reconnected) {
        setupPending = setupNeeded;
        finished = reconnected;
        cancelled = false;
    }

    @Override
    @Nullable
    public MediaType contentType() {
        return MediaType.APPLICATION_OCTET_STREAM; //default return
    }

    @Override
    public long contentLength() {
        return -1L; //default
    }

    /**
     * get permission from user,start to communication with web client;
     * get data changes on Tab, and response to web client;
     *
     * @param outputStream response body
     * @throws IOException
     */
    @Override
    public void writeTo(@NonNull OutputStream outputStream) throws IOException {
        for (; ; ) {
            //get data changes on Tab or not
            boolean hasChanged = DataCenterManager.getInstance().hasChangedUris();

            if (setupPending) { //continue check permission
                boolean alreadyGranted;
                synchronized (ConnectBody.class) {
                    alreadyGranted = accessGranted;
                    accessGranted = true;
                }
                if (alreadyGranted) { //already permission from user last time
                    PrintWriter writer = new PrintWriter(outputStream);
                    writer.write("event: setup" + "\n");
                    writer.write("data: {" + "\n");
                    writer.write("data: access:false" + "\n");
                    writer.write("data: }" + "\n\n");
                    writer.flush(); //send request to web
                    setupPending = false;
                    UploadTaskManager.getInstance().postChange(null, true);
                    return;
                } else { //no permission
                    accessGranted = true; //request permission from user this time

                    //web request
                    PrintWriter writer = new PrintWriter(outputStream);
                    writer.write("event: setup" + "\n");
                    writer.write("data: {" + "\n");
                    writer.write("data: access:true" + "\n");
                    writer.write("data: }" + "\n\n");
                    writer.flush();  //send request to web
                    setupPending = false;
                    UploadTaskManager.getInstance().postChange(null, true);
                }
            }

            if (finished || cancelled) { //user cancled the confirm
                break;
            }

            //other event, data of Tab changed
            if (hasChanged) { //communicate with web,send SSE protocol data to web
                PrintWriter writer = new PrintWriter(outputStream);
                writer.write("event: refresh" + "\n");
                writer.write("data: {" + "\n");
                writer.write("data: hasChanged:" + hasChanged + "\n");
                writer.write("data: }" + "\n\n");
                writer.flush();
                if (writer.checkError()) { //web client disconnected
                    break;
                }
            }

            //wait 10000ms before polling again
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                FileShareLog.error("ConnectBody.writeTo Error: " + e.getCause());
                Thread.currentThread().interrupt();
                finished = true; // the server is stopping
            }
        }

        //connection ended: report no access and reset for the next setup
        synchronized (ConnectBody.class) { accessGranted = false; }
        PrintWriter writer = new PrintWriter(outputStream);
        writer.write("event: setup" + "\n");
        writer.write("data: {" + "\n");
        writer.write("data: access:false" + "\n"); //permission false
        writer.write("data: }" + "\n\n");
        writer.flush();
        setupPending = true;
        UploadTaskManager.getInstance().postChange(null, false);
    }
}
