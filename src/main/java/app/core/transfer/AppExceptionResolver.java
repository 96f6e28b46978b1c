package app.core.transfer;

import androidx.annotation.NonNull;

import app.core.util.FileShareLog;
import app.core.util.ResponseJson;

import com.yanzhenjie.andserver.error.BasicException;

/**
 * 自定义全局异常。
 */
public class AppExceptionResolver implements b.h.a.f.b_2 {

    @Override
    public void a(@NonNull b.h.a.g.b_2 request, @NonNull b.h.a.g.c_2 response, @NonNull Throwable e) {
        // A BasicException keeps its own status. Any other throwable is reported as 500.
        if (e instanceof BasicException) {
            BasicException basicException = (BasicException) e;
            response.d(basicException.a());
        } else {
            response.d(500);
        }
        // The error body uses the status just set plus the exception message, which may be null.
        String ret = ResponseJson.errorJson(response.getStatus(), e.getMessage());
        response.b(new b.h.a.f.g.a_2(ret));
        FileShareLog.error("AppExceptionResolver.onResolve Error: " + e.getCause());
    }
}
