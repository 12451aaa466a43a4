package com.lanvatia.aiengine.tun;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns the value for key only when it is a String. A missing key or any other type gives null.
 */
public class JsonUtil {
    // 检查并获得String对象
    public static String getAndCheckStr(JSONObject jsonObj, String key) {
        Object obj;
        try {
            obj = jsonObj.get(key);
        } catch (JSONException e) {
            return null;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }
}
