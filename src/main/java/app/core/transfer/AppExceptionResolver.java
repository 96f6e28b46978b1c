/*
 * Turns any exception from request handling into a JSON error body. A BasicException keeps its own
 * status code and anything else becomes 500; the status and message then go through
 * ResponseJson.errorJson.
 */
package app.core.transfer;

import androidx.annotation.NonNull;

import app.core.util.FileShareLog;
import app.core.util.ResponseJson;

import com.yanzhenjie.andserver.error.BasicException;
import com.yanzhenjie.andserver.framework.ExceptionResolver;
import com.yanzhenjie.andserver.framework.body.JsonBody;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

/**
 * 自定义全局异常。
 */
public class AppExceptionResolver implements ExceptionResolver {

    @Override
    public void onResolve(@NonNull HttpRequest request, @NonNull HttpResponse response, @NonNull Throwable e) {
        if (e instanceof BasicException) {
            BasicException basicException = (BasicException) e;
            response.setStatus(basicException.getStatusCode());
        } else {
            response.setStatus(500);
        }
        // Reads the status back from the response so the JSON code matches the HTTP status just
        // set.
        String ret = ResponseJson.errorJson(response.getStatus(), e.getMessage());
        response.setBody(new JsonBody(ret));
        // Logs the cause, which is null when the exception was thrown without one.
        FileShareLog.error("AppExceptionResolver.onResolve Error: " + e.getCause());
    }
}
