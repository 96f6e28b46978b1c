/*
 * Serialises objects to JSON strings with fastjson, wrapping results in a ReturnData envelope.
 * errorJson marks failure with the given code and message, and successJson marks success with code
 * 200 and the payload.
 */
package app.core.util;

import com.alibaba.fastjson.JSON;
import com.ralsalia.pcshare.model.ReturnData;

public class ResponseJson {
    public static String errorJson(int code, String errorMsg) {
        ReturnData data = new ReturnData();
        data.setSuccess(false);
        data.setErrorCode(code);
        data.setErrorMsg(errorMsg);
        return JSON.toJSONString(data);
    }

    public static String successJson(Object obj) {
        ReturnData data = new ReturnData();
        data.setSuccess(true);
        data.setErrorCode(200);
        data.setData(obj);
        return JSON.toJSONString(data);
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
