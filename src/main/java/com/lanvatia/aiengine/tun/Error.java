package com.lanvatia.aiengine.tun;

/**
 * An error that ends a session, passed on through EvalSession.errorLsn.
 */
public class Error {
    private final int errId;
    private final String errMsg;

    /**
     * Immutable; create is the only way to make one.
     */
    private Error(int errId, String errMsg) {
        this.errId = errId;
        this.errMsg = errMsg;
    }

    public static Error create(int errId, String errMsg) {
        return new Error(errId, errMsg);
    }

    public int getErrId() {
        return errId;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
