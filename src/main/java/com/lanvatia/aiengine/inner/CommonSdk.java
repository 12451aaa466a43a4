/*
 * Holds one native engine handle made through AIEngine, with 0 meaning none. Every method locks
 * the instance, so creating, canceling and deleting never interleave.
 */
package com.lanvatia.aiengine.inner;

import android.content.Context;

import com.lanvatia.AIEngine;

/**
 * Holds the native engine handle of one Engine.
 */
public class CommonSdk {
    private long mEngine = 0;

    public synchronized void aiengine_new(String cfgText, Context context) throws ErrIdException {
        long engine = AIEngine.aiengine_new(cfgText, context);
        // A 0 handle becomes error 900004 and leaves the earlier handle in place.
        if (0 == engine) {
            throw ErrIdException.e(900004, "aiengine_new() fail");
        }
        mEngine = engine;
    }

    public synchronized long cEngine() {
        return mEngine;
    }

    public synchronized void aiengine_cancel_all() {
        if (0 != mEngine) {
            AIEngine.aiengine_cancel(mEngine);
        }
    }

    public synchronized void aiengine_delete() {
        if (0 != mEngine) {
            AIEngine.aiengine_delete(mEngine);
            // Resetting to 0 makes a second delete, or a later cancel, do nothing.
            mEngine = 0;
        }
    }
}
