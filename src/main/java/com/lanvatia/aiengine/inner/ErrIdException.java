package com.lanvatia.aiengine.inner;

/**
 * An error with the SDK's error id, given back to the caller as a RetValue or an ERROR result.
 */
public class ErrIdException extends Exception {
    public final int errId;
    public final String error;

    private ErrIdException(int errId, String error, Throwable cause) {
        // The message joins the id and the text, as in "900004: aiengine_new() fail"; errId and
        // error keep them apart.
        super(errId + ": " + error, cause);
        this.errId = errId;
        this.error = error;
    }

    public static ErrIdException e(int errId, String error) {
        return new ErrIdException(errId, error, null);
    }

    public static ErrIdException e(int errId, String error, Throwable cause) {
        return new ErrIdException(errId, error, cause);
    }
}
