/*
 * Converts handler return values into JSON bodies wrapped by ResponseJson.successJson, and parses
 * request bodies with fastjson into the requested type.
 */
package app.core.transfer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.util.ResponseJson;

import com.alibaba.fastjson.JSON;
import com.yanzhenjie.andserver.util.MediaType;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.body.JsonBody;
import com.yanzhenjie.andserver.http.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * 自定义返回json格式
 */
public class ObjectResponseCreator implements MessageConverter {

    @Override
    public ResponseBody convert(@NonNull Object data, @Nullable MediaType type) {
        String ret = ResponseJson.successJson(data);
        return new JsonBody(ret);
    }

    @Override
    public <T> T convert(@NonNull InputStream stream, @Nullable MediaType mediaType, Type type) throws IOException {
        // Parses the stream straight into the target type, whatever the declared media type.
        return JSON.parseObject(stream, type);
    }
}
