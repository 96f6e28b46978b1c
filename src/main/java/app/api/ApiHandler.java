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

import b.h.a.f.g.a_2;
import b.h.a.g.b_2;
import b.h.a.g.c_2;
import b.h.a.g.h;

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

public class ApiHandler {
    private static final String tag = "a";

    private h jsonResult(String msg, String data) {
        JSONObject obj = new JSONObject();
        JSONObject objResult = new JSONObject();
        objResult.put("code", 200);
        objResult.put("msg", msg);
        objResult.put("data", JSON.parse(data));
        obj.put("result", objResult);
        return new a_2(obj.toJSONString());
    }

    // unified response entry interface
    private void sendResponse(b_2 request, c_2 response,
                              h result) {
        ArrayMap<String, String> map = SessionStore.channelSessions;
        String sessionId = map.get(map.keyAt(0));
        if (request.b() != null && request.b().isValid()
                && request.b().getId().equals(sessionId)) {
            response.d(200);

            response.b(result);
        } else {
            response.d(406);
        }
    }

    public void queryFileList(Context context, b_2 request,
                              c_2 response) {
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

        String content = DataCenterManager.getInstance().listDirectory(
                context, rootPath, state);
        h result = new a_2(content);
        sendResponse(request, response, result);
        FileShareLog
                .debugTagged(tag, "queryFileList-->" + request.k() + "," + content);
        DataCenterManager.getInstance().clearChangedUris();
    }

    public void streamFile(b_2 request, c_2 response) {
        String path = request.getParameter("path");
        path = Uri.decode(path);
        File file = new File(path);
        int degree = FileUtils.readPictureDegree(path);
        InputStream is = FileUtils.rotateImageToStream(degree, path);
        h result = new ImageBody(is);
        sendResponse(request, response, result);
    }

    public void receiveFile(b.h.a.g.n.b_2 item, Context context,
                            b_2 request, c_2 response) {
        // check session at first
        ArrayMap<String, String> map = SessionStore.channelSessions;
        String sessionId = map.get(map.keyAt(0));
        if (request.b() != null && request.b().isValid()
                && request.b().getId().equals(sessionId)) {
            boolean flag = UploadTaskManager.getInstance().addTask(context,item);
            FileShareLog.debug("Receive file:" + item.getFilename() +"," + flag);
            h result = jsonResult("" + flag, "{}");
            sendResponse(request, response, result);
        }
    }

    public void queryFileListDirect(Context context, b_2 request,
                                    c_2 response) {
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
        h result = new a_2(content);
        response.d(200);
        response.b(result);
        FileShareLog
                .debugTagged(tag, "queryFileList-->" + request.k() + "," + content);
    }

    public void setupEventStream(b_2 request, c_2 response) {
        String isFirstSetup = request.getParameter("isFirstSetup");
        boolean isFirst = Boolean.parseBoolean(isFirstSetup);
        response.setHeader("Content-Type", "text/event-stream;charset=UTF-8");
        h result = new ConnectBody(isFirst, false);
        sendResponse(request, response, result);
    }

    public void queryImageList(Context context, b_2 request,
                               c_2 response) {
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);

