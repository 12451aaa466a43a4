package com.lanvatia.aiengine.tun;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tries a request that fails with an IOException again, up to MAX_RETRY times, but never once its
 * call is cancelled. The last failure is thrown on.
 */
class RetryRequestIntercept implements Interceptor {
    private static final String RETRY_TAG = "RetryRequestIntercept";
    private static final int MAX_RETRY = 2;

    /**
     * Private, so instances come only from Builder.
     */
    private RetryRequestIntercept() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int retried = 0;
        // The loop ends only by returning a response or by throwing.
        while (true) {
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                // With MAX_RETRY at 2, a request runs at most three times. A cancelled call is
                // never tried again, so cancelling ends the loop at once.
                if (chain.call().isCanceled() || retried >= MAX_RETRY) {
                    throw e;
                }
                retried++;
                XLog.d(RETRY_TAG, RETRY_TAG + "-> intercept: retry " + retried + ", error = " + e.getMessage());
            }
        }
    }

    static final class Builder {
        RetryRequestIntercept build() {
            return new RetryRequestIntercept();
        }
    }
}
