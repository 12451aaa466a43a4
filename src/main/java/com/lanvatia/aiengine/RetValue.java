/*
 * Immutable outcome of an SDK call: ok() has errId 0 and an empty message, err has an error id, a
 * message and an optional cause.
 */
package com.lanvatia.aiengine;

/**
 * What a call of Engine returns: errId 0 for success, else the error id and its message.
 */
public final class RetValue {
    public final int errId;
    public final String error;
    private final Throwable cause;

    private RetValue(int errId, String error, Throwable cause) {
        this.errId = errId;
        this.error = error;
        this.cause = cause;
    }

    static RetValue ok() {
        return new RetValue(0, "", null);
    }

    public static RetValue err(int errId, String error) {
        return new RetValue(errId, error, null);
    }

    public static RetValue err(int errId, String error, Throwable cause) {
        return new RetValue(errId, error, cause);
    }

    @Override
    public String toString() {
        // The cause is shown only when given, e.g. RetValue{errId=900005, error='don't call 'stop'
        // repeatedly'}.
        return "RetValue{" +
                "errId=" + errId +
                ", error='" + error + '\'' +
                (null != cause ? ", cause=" + cause : "") +
                '}';
    }
}
