package app.core.transfer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.util.ResponseJson;

import com.yanzhenjie.andserver.util.MediaType;

/**
 * 自定义返回json格式
 */
public class ObjectResponseCreator implements b.h.a.f.e_2 {

    @Override
    public b.h.a.g.h a(@NonNull Object data, @Nullable MediaType type) {
        // Every returned object is wrapped in the success JSON envelope, whatever media type was
        // requested.
        String ret = ResponseJson.successJson(data);
        return new b.h.a.f.g.a_2(ret);
    }
}
