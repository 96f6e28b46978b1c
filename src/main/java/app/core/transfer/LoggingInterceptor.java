/*
 * Logs each request's path, method, parameters and client address before it is handled. When the
 * path is exactly "/" it posts a PairingNotifier with access set on the default EventBus. It
 * returns false, so it never stops a request.
 */
package app.core.transfer;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.core.event.PairingNotifier;
import app.core.util.FileShareLog;
import app.core.util.ResponseJson;

import com.yanzhenjie.andserver.http.HttpMethod;

import org.greenrobot.eventbus.EventBus;
import com.yanzhenjie.andserver.framework.HandlerInterceptor;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.util.MultiValueMap;

/**
 * 打印请求参数
 */
public class LoggingInterceptor implements HandlerInterceptor {

    /**
     * Tries the proxy headers in a fixed order: X-Real-IP, X-Forwarded-For, Proxy-Client-IP, then
     * WL-Proxy-Client-IP. It moves on while the value is null, empty or "unknown". If all fail it
     * can return null or "unknown"; the socket's remote address is never used.
     */
    public static String getClientIp(HttpRequest request) {
        String ipAddress = request.getHeader("X-Real-IP");
        if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
            ipAddress = request.getHeader("X-Forwarded-For");
        }
        if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
            ipAddress = request.getHeader("Proxy-Client-IP");
        }
        if (ipAddress == null || ipAddress.length() == 0 || "unknown".equalsIgnoreCase(ipAddress)) {
            ipAddress = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ipAddress != null && ipAddress.length() != 0) {
            "unknown".equalsIgnoreCase(ipAddress);
        }

        if (ipAddress != null && ipAddress.contains(",")) {
            return ipAddress.split(",")[0];
        }
        return ipAddress;
    }

    @Override
    public boolean onIntercept(@NonNull HttpRequest request, @NonNull HttpResponse response, @NonNull RequestHandler handler) {
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        MultiValueMap parameter = request.getParameter();
        FileShareLog.info("Path: " + path);
        FileShareLog.info("Method: " + method.value());
        FileShareLog.info("Param: " + ResponseJson.toJson(parameter));
        FileShareLog.info("IP: " + getClientIp(request));
        // Only the exact root path triggers pairing; "/index.html" does not.
        if (!TextUtils.isEmpty(path) && "/".equals(path)) {
            PairingNotifier notifier = new PairingNotifier();
            notifier.setAccess(true);
            EventBus.getDefault().post(notifier);
        }
        // true：拦截。
        return false;
    }

}
