/*
 * HTTP tunnel that delegates the usability check and health reports to a TunSelector of its own,
 * and opens an HttpEvalSession with this tunnel and its properties.
 */
package com.lanvatia.aiengine.tun;

import java.util.Properties;

/**
 * @hide
 */
class HttpEvalTun extends EvalTun {
    private static final String HTTP_TUN_TAG = "HttpEvalTun";
    /**
     * One selector per instance, so health history is not shared between tunnels.
     */
    private TunSelector tunSelector = new TunSelector();
    HttpEvalTun(Builder builder) {
        super(builder);
    }

    @Override
    boolean select(Properties selector) {
        XLog.d(HTTP_TUN_TAG, "HttpEvalTun-> select: selector = " + selector);
        return tunSelector.select(selector);
    }

    @Override
    public EvalSession newSession() {
        return new HttpEvalSession(this, properties);
    }

    @Override
    public void sessionReport(HealthyReport report) {
        tunSelector.reportHealthy(report);
    }
}
