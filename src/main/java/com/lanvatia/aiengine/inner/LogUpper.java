/*
 * Process-wide, bounded buffer of diagnostic lines. append stamps each line with the current
 * millisecond time and the appKey and device id set at that moment, so later setters don't change
 * earlier lines. flush writes every line to AILog at info level and empties the list. All methods
 * lock the single instance.
 */
package com.lanvatia.aiengine.inner;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's diagnostic records: a bounded list stamped with time, appKey and device id, written
 * out through AILog by flush.
 */
public class LogUpper {
    private static final String LOG_TAG = "lanvatia_LogUpper";
    private static final int MAX_RECORDS = 500;
    private static final LogUpper INSTANCE = new LogUpper();

    private final List<String> mRecords = new ArrayList<>();
    private String mAppKey = "";
    private String mDeviceId = "";

    public static LogUpper singleton() {
        return INSTANCE;
    }

    public synchronized void setAppKey(String appKey) {
        mAppKey = appKey;
    }

    public synchronized void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public synchronized void append(String tag, String text) {
        // At 500 lines the oldest is dropped before adding, so the list never holds more than 500.
        if (mRecords.size() >= MAX_RECORDS) {
            mRecords.remove(0);
        }
        mRecords.add(System.currentTimeMillis() + " appKey=" + mAppKey + " deviceId=" + mDeviceId
                + " " + tag + ": " + text);
    }

    public synchronized void flush() {
        for (String record : mRecords) {
            AILog.i(LOG_TAG, record);
        }
        mRecords.clear();
    }
}
