/*
 * Stand-in for the native engine. The real com.lanvatia.AIEngine is a shared library that can't
 * be had here; this plain Java class has only what the SDK calls. Its licence checks (the serial
 * number and the cloud auth option -999) always refuse: nothing makes them pass.
 */
package com.lanvatia;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class AIEngine {
    public static final int AIENGINE_OPT_SET_VERSION_WRAP = 1;
    public static final int AIENGINE_OPT_GET_SERIAL_NUMBER = 2;
    public static final int AIENGINE_OPT_GET_MAC_ADDR = 3;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static volatile String sVersionWrap = "";

    /**
     * A new non-zero handle for a cfg that is a JSON object, else 0.
     */
    public static long aiengine_new(String cfg, Context context) {
        try {
            new JSONObject(cfg);
        } catch (JSONException | NullPointerException ex) {
            return 0;
        }
        return sNextHandle.getAndIncrement();
    }

    public static int aiengine_delete(long engine) {
        return 0;
    }

    public static int aiengine_cancel(long engine) {
        return 0;
    }

    public static int aiengine_opt(long engine, int opt, byte[] data, int size) {
        switch (opt) {
            case AIENGINE_OPT_SET_VERSION_WRAP:
                sVersionWrap = new String(data, 0, size);
                return 0;
            case AIENGINE_OPT_GET_MAC_ADDR:
                return writeMacAddress(data, size);
            default:
                // the serial number, the cloud auth (-999) and every other licence check
                return -1;
        }
    }

    /**
     * Writes a zero-ended id that stays the same for the same app.
     */
    public static int aiengine_get_device_id(byte[] buffer, Context context) {
        String app = null != context ? context.getPackageName() : "";
        byte[] id = UUID.nameUUIDFromBytes(app.getBytes()).toString().getBytes();
        int len = Math.min(id.length, buffer.length - 1);
        System.arraycopy(id, 0, buffer, 0, len);
        buffer[len] = 0;
        return 0;
    }

    private static int writeMacAddress(byte[] data, int size) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (null == mac || mac.length == 0) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                }
                byte[] bytes = text.toString().getBytes();
                if (bytes.length > size) {
                    return -1;
                }
                System.arraycopy(bytes, 0, data, 0, bytes.length);
                return bytes.length;
            }
        } catch (Exception ex) {
            return -1;
        }
        return -1;
    }
}
