/*
 * Serves the HTTP API of a local file-sharing server. Each public method reads query parameters
 * and asks DataCenterManager, ThumbnailLoader or UploadTaskManager for a JSON string, a stream or
 * an upload result. It wraps that result in a response body and hands it to sendResponse. Access
 * hangs on pairing: isPairedSession compares the request's session id with the id that
 * registerChannel stored in the static PairingSocketHandler.clientAddresses map, so a client has
 * to register a channel before the other calls return content. Several listing methods call
 * clearChangedUris on the shared DataCenterManager after the response is set.
 */
package app.api;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.core.ThumbnailLoader;
import app.core.transfer.DataCenterManager;
import app.core.transfer.UploadTaskManager;
import app.core.util.FileShareLog;
import app.core.util.FileUtils;
import app.model.ScanState;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import responsebody.ConnectBody;
import responsebody.FileBody;
import responsebody.ImageBody;
import responsebody.ZipBody;
import com.yanzhenjie.andserver.framework.body.JsonBody;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.http.multipart.MultipartFile;
import com.yanzhenjie.andserver.http.session.Session;

/**
 * Keeps no per-instance state, so one handler can serve every request; the pairing data shared by
 * registerChannel and isPairedSession lives in PairingSocketHandler.
 */
public class ApiHandler {
    /**
     * Tag passed to debugTagged by the directory and image listing logs.
     */
    private static final String tag = "a";

    /**
     * Builds the fixed envelope used for status-style replies, e.g. jsonResult("true", "{}")
     * yields {"result":{"code":200,"msg":"true","data":{}}}; code is always 200 whatever msg says.
     */
    private ResponseBody jsonResult(String msg, String data) {
        JSONObject obj = new JSONObject();
        JSONObject objResult = new JSONObject();
        objResult.put("code", 200);
        objResult.put("msg", msg);
        // data must be JSON text because it is parsed, not quoted; "{}" becomes an empty object
        // nested under data.
        objResult.put("data", JSON.parse(data));
        obj.put("result", objResult);
        return new JsonBody(obj.toJSONString());
    }

    // unified response entry interface
    private void sendResponse(HttpRequest request, HttpResponse response,
                              ResponseBody result) {
        // The body is attached only after the pairing check; with 406 the prepared body is
        // dropped, but headers the caller set earlier, such as the event-stream type or
        // Content-Disposition, remain on the response.
        if (isPairedSession(request)) {
            response.setStatus(200);

            response.setBody(result);
        } else {
            response.setStatus(406);
        }
    }

