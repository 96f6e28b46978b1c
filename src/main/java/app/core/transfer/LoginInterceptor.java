/*
 * Rejects requests to mapped methods that require login when the session lacks a true
 * "USER.LOGIN.SIGN" attribute. The rejection is a BasicException carrying status 401.
 */
package app.core.transfer;

import androidx.annotation.NonNull;

import com.yanzhenjie.andserver.error.BasicException;

import org.apache.commons.lang3.ArrayUtils;
import com.yanzhenjie.andserver.framework.HandlerInterceptor;
import com.yanzhenjie.andserver.framework.handler.MethodHandler;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.session.Session;
import com.yanzhenjie.andserver.mapping.Addition;

/**
 * 登录拦截配置
 */
public class LoginInterceptor implements HandlerInterceptor {


    @Override
    public boolean onIntercept(@NonNull HttpRequest request, @NonNull HttpResponse response, @NonNull RequestHandler handler)  {
        // Handlers other than MethodHandler, such as the static website, pass through unchecked.
        if (handler instanceof MethodHandler) {
            Addition method = ((MethodHandler) handler).getAddition();
            if (!checkLogin(request, method)) {
                throw new BasicException(401, "You are not logged in yet.");
            }
        }
        // true：拦截。
        return false;
    }

    public final boolean checkLogin(HttpRequest request, Addition login) {
        if (requiresLogin(login)) {
            // A request without a session fails the check when login is required.
            Session user = request.getSession();
            if (user != null) {
                Object sign = user.getAttribute("USER.LOGIN.SIGN");
                // Only a Boolean true counts; a missing attribute or any other type fails.
                if (sign != null && sign instanceof Boolean && (boolean) sign) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Only the first entry of each Addition array is read: {"LOGIN"} with {true} requires login,
     * while {"login"} with {false}, a null Addition or an empty array does not.
     */
    public final boolean requiresLogin(Addition login) {
        if (login == null) return false;
        String[] bodyKey = login.getStringType();
        if (ArrayUtils.isEmpty(bodyKey)) return false;
        boolean[] doLogin = login.getBooleanType();
        if (ArrayUtils.isEmpty(doLogin)) return false;
        return bodyKey[0].equalsIgnoreCase("login") && doLogin[0];
    }

}
