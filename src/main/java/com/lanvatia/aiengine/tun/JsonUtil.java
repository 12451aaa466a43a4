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

    // A value that no check of a parameter accepts, for a missing int.
    private static final int NO_INT = Integer.MIN_VALUE;

    public static int getAndCheckInt(JSONObject jsonObj, String key) {
        return getAndCheckInt(jsonObj, key, NO_INT);
    }

    /**
     * Returns the value for key when it is a number, else defaultValue.
     */
    public static int getAndCheckInt(JSONObject jsonObj, String key, int defaultValue) {
        Object obj = jsonObj.opt(key);
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        return defaultValue;
    }
}
