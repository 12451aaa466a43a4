/*
 * Forwards a session's messages and errors to the listeners set on the session at that moment, and
 * drops them once release() has been called. Mid results are counted as they pass.
 */
package com.lanvatia.aiengine.tun;

/**
 * Passes a session's results and errors on to its listeners until release().
 */
class EvalCallbackManager {
    private static final String CB_TAG = "EvalCallbackManager";
    private final EvalSession session;
    private volatile boolean released = false;
    private int resultCount = 0;

    EvalCallbackManager(EvalSession session) {
        this.session = session;
    }

    void msgCallback(EvalMsg msg) {
        // The listener is read once into a local, so it can't turn null between the check and the
        // call.
        EvalSession.MsgListener lsn = session.msgLsn;
        // released is volatile, so a release on another thread stops later callbacks, but one
        // already past this check still runs.
        if (!released && lsn != null) {
            lsn.onMsg(session, msg);
        }
    }

    void errorCallback(Error error) {
        EvalSession.ErrorListener lsn = session.errorLsn;
        if (!released && lsn != null) {
            lsn.onError(session, error);
        }
    }

    synchronized void callbackMidResult(String seq, String text) {
        XLog.d(CB_TAG, CB_TAG + "-> callbackMidResult: seq = " + seq);
        resultCount++;
        msgCallback(new EvalMsg.TextResult(text));
    }

    /**
     * The count of mid results delivered so far.
     */
    synchronized int getResultCount() {
        return resultCount;
    }

    /**
     * The final result isn't counted, so getResultCount covers mid results only.
     */
    void callbackFinalResult(String text) {
        msgCallback(new EvalMsg.TextResult(text));
    }

    void release() {
        released = true;
    }
}
