package app.core.transfer;

import androidx.annotation.NonNull;

import com.yanzhenjie.andserver.error.BasicException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 登录拦截配置
 */
public class LoginInterceptor implements b.h.a.f.c_2 {


    @Override
    public boolean a(@NonNull b.h.a.g.b_2 request, @NonNull b.h.a.g.c_2 response, @NonNull b.h.a.f.i.e_2 handler)  {
        // Other handler types pass without a login check.
        if (handler instanceof b.h.a.f.i.d_2) {
            b.h.a.h.a_2 method = ((b.h.a.f.i.d_2) handler).c();
            if (!checkLogin(request, method)) {
                // Throwing aborts the request with status 401 instead of returning normally.
                throw new BasicException(401, "You are not logged in yet.");
            }
        }
        // true：拦截。
        return false;
    }

    /**
     * Passes when no login is required. Otherwise the session must exist and hold USER.LOGIN.SIGN
     * as Boolean true. A missing or non-Boolean value fails.
     */
    public final boolean checkLogin(b.h.a.g.b_2 request, b.h.a.h.a_2 login) {
        if (requiresLogin(login)) {
            b.h.a.g.o.b_2 user = request.b();
            if (user != null) {
                Object sign = user.getAttribute("USER.LOGIN.SIGN");
                if (sign != null && sign instanceof Boolean && (boolean) sign) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Only the first entry of each array counts: the first key must be "login" in any case, and
     * the first flag must be true. Null or empty arrays mean no login is needed.
     */
    public final boolean requiresLogin(b.h.a.h.a_2 login) {
        if (login == null) return false;
        String[] bodyKey = login.b();
        if (ArrayUtils.isEmpty(bodyKey)) return false;
        boolean[] doLogin = login.a();
        if (ArrayUtils.isEmpty(doLogin)) return false;
        return bodyKey[0].equalsIgnoreCase("login") && doLogin[0];
    }

}
