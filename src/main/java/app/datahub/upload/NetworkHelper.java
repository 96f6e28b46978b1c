/*
 * Sends HTTP requests for a data upload feature: a GET that fetches a JSON body and a multipart
 * POST that sends one file, each wrapped in an UploadResult that carries the HTTP code, the body
 * and the integer "code" field parsed from the body. The request helpers wrap a caller's
 * ResultCallback in a CallbackHandler and post a NetworkTask to it. The task's run calls execute,
 * and handleResult then either reposts a fresh copy after five seconds or sends successWhat or
 * failWhat to the same handler, which forwards that message to the callback. The static helpers at
 * the end read a server config JSON to decide whether uploading may go ahead on the current
 * network.
 */
package app.datahub.upload;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import tct.datahub.config.ApiUrls;
import tct.datahub.config.FeatureFlags;
import tct.datahub.support.ArchiveWriter;
import tct.datahub.support.FileUtil;
import app.filemanager.util.Logger;
import app.core.util.NetworkUtil;
import app.upload.result.UploadResult;
import app.upload.util.UploadUrls;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {
	public static UploadResult getJson(String url) {
		return getJsonByInternet(url);
	}

	public static UploadResult uploadFile(String url, File file, Context cxt) {
		return doUpload(url, file, cxt);
	}

	/**
	 * Writes a multipart/form-data body by hand: a boundary line, a Content-Disposition header
	 * naming the part phoneData with the file's name, an empty line, the raw file bytes, a CRLF
	 * and the closing boundary with two trailing dashes. A random UUID is the boundary, so it is
	 * unlikely to occur inside the file bytes. Any exception is recorded through onException and
	 * the result is still returned, so callers inspect its code rather than catch anything.
	 */
	public static UploadResult doUpload(String url, File file, Context cxt) {
		String BOUNDARY = UUID.randomUUID().toString();
		UploadResult result = new UploadResult();

		HttpURLConnection urlConn = null;
		FileInputStream fStream = null;
		DataOutputStream outputSteam = null;
		InputStream inputStream = null;

		try {
			// Tags sockets opened by this thread so Android's traffic accounting can attribute the
			// upload; nothing here clears the tag afterwards.
			TrafficStats.setThreadStatsTag(0x1);
			// Both request methods pass the caller's url through ApiUrls.toServer before opening
			// the connection.
			URL url1 = new URL(ApiUrls.toServer(url));
			urlConn = (HttpURLConnection)(url1.openConnection());
			urlConn.setConnectTimeout(20000);
			urlConn.setReadTimeout(20000);
			urlConn.setDoInput(true);// 允许输入流
			urlConn.setDoOutput(true);// 允许输出流
			// Redirects are not followed, so a 3xx reply surfaces as its own response code and
			// counts as a failure in handleResult.
			urlConn.setInstanceFollowRedirects(false);
			urlConn.setUseCaches(false);// 不允许使用缓存
			urlConn.setRequestMethod("POST");// 请求方式
			urlConn.setRequestProperty("Charset", "utf-8");// 设置编码
			urlConn.setRequestProperty("connection", "keep-alive");
			urlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			outputSteam = new DataOutputStream(urlConn.getOutputStream());// 写数据到Server端

			StringBuilder sb = new StringBuilder();
			sb.append("--").append(BOUNDARY).append("\r\n")
			  .append("Content-Disposition: form-data; name=\"phoneData\"; filename=\"")
			  .append(file.getName()).append("\"\r\n");

			outputSteam.writeBytes(sb.toString());
			// This CRLF ends the part's header block; without it the server would read the file
			// bytes as more headers.
			outputSteam.write(("\r\n").getBytes());
			fStream = new FileInputStream(file);
			int read = 0;
			byte[] buffer = new byte[1024];
			while ((read = fStream.read(buffer)) != -1) {
				outputSteam.write(buffer, 0, read);
			}
			outputSteam.write(("\r\n").getBytes());

			// 请求结束标志
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();
			outputSteam.write(end_data);
			outputSteam.flush();
			// 得到响应码
			int code = urlConn.getResponseCode();
			// The body is read only for 200; for any other code, data and detail keep whatever a
			// new UploadResult starts with.
			result.setCode(code);
			if (code == 200) {
				inputStream = urlConn.getInputStream();
				InputStreamReader isr = new InputStreamReader(inputStream);
				BufferedReader br = new BufferedReader(isr);
				String strResponse = "";
				while (true) {
					String ln = br.readLine();
					if (ln == null)
						break;
					// readLine drops the original line terminators and each line gets a newline
					// appended, so a non-empty body always ends with one.
					strResponse = strResponse + ln + "\n";
				}
				Logger.info("NetworkHelper", "upload file strResponse:" + strResponse);
				result.setData(strResponse);
				// detail holds the body's JSON code field, or -1 when the body does not parse, and
				// handleResult uses it to choose between successWhat and failWhat.
				result.setDetail(getProtocolCode(strResponse));
			}
			// 断开连接
			urlConn.disconnect();
		} catch (MalformedURLException e) {
			Logger.error(e.toString());
			result.onException(e);
		} catch (IOException e) {
			Logger.error(e.toString());
			result.onException(e);
		} catch (Exception e) {
			result.onException(e);
			Logger.error(e.toString());
		} finally {
			// The streams are closed whatever happened; the connection itself is disconnected only
			// on the normal path.
			if (fStream != null) {
				try {
					fStream.close();
				} catch (Exception e) {
					Logger.error(e.toString());
				}
			}
			if (outputSteam != null) {
				try {
					outputSteam.close();
				} catch (Exception e) {
					Logger.error(e.toString());
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					Logger.error(e.toString());
				}
			}
		}

		return result;
	}


	/**
	 * 从网络获得json文件
	 */
	public static UploadResult getJsonByInternet(String url) {
		// Issues a plain GET with 20-second connect and read timeouts.
		UploadResult rs = new UploadResult();
		try {
			HttpURLConnection urlConn = (HttpURLConnection)(new URL(ApiUrls.toServer(url)).openConnection());
			int timeOut = 20000;
			urlConn.setConnectTimeout(timeOut);
			urlConn.setReadTimeout(timeOut);

			// getResponseCode sends the request and blocks until the status line arrives.
			rs.setCode(urlConn.getResponseCode());

			//判断请求是否成功
			if (200 == rs.getCode()) {
				InputStream inputStream = null;

				//获取返回的数据
				try {
					inputStream = urlConn.getInputStream();
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					int len = 0;
					//每次读取的数据大小
					byte[] buffer = new byte[1024];

					while((len = inputStream.read(buffer)) != -1) {
						bOut.write(buffer, 0, len);
						bOut.flush();
					}

					// The whole body is buffered and decoded as UTF-8 in one step, so a multi-byte
					// character split across two 1024-byte reads still decodes correctly.
					rs.setData(bOut.toString("utf-8"));
					Logger.info("NetworkHelper", "[getJsonByInternet]  response=" + rs.getData());
				} catch(Exception e) {
					// A failure while reading is only logged, not passed to onException; the
					// empty-data check below then turns the 200 into 444.
					Logger.warn("NetworkHelper", e.toString());
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch(Exception e1){
							Logger.warn("NetworkHelper", e1.toString());
						}
					}
				}
				// An empty or missing body is downgraded to 444 so handleResult treats it as a
				// failure and retries instead of reporting success with no data.
				if (TextUtils.isEmpty((String)rs.getData())) {
					rs.setCode(444);
				}

				rs.setDetail(getProtocolCode((String)rs.getData()));
			}
		} catch (IOException e) {
			Logger.warn("NetworkHelper", e.toString());
			rs.onException(e);
		}
		return rs;
	}

	/**
	 * Returns the integer code field of a JSON object string, or -1 whenever parsing or the lookup
	 * throws, for example on a plain-text body, a missing code key or a non-numeric value.
	 */
	public static int getProtocolCode(String strResponse){
		int rs = -1;
		try{
			JSONObject mainJson = new JSONObject(strResponse);
			rs = mainJson.getInt("code");
		}catch(Exception eJson){
			Logger.debug("[getProtocolCode]" + " eJson=" + eJson + ", strResponse=" + strResponse +", protocol=" + rs);
		}

		return rs;
	}

	/**
	 * Base for one network attempt that retries itself: tryCount counts the attempts already made,
	 * and copy must return a new task of the same kind with tryCount incremented, because
	 * handleResult reposts that copy on failure. Subclasses put the request in execute and may
	 * override onBeforeRunQuit for cleanup that belongs to the moment the task stops retrying.
	 */
	public static abstract class NetworkTask implements Runnable{
		public Context context;
		public Handler handler;
		public int successWhat, failWhat;
        public int tryCount = 0;
        public Bundle extras = null;

		/**
		 * The url argument is not stored here; subclasses that need it keep their own copy.
		 */
		public NetworkTask(Context context, Handler handler, int successWhat, int failWhat, String url, Bundle extra) {
			this(context,handler,successWhat,failWhat,url,extra, 0);
		}

		public NetworkTask(Context context, Handler handler, int successWhat, int failWhat, String url, Bundle extra, int tryCount) {
			this.context = context;
			this.handler = handler;
			this.successWhat = successWhat;
			this.failWhat = failWhat;
            this.tryCount = tryCount;
            this.extras = extra;
		}

		/**
		 * Runs on the thread of the handler's Looper, since the request helpers and retries post
		 * the task to that handler, and it blocks that thread for the whole request.
		 */
		@Override
		public void run() {
			Logger.info("NetworkHelper", "id is " + Thread.currentThread().getId());
			SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			Logger.info("NetworkHelper", "RequestThreeTime start  time  is " + sDateFormat.format(System.currentTimeMillis()));

			UploadResult result = this.execute();

			Logger.info("NetworkHelper", "RequestThreeTime  end time  is " + sDateFormat.format(System.currentTimeMillis()));

			Message message = new Message();
			// Only a 200 result travels in obj; for other codes handleResult sees just the code in
			// what.
			if (result.getCode() == 200){
				message.obj = result;
			}
            message.what = result.getCode();
            handleResult(message);
		}

		public void handleResult(Message result){
            if (result.what != 200) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                Logger.info("NetworkHelper", "handleMessage result code is " + result.what);
                Logger.info("NetworkHelper", "handleMessage curTime is " + formatter.format(System.currentTimeMillis()));

                // Worked count: the first task starts at tryCount 0, and failures repost copies
                // with 1, 2 and 3. The copy at 3 sends failWhat when it fails, so a request runs
                // at most four times, with five-second gaps.
                if (tryCount < 3) {
                    Logger.info("NetworkHelper", "post fail mTryCount=" + tryCount);
                    // copy() increments this task's tryCount and hands the new value to the
                    // replacement, which runs on the same handler after 5000 ms.
                    handler.postDelayed(copy(), 5 * 1000);
                } else {
                    Logger.info("NetworkHelper", "post fail 3");
                    onBeforeRunQuit();
                    Message msg = handler.obtainMessage(failWhat);
                    handler.sendMessage(msg);
                }
            } else {
                // Cleanup runs just before the final message is sent, on the success path and
                // after the last failed retry, never between retries.
                onBeforeRunQuit();
                Message msg = handler.obtainMessage(successWhat);
                if(result.obj instanceof UploadResult){
                	UploadResult res = (UploadResult)result.obj;
                	// An HTTP 200 is reported as failWhat when the body's protocol code is not
                	// 200; either way msg.obj carries the body string, not the UploadResult.
                	if(res.getDetail() != 200){
                		msg = handler.obtainMessage(failWhat);
                	}
                	
                	msg.obj = res.getData();
                }
              handler.sendMessage(msg);
            }
        }

		public void onBeforeRunQuit(Object... params) {
			Logger.info("NetworkHelper", "[notifyBeforeRunQuit] falter" + ", DEBUG_NO_DELETE_UPLOAD_FILE=" + FeatureFlags.gpBuild);
		}

		public abstract UploadResult execute(Object... params);
		public abstract NetworkTask copy();
	}

	/**
	 * Fetches the JSON at requireUrl through getJson; copy keeps the same url and extras for each
	 * retry.
	 */
	public static class JsonInfoTask extends NetworkTask{
		public String requireUrl = null;
		public static final String TAG = JsonInfoTask.class.getSimpleName();

		public JsonInfoTask(Context context, Handler handler, int successWhat, int failWhat, String mRequireUrl, Bundle extra) {
			super(context, handler, successWhat, failWhat, mRequireUrl, extra);
			this.requireUrl = mRequireUrl;
		}

		public JsonInfoTask(Context context, Handler handler, int successWhat, int failWhat, String mRequireUrl, Bundle extra, int tryCount) {
			super(context, handler, successWhat, failWhat, mRequireUrl, extra, tryCount);
			this.requireUrl = mRequireUrl;
		}

		@Override
		public UploadResult execute(Object... params) {
			UploadResult response = getJson(requireUrl);
			if (response != null && response.getData() != null) {
				Logger.info(TAG, "[JsonInfoRequire] response.obj=" + response.getData() + ", mRequireUrl=" + requireUrl);
			}
			return response;
		}

		@Override
		public NetworkTask copy() {
			return new JsonInfoTask(context, handler, successWhat, failWhat, requireUrl, extras, ++tryCount);
		}

	}

	/**
	 * A new CallbackHandler is made per request, and its no-argument Handler constructor binds to
	 * the calling thread's Looper. This must therefore be called on a thread that has one, and
	 * both the task and the callback run there.
	 */
	public static void requestJsonInfo (Context context, ResultCallback callback,
			int successWhat, int failWhat, String require_url, Bundle extra) {
		Handler callbackHandler = new CallbackHandler(callback);
		callbackHandler.post(new JsonInfoTask(context, callbackHandler,successWhat, failWhat, require_url, extra));
	}

	public static class CallbackHandler extends Handler {

		public ResultCallback callback;

		public CallbackHandler(ResultCallback callback) {
			this.callback = callback;
		}

		@Override
		public void handleMessage(Message msg) {
			// The callback receives only the final successWhat or failWhat message; retries are
			// posted as runnables and never reach handleMessage.
			callback.onResult(msg);
		}
	}

	public interface ResultCallback {
		void onResult(Message msg);
	}

	// posts the file at the bundle's uploadPath
	public static class PostDataTask extends NetworkTask {
		/**
		 * Read once when the class initializes; used whenever extras has no non-empty url.
		 */
		public static final String DEFAULT_URL = UploadUrls.getAppBaseDataUrl();

		public PostDataTask(Context context, Handler handler, int successWhat, int failWhat, Bundle bundle) {
			super(context, handler, successWhat, failWhat, DEFAULT_URL, bundle);
		}

		public PostDataTask(Context context, Handler handler, int successWhat, int failWhat, Bundle bundle, int tryCount) {
			super(context, handler, successWhat, failWhat, DEFAULT_URL, bundle, tryCount);
		}

		@Override
		public UploadResult execute(Object... params) {
			String url = DEFAULT_URL;
			String time = null;
			String TAG = "TASK_ZERO";
            String uploadPath = null;
            
            // Each key falls back to null when missing, so the log tag reads NetworkHelper-null
            // when no taskId is given; only url gets a default.
            if (this.extras != null) {
            	url = this.extras.getString("url", null);
				TAG = this.extras.getString("taskId", null);
                uploadPath = this.extras.getString("uploadPath", null);
				time = this.extras.getString("requestTime", null);
                if (TextUtils.isEmpty(url)) {
                    url = DEFAULT_URL;
                }
            }
            Logger.info("NetworkHelper-" + TAG, "time is " + time);
            Logger.info("NetworkHelper-" + TAG, "id is " + Thread.currentThread().getId());
            SimpleDateFormat formatter = new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Message  msg  =  new  Message();
            Logger.info("NetworkHelper-" + TAG, "Post Data start  time  is " + formatter.format(System.currentTimeMillis()));

            Logger.info("NetworkHelper-" + TAG, "path is " + url);
            // Without an uploadPath nothing is sent and a new UploadResult is returned, and
            // handleResult applies its usual rules to that result's code.
            if (uploadPath == null) {
                return new UploadResult();
            }
            UploadResult result = NetworkHelper.uploadFile(url, new File(uploadPath), context);

			Logger.info("NetworkHelper-" + TAG, "Post Data  end time  is " + formatter.format(System.currentTimeMillis()));
			Logger.info("NetworkHelper-" + TAG, "post result code is " + result.getCode() + ", protocolCode: " + result.getDetail());
            return result;
		}

		@Override
		public NetworkTask copy() {
			return new PostDataTask(context, handler, successWhat, failWhat, extras, ++tryCount);
		}
	}

	public static void requestPostData(Context context, ResultCallback callback,
			int successWhat, int failWahat, Bundle extra) {
		Handler callbackHandler = new CallbackHandler(callback);
		callbackHandler.post(new PostDataTask(context, callbackHandler,successWhat, failWahat, extra));
	}

	/**
	 * Fetches the server configuration JSON from the extras url if that is non-empty, and
	 * otherwise from UploadUrls.getConfigUrl for this app's package name.
	 */
	public static class ServerConfigTask extends NetworkTask {
		public ServerConfigTask(Context context, Handler handler, int successWhat, int failWhat, Bundle bundle) {
			this(context, handler, successWhat, failWhat, bundle, 0);
		}

		public ServerConfigTask(Context context, Handler handler, int successWhat, int failWhat, Bundle bundle, int tryCount) {
			super(context, handler, successWhat, failWhat, null, bundle, tryCount);
		}

		@Override
		public NetworkTask copy() {
			return new ServerConfigTask(context, handler, successWhat, failWhat, extras, ++tryCount);
		}

		@Override
		public UploadResult execute(Object... params) {
			String TAG = "ServerConfigRequest";
			Logger.info(TAG, "id is " + Thread.currentThread().getId());

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			String url = null;
			if (this.extras != null) {
				String pureUrl = this.extras.getString("url", null);
                if (!TextUtils.isEmpty(pureUrl)) {
                    url = pureUrl;
                }
			}
            if (TextUtils.isEmpty(url)) {
                String pkgName = context.getPackageName();
                url = UploadUrls.getConfigUrl(context, pkgName);
            }
			Logger.info(TAG, "getJsonByInternet start  time  is " + formatter.format(System.currentTimeMillis()) + ", urlPath=" + url);

            UploadResult result = getJson(url);

			Logger.info(TAG, "getJsonByInternet  end time  is " + formatter.format(System.currentTimeMillis()) + ", resultCode=" + result.getCode());

            // Forcing detail to 200 makes any HTTP 200 with a non-empty body report successWhat,
            // whatever code field the body carries; getJson has already turned an empty 200 into
            // 444.
            if (result.getCode() == 200) {
                result.setDetail(200);
            }
            return result;
		}
	}

	/**
	 * Packs the stored record info into datahub_fixed_rec.zip under the data path and uploads that
	 * file, reusing the zip across retries.
	 */
	public static class DatahubUploadTask extends NetworkTask {
		public static final String FIXED_REC_URL = UploadUrls.getAppBaseDataUrl();
		/**
		 * Static and volatile, so all instances and retries share it: once a zip is built, later
		 * attempts reuse it until onBeforeRunQuit resets it.
		 */
		public static volatile boolean fixedRecUploaded = false; // indicates whether the JSON is zipped

		public DatahubUploadTask(Context context, Handler handler, int successWhat, int failWhat, Bundle bundle) {
			super(context, handler, successWhat, failWhat, FIXED_REC_URL, bundle);
		}

		public DatahubUploadTask(Context context, Handler handler, int successWhat, int failWhat, Bundle bundle, int tryCount) {
			super(context, handler, successWhat, failWhat, FIXED_REC_URL, bundle, tryCount);
		}

		@Override
		public NetworkTask copy() {
			return new DatahubUploadTask(context, handler, successWhat, failWhat, extras, ++tryCount);
		}

		@Override
		public void onBeforeRunQuit(Object... params) {
			// deletes the zip unless the flag keeps it
			if (!FeatureFlags.gpBuild) {
				// The zip is kept when FeatureFlags.gpBuild is true; the flag is reset either way,
				// so the next task rebuilds the zip from fresh record info.
				FileUtil.deleteFile(FileUtil.getDataPath() + "datahub_fixed_rec.zip");
			}
			fixedRecUploaded = false;
		}

		public UploadResult execute(Object... params) {
			UploadResult result = new UploadResult();
			// The zip is built only when the shared flag is false; a retry after a failed upload
			// goes straight to sending the existing file.
			if (fixedRecUploaded == false) {
				fixedRecUploaded = unpackFixedRec();
				if (fixedRecUploaded == false) {
					// When nothing could be packed, the new empty result goes back to
					// handleResult, which still applies the retry rules.
					return result;
				}
			}
			String url = FIXED_REC_URL;
			File file = null;
			if (this.extras != null) {
				String pureUrl = this.extras.getString("url", null);
                if (!TextUtils.isEmpty(pureUrl)) {
                    url = pureUrl;
                }
			}

			// The file is always the packed zip; extras can change only the target url.
			file = new File(FileUtil.getDataPath() + "datahub_fixed_rec.zip");
			result = uploadFile(url, file, context);
			return result;
		}

		/**
		 * Encloses the record string in square brackets and hands it to ArchiveWriter with the
		 * entry name datahub_fixed_rec.json and the zip path, reporting true only when that call
		 * returns non-null. An empty query result gives false without preparing the file. The
		 * local variable shadows the static flag, which execute sets from the return value.
		 */
		public final boolean unpackFixedRec() {
			boolean fixedRecUploaded = false;
			String jsonStr = UploadRecordHelper.queryRecordInfo(context);
			if (!TextUtils.isEmpty(jsonStr)) {
				FileUtil.prepareFile(FileUtil.getDataPath(), "datahub_fixed_rec.zip");
				String totalWriteFile = ArchiveWriter.unzipFile("[" + jsonStr + "]", "datahub_fixed_rec.json", FileUtil.getDataPath() + "datahub_fixed_rec.zip");
				if (totalWriteFile != null) {
					fixedRecUploaded = true;
				}
			}

			return fixedRecUploaded;
		}
	}

	/**
	 * True only when the JSON has datahub equal to the exact string on and an integer
	 * upload_policy_flag that isUploadPolicyAllowed accepts; a missing key or unparseable text
	 * gives false.
	 */
	public static boolean isDataHubEnabled(Context cxt, String raw_response) {
		boolean enable = false;
		try {
			JSONObject jsonObj = new JSONObject(raw_response);
			boolean onFlag = "on".equals(jsonObj.getString("datahub"));
			int uploadPolicy = jsonObj.getInt("upload_policy_flag");
			enable = onFlag && isUploadPolicyAllowed(cxt, uploadPolicy);
		} catch (JSONException e) {
			Logger.warn("NetworkHelper", e.toString());
		}

		return enable;
	}

	public static boolean isUploadPolicyAllowed(Context cxt, int policyFlag) {
		boolean isAllowUpload = false;
		// Bit 0x20 is tested first and wins: with 0x30 only Wi-Fi is checked, so mobile data alone
		// returns false. With 0x10 mobile is checked, and a flag with neither bit gives false.
		if ((policyFlag & 0x20) != 0) {
			isAllowUpload = NetworkUtil.isWifiConnected(cxt);
		} else if ((policyFlag & 0x10) != 0) {
			isAllowUpload = NetworkUtil.isMobileConnected(cxt);
		}
		return isAllowUpload;
	}

	/**
	 * Returns the data string only when the JSON code is 200; any other code, a missing data key
	 * or invalid JSON gives null.
	 */
	public static String parseTeyeId(String jsonStr) {
		String teyeId = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			int code = jsonObj.getInt("code");
			if (code == 200) {
				teyeId = jsonObj.getString("data");
			}
		} catch (JSONException e) {
			Logger.warn("NetworkHelper", e.toString());
		}
		Logger.info("NetworkHelper", "[getTeyeIdFromJsonString] tTeyeId=" + teyeId);
		return teyeId;
	}

	/**
	 * 用来去服务器获取配置的任务
	 */
	public static void requestServerConfig(Context context, ResultCallback callback, int successWhat, int failWhat, Bundle extra) {
		// Same wiring as requestJsonInfo, with the same Looper requirement; the task takes its url
		// from extras or falls back to the package config url.
		Handler callbackHandler = new CallbackHandler(callback);
		callbackHandler.post(new ServerConfigTask(context, callbackHandler, successWhat, failWhat, extra));

	}
	/**
	 * 用来请求上传文件任务
	 */
	public static void requestDatahubUpload(Context context, ResultCallback callback, int successWhat, int failWhat, Bundle extra) {
		// Once this task stops retrying, its onBeforeRunQuit deletes the zip unless gpBuild keeps
		// it, and resets the shared flag.
		Handler callbackHandler = new CallbackHandler(callback);
		callbackHandler.post(new DatahubUploadTask(context, callbackHandler, successWhat, failWhat, extra));
	}

	public static void requestJsonInfoByUrl(Context context, ResultCallback callback,
			int successWhat, int failWhat, String require_url, Bundle extra) {
		// Builds the same JsonInfoTask that requestJsonInfo builds and has the same Looper
		// requirement.
		Handler callbackHandler = new CallbackHandler(callback);
		callbackHandler.post(new JsonInfoTask(context, callbackHandler,successWhat, failWhat, require_url, extra));
	}
}
