/*
 * Websocket transport: select defers to its own TunSelector, newSession builds a
 * WebsocketEvalSession from this tun's properties, and each session's health report goes back to
 * that selector.
 */
package com.lanvatia.aiengine.tun;

import java.util.Properties;

class WebsocketEvalTun extends EvalTun {
    private final static String WS_TUN_TAG = "WebsocketEvalTun";
    private TunSelector tunSelector;

    WebsocketEvalTun(final Builder builder) {
        super(builder);
        this.tunSelector = new TunSelector();
    }

    @Override
    boolean select(Properties selector) {
        XLog.d(WS_TUN_TAG, WS_TUN_TAG + "-> select: selector = " + selector);
        return tunSelector.select(selector);
    }

    @Override
    public EvalSession newSession() {
        return new WebsocketEvalSession(this, properties);
    }

    @Override
    public void sessionReport(HealthyReport report) {
        tunSelector.reportHealthy(report);
    }
}
