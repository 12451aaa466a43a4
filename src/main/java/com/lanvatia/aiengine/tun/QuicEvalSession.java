/*
 * Session for the quic type whose constructor, send and close take no action.
 */
package com.lanvatia.aiengine.tun;

/**
 * @hide
 */
class QuicEvalSession extends EvalSession {
    QuicEvalSession(QuicEvalTun tun, EvalTun.TunProperties prop) {}
    @Override
    public void send(EvalMsg msg) {

    }

    @Override
    public void close() {

    }
}
