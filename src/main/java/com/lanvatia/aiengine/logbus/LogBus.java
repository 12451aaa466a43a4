package com.lanvatia.aiengine.logbus;

import com.lanvatia.aiengine.inner.LogUpper;

/**
 * Records the sessions' diagnostic events in the SDK's diagnostic records.
 */
public class LogBus {
    private static final LogBus INSTANCE = new LogBus();

    public static LogBus getInstance() {
        return INSTANCE;
    }

    /**
     * ctx is null for events posted before a session has opened.
     */
    public void postEvent(LogBusContext ctx, int eventId, String msg) {
        // Without a context, the record holds only the event and the message, as in "event=3,
        // msg=x".
        String who = ctx == null ? "" : ", appKey=" + ctx.appKey + ", userId=" + ctx.userId
                + ", protocol=" + ctx.protocol;
        LogUpper.singleton().append("LogBus", "event=" + eventId + who + ", msg=" + msg);
    }
}