        String content = DataCenterManager.getInstance().getImageList(context,
                state);
        h result = new a_2(content);
        sendResponse(request, response, result);
        FileShareLog.debugTagged(tag, "queryImageList-->" + request.k() + "," + content);
        DataCenterManager.getInstance().clearChangedUris();
    }

    public void showThumbnail(Context context, b_2 request,
                              c_2 response) {
        String path = request.getParameter("path");
        path = Uri.decode(path);
        String type = request.getParameter("type");

        InputStream is = ThumbnailLoader.getLoader(context).getCached(path);
        if (is == null) {
            is = ThumbnailLoader.getLoader(context).load(context, path, type);
        }

        h result = new ImageBody(is);
        sendResponse(request, response, result);
        FileShareLog.debug("showThumbnailImage-->" + request.k());
    }


    public void returnEmpty(b_2 request, c_2 response) {
        h result = new a_2("");
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    public void queryCategoryList(Context context, b_2 request,
                                  c_2 response) {
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);

        String content = DataCenterManager.getInstance().getVideoList(context,
                state);
        h result = new a_2(content);
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    public void registerChannel(b_2 request, c_2 response) {
        String channel = request.getParameter("channel");
        ArrayMap<String, String> map = SessionStore.channelSessions;
        if (map.get(channel) == null) {
            b.h.a.g.o.b_2 token = request.b();
            if (token == null || !token.isValid()) {
                token = request.h();
            }
            map.put(channel, token.getId());
        }
        h result = jsonResult("success", "{}");
        sendResponse(request, response, result);
    }

    public void queryMusicList(Context context, b_2 request,
                               c_2 response) {
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);
        String content = DataCenterManager.getInstance().getMusicList(context,
                state);
        h result = new a_2(content);
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    public void queryArchiveList(Context context, b_2 request,
                                 c_2 response) {
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);
        String content = DataCenterManager.getInstance().getInstallerList(
                context, state);
        h result = new a_2(content);
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    public void queryDocumentList(Context context, b_2 request,
                                  c_2 response) {
        long start = System.currentTimeMillis();
        String sortCondition = request.getParameter("sortCondition");

        ScanState state = new ScanState();
        int condition = !TextUtils.isEmpty(sortCondition) ? Integer
                .valueOf(sortCondition) : 0;
        state.setSortCondition(condition);

        String content = DataCenterManager.getInstance().getDocumentList(
                context, state);
        h result = new a_2(content);
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
        FileShareLog.debug("Query document use time:" + (System.currentTimeMillis() - start));
    }

    public void queryFileTotal(Context context, b_2 request,
                               c_2 response) {
        long start = System.currentTimeMillis();
        String content = DataCenterManager.getInstance().getCategorySummary(
                context);
        h result = new a_2(content);
        sendResponse(request, response, result);
        FileShareLog.debug("Query file total use time:" + (System.currentTimeMillis() - start));
    }

    public void queryDiskUsage(Context context, b_2 request,
                               c_2 response) {
        String content = DataCenterManager.getInstance().getAllCategories(
                context);
        h result = new a_2(content);
        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    public void searchFiles(Context context, b_2 request,
                            c_2 response) {
        String searchKey = request.getParameter("searchKey");
        h result = null;
        if (TextUtils.isEmpty(searchKey)) {
            result = jsonResult("search key is null", "{}");
        } else {
            String content = DataCenterManager.getInstance()
                    .searchFileByContent(context, searchKey);
            result = new a_2(content);
        }

        sendResponse(request, response, result);
        DataCenterManager.getInstance().clearChangedUris();
    }

    public void downloadFiles(Context context, b_2 request,
                              c_2 response) {
        String paths = request.getParameter("paths");
        paths = Uri.decode(paths);
        List<String> filelist = Arrays.asList(paths.split(","));
        h result = null;
        String fileName = "";
        if (filelist == null || filelist.size() == 0) {
            result = jsonResult("download path is null", "{}");
            fileName = "unKnown";
        } else {
            if (filelist.size() == 1
                    && !FileUtils.directoryExists(filelist.get(0))) {
                String filePath = Uri.decode(filelist.get(0));
                if (filePath.endsWith("apk")) {
                    fileName = FileUtils.getAppName(context, filePath) + ".apk";
                } else {
                    fileName = FileUtils.getFileName(filePath);
                }

                File file = new File(filePath);
                result = new FileBody(file);
            } else {
                fileName = "BatchDownload" + filelist.size() + ".zip";
                File cacheFile = ThumbnailLoader.getLoader(context)
                        .createTempFile(context, "zip");
                String zipFile = cacheFile.getAbsolutePath() + File.separator
                        + fileName;

                result = new ZipBody(filelist, zipFile);
            }
        }

        response.setHeader("Content-Disposition", "attachment;filename="
                + fileName);
        sendResponse(request, response, result);
    }

    public void deleteFiles(Context context, b_2 request,
                            c_2 response) {
        List<String> filelist = request.g("paths");
        h result = null;
        if (filelist == null || filelist.size() == 0) {
            result = jsonResult("delete path is null", "{}");
        } else {
            String content = DataCenterManager.getInstance().deleteFiles(
                    context, filelist);
            result = new a_2(content);
        }
        sendResponse(request, response, result);
    }

    public void queryStorageInfo(Context context, b_2 request,
                                 c_2 response) {
        String content = DataCenterManager.getInstance().getDeviceInfo(context);
        h result = new a_2(content);
        response.d(200);
        response.b(result);
    }

    public void handleOptions(b_2 request, c_2 response) {
    }

}
