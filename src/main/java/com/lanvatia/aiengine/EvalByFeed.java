/*
 * Evaluation whose audio the caller pushes: each chunk goes straight to the CloudEval until stop,
 * after which feed fails with 900005.
 */
package com.lanvatia.aiengine;

import android.content.Context;

/**
 * An evaluation whose audio the caller feeds.
 */
class EvalByFeed extends Eval {
    EvalByFeed(Engine engine, Context context) {
        super(engine);
    }

    @Override
    RetValue feed(byte[] data, int size) {
        if (isStopped()) {
            return RetValue.err(900005, "don't call 'feed' after stop");
        }
        mCloudEval.feed(data, size);
        return RetValue.ok();
    }
}
