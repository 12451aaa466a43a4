/*
 * Tunnel for the quic type whose select always returns false, so ordinal selection returns it only
 * as a fallback; health reports are ignored.
 */
package com.lanvatia.aiengine.tun;

import java.util.Properties;

class QuicEvalTun extends EvalTun {
    QuicEvalTun(Builder builder) {
        super(builder);
    }

    @Override
    boolean select(Properties selector) {
        return false;
    }

    @Override
    public EvalSession newSession() {
        return new QuicEvalSession(this, properties);
    }
    @Override
    public void sessionReport(HealthyReport report) {
    }
}