    /**
     * Lists one directory as JSON, sorted by the integer sortCondition, and then clears the
     * changed-URI record.
     */
    public void queryFileList(Context context, HttpRequest request,
                              HttpResponse response) {
        String path = request.getParameter("path");
        path = Uri.decode(path);
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        // A missing or empty sortCondition means 0; a non-numeric value makes Integer.valueOf
        // throw NumberFormatException before any response is set.
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);
        String rootPath = null;
        // An empty path or "/" maps to the external storage root, so a client can start browsing
        // without knowing the device path.
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            rootPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        } else {
            rootPath = path;
        }

        String content = DataCenterManager.getInstance().listDirectory(
                context, rootPath, state);
        ResponseBody result = new JsonBody(content);
        sendResponse(request, response, result);
        FileShareLog
                .debugTagged(tag, "queryFileList-->" + request.getURI() + "," + content);
        // Runs after the reply is set, so the listing just sent may still reflect URIs that were
        // recorded as changed.
        DataCenterManager.getInstance().clearChangedUris();
    }

    /**
     * Reads the image's rotation degree first and serves a stream that FileUtils has rotated by
     * that amount, so the picture arrives upright; the unpaired case still opens the stream before
     * sendResponse drops it.
     */
    public void streamFile(HttpRequest request, HttpResponse response) {
        String path = request.getParameter("path");
        path = Uri.decode(path);
        File file = new File(path);
        int degree = FileUtils.readPictureDegree(path);
        InputStream is = FileUtils.rotateImageToStream(degree, path);
        ResponseBody result = new ImageBody(is);
        sendResponse(request, response, result);
    }

    /**
     * Unlike the other handlers, nothing is set on the response when the session is not paired.
     */
    public void receiveFile(MultipartFile item, Context context,
                            HttpRequest request, HttpResponse response) {
        // check session at first
        if (isPairedSession(request)) {
            // addTask copies the whole upload on this request thread before returning; flag is
            // true only when the bytes written match the file's declared size.
            boolean flag = UploadTaskManager.getInstance().addTask(context,item);
            FileShareLog.debug("Receive file:" + item.getFilename() +"," + flag);
            // The outcome travels in msg as the text "true" or "false", with empty data.
            ResponseBody result = jsonResult("" + flag, "{}");
            sendResponse(request, response, result);
        }
    }

    /**
     * Same parameter handling as queryFileList but calls listDirectories, and it leaves the
     * changed-URI record untouched.
     */
    public void queryFileListDirect(Context context, HttpRequest request,
                                    HttpResponse response) {
        String path = request.getParameter("path");
        path = Uri.decode(path);
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);
        String rootPath = null;
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            rootPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        } else {
            rootPath = path;
        }

        String content = DataCenterManager.getInstance().listDirectories(
                context, rootPath, state);
        ResponseBody result = new JsonBody(content);
        sendResponse(request, response, result);
        FileShareLog
                .debugTagged(tag, "queryFileList-->" + request.getURI() + "," + content);
    }

    /**
     * Opens a server-sent event stream; the Content-Type is set before the pairing check, so it
     * stays even on a 406.
     */
    public void setupEventStream(HttpRequest request, HttpResponse response) {
        String isFirstSetup = request.getParameter("isFirstSetup");
        // parseBoolean gives true only for "true" in any case; a missing parameter gives false.
        boolean isFirst = Boolean.parseBoolean(isFirstSetup);
        response.setHeader("Content-Type", "text/event-stream;charset=UTF-8");
        ResponseBody result = new ConnectBody(isFirst, false);
        sendResponse(request, response, result);
    }

    public void queryImageList(Context context, HttpRequest request,
                               HttpResponse response) {
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);

        String content = DataCenterManager.getInstance().getImageList(context,
                state);
        ResponseBody result = new JsonBody(content);
        sendResponse(request, response, result);
        FileShareLog.debugTagged(tag, "queryImageList-->" + request.getURI() + "," + content);
        DataCenterManager.getInstance().clearChangedUris();
    }

    /**
     * Serves a thumbnail for path, using the file type hint to pick how ThumbnailLoader renders
     * it.
     */
    public void showThumbnail(Context context, HttpRequest request,
                              HttpResponse response) {
        String path = request.getParameter("path");
        path = Uri.decode(path);
        String type = request.getParameter("type");

        // The cached stream is tried first; load runs only on a miss.
        InputStream is = ThumbnailLoader.getLoader(context).getCached(path);
        if (is == null) {
            is = ThumbnailLoader.getLoader(context).load(context, path, type);
        }

        ResponseBody result = new ImageBody(is);
        sendResponse(request, response, result);
        FileShareLog.debug("showThumbnailImage-->" + request.getURI());
    }


    /**
     * Answers with an empty JSON object while still going through the pairing check and clearing
     * the changed-URI record.
     */
    public void returnEmpty(HttpRequest request, HttpResponse response) {
        ResponseBody result = new JsonBody("{}");
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    /**
     * Fetches the list through getVideoList, sorted by sortCondition.
     */
    public void queryCategoryList(Context context, HttpRequest request,
                                  HttpResponse response) {
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);

        String content = DataCenterManager.getInstance().getVideoList(context,
                state);
        ResponseBody result = new JsonBody(content);
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    /**
     * Binds a client channel name to an HTTP session id; the id stored here is what
     * isPairedSession later expects.
     */
    public void registerChannel(HttpRequest request, HttpResponse response) {
        String channel = request.getParameter("channel");
        ArrayMap<String, String> map = PairingSocketHandler.clientAddresses;
        // A channel already in the map keeps its first session, and a repeat call still answers
        // "success".
        if (map.get(channel) == null) {
            Session token = request.getSession();
            // Reuses the current session when valid, otherwise getValidSession supplies one, so a
            // non-null id is stored.
            if (token == null || !token.isValid()) {
                token = request.getValidSession();
            }
            // Only the put is locked; the null check above runs outside the lock on the shared
            // map.
            synchronized (map) {
                map.put(channel, token.getId());
            }
        }
        ResponseBody result = jsonResult("success", "{}");
        sendResponse(request, response, result);
    }

    /**
     * Fetches the music list sorted by sortCondition; missing or empty means 0.
     */
    public void queryMusicList(Context context, HttpRequest request,
                               HttpResponse response) {
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);
        String content = DataCenterManager.getInstance().getMusicList(context,
                state);
        ResponseBody result = new JsonBody(content);
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    /**
     * Fetches the list through getInstallerList, sorted by sortCondition.
     */
    public void queryArchiveList(Context context, HttpRequest request,
                                 HttpResponse response) {
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);
        String content = DataCenterManager.getInstance().getInstallerList(
                context, state);
        ResponseBody result = new JsonBody(content);
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    /**
     * Fetches the document list and logs how long the query and response took in milliseconds.
     */
    public void queryDocumentList(Context context, HttpRequest request,
                                  HttpResponse response) {
        long start = System.currentTimeMillis();
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);

        String content = DataCenterManager.getInstance().getDocumentList(
                context, state);
        ResponseBody result = new JsonBody(content);
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
        FileShareLog.debug("Query document use time:" + (System.currentTimeMillis() - start));
    }

    /**
     * Returns per-category totals and logs the elapsed time; the changed-URI record is not cleared
     * here.
     */
    public void queryFileTotal(Context context, HttpRequest request,
                               HttpResponse response) {
        long start = System.currentTimeMillis();
        String content = DataCenterManager.getInstance().getCategorySummary(
                context);
        ResponseBody result = new JsonBody(content);
        sendResponse(request, response, result);
        FileShareLog.debug("Query file total use time:" + (System.currentTimeMillis() - start));
    }

    /**
     * Returns the data from getAllCategories and then clears the changed-URI record.
     */
    public void queryDiskUsage(Context context, HttpRequest request,
                               HttpResponse response) {
        String content = DataCenterManager.getInstance().getAllCategories(
                context);
        ResponseBody result = new JsonBody(content);
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    /**
     * An empty or missing searchKey answers with an explanatory msg instead of running the search.
     */
    public void searchFiles(Context context, HttpRequest request,
                            HttpResponse response) {
        String searchKey = request.getParameter("searchKey");
        ResponseBody result = null;
        if (TextUtils.isEmpty(searchKey)) {
            result = jsonResult("search key is null", "{}");
        } else {
            String content = DataCenterManager.getInstance()
                    .searchFileByContent(context, searchKey);
            result = new JsonBody(content);
        }

        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    /**
     * Sends one file as-is or several paths, or a directory, as a zip; the Content-Disposition
     * name is chosen here for each case.
     */
    public void downloadFiles(Context context, HttpRequest request,
                              HttpResponse response) {
        String paths = request.getParameter("paths");
        paths = Uri.decode(paths);
        // paths is one comma-separated list, so a path containing a comma is split in two;
        // "/a.jpg,/b.jpg" gives two entries.
        List<String> filelist = TextUtils.isEmpty(paths) ? null : Arrays.asList(paths.split(","));
        ResponseBody result = null;
        String fileName = "";
        if (filelist == null || filelist.size() == 0) {
            result = jsonResult("download path is null", "{}");
            fileName = "unKnown";
        } else {
            // Exactly one entry that is not a directory is served directly; a single directory
            // falls through to the zip branch.
            if (filelist.size() == 1
                    && !FileUtils.directoryExists(filelist.get(0))) {
                String filePath = filelist.get(0);
                // Any name ending in the letters "apk" is renamed to the installed app label plus
                // ".apk" through FileUtils.getAppName.
                if (filePath.endsWith("apk")) {
                    fileName = FileUtils.getAppName(context, filePath) + ".apk";
                } else {
                    fileName = FileUtils.getFileName(filePath);
                }

                File file = new File(filePath);
                result = new FileBody(file);
            } else {
                // Three paths give "BatchDownload3.zip"; the zip path is the temp file's path
                // joined with that name, and ZipBody receives the paths to pack.
                fileName = "BatchDownload" + filelist.size() + ".zip";
                File cacheFile = ThumbnailLoader.getLoader(context)
                        .createTempFile(context, "zip");
                String zipFile = cacheFile.getAbsolutePath() + File.separator
                        + fileName;

                result = new ZipBody(filelist, zipFile);
            }
        }

        // The header is set before the pairing check, so it is present on a 406 as well; the empty
        // case uses the name "unKnown".
        response.setHeader("Content-Disposition", "attachment;filename="
                + fileName);
        sendResponse(request, response, result);
    }

    /**
     * True only when the request carries a valid session whose id equals the id stored at index 0
     * of the pairing map.
     */
    private boolean isPairedSession(HttpRequest request) {
        ArrayMap<String, String> map = PairingSocketHandler.clientAddresses;
        // Only the entry at index 0 in the map's own ordering is compared, whichever channel that
        // is; an empty map yields null, so no session matches.
        String sessionId = map.isEmpty() ? null : map.get(map.keyAt(0));
        return request.getSession() != null && request.getSession().isValid()
                && request.getSession().getId().equals(sessionId);
    }

    /**
     * Checks pairing first so nothing is deleted for an unpaired client; sendResponse then checks
     * again before attaching the result.
     */
    public void deleteFiles(Context context, HttpRequest request,
                            HttpResponse response) {
        if (!isPairedSession(request)) {
            response.setStatus(406);
            return;
        }
        // Unlike downloadFiles, paths is read as repeated parameters, not split on commas.
        List<String> filelist = request.getParameters("paths");
        ResponseBody result = null;
        if (filelist == null || filelist.size() == 0) {
            result = jsonResult("delete path is null", "{}");
        } else {
            String content = DataCenterManager.getInstance().deleteFiles(
                    context, filelist);
            result = new JsonBody(content);
        }
        sendResponse(request, response, result);
    }

    /**
     * Sets status and body directly instead of calling sendResponse, so device information is
     * returned whether or not the session is paired.
     */
    public void queryStorageInfo(Context context, HttpRequest request,
                                 HttpResponse response) {
        String content = DataCenterManager.getInstance().getDeviceInfo(context);
        ResponseBody result = new JsonBody(content);
        response.setStatus(200);
        response.setBody(result);
    }

    public void handleOptions(HttpRequest request, HttpResponse response) {
    }

}
