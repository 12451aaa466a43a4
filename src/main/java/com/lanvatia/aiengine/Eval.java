/*
 * Base of one evaluation: start puts it in the engine's EvalContainer and starts its CloudEval,
 * which reports back through onResult to the listener. stop ends the audio once through onStop,
 * cancel closes the CloudEval, and the last result marks it terminated and takes it out of the
 * container. Subclasses supply feed and may replace start and onStop.
 */
package com.lanvatia.aiengine;

import android.content.Context;

import com.lanvatia.aiengine.inner.AILog;
import com.lanvatia.aiengine.inner.ErrIdException;

import org.json.JSONObject;

/**
 * One evaluation of an Engine, run through CloudEval. It stays in the engine's container from its
 * start until its last result or cancel.
 */
abstract class Eval implements CloudEvalCallback {
    private static final String LOG_TAG = "lanvatia_Eval";

    final Engine mEngine;
    final CloudEval mCloudEval;
    private EvalResultListener mListener;
    private volatile boolean mStopped = false;
    private volatile boolean mTerminated = false;

    Eval(Engine engine) {
        mEngine = engine;
        mCloudEval = new CloudEval(engine);
    }

    /**
     * A null param is checked before a null token id, and both give 900002; the listener may be
     * null, and then results are only used for bookkeeping.
     */
    RetValue start(Context context, StringBuilder sbTokenId, JSONObject param, EvalResultListener listener) {
        if (null == param) {
            return RetValue.err(900002, "the argument 'param' is null");
        }
        if (null == sbTokenId) {
            return RetValue.err(900002, "the argument 'tokenId' is null");
        }
        mListener = listener;
        mEngine.evalContainer().add(this);
        // If CloudEval.start throws, the eval is marked terminated and taken out of the container
        // again, and the exception's id, message and cause come back in the RetValue.
        try {
            mCloudEval.start(param, sbTokenId, this);
        } catch (ErrIdException ex) {
            AILog.e(LOG_TAG, "Eval.start() fail: " + ex.getMessage());
            mTerminated = true;
            mEngine.evalContainer().remove(this);
            return RetValue.err(ex.errId, ex.error, ex.getCause());
        }
        return RetValue.ok();
    }

    abstract RetValue feed(byte[] data, int size);

    RetValue stop() {
        // A second stop returns 900005 without running onStop again.
        if (mStopped) {
            return RetValue.err(900005, "don't call 'stop' repeatedly");
        }
        mStopped = true;
        onStop();
        return RetValue.ok();
    }

    /**
     * Ends the audio of a stopped evaluation.
     */
    void onStop() {
        mCloudEval.stop();
    }

    void cancel() {
        // Setting mTerminated also ends the recording loop of EvalByRecord.
        mTerminated = true;
        mCloudEval.close();
    }

    boolean isStopped() {
        return mStopped;
    }

    boolean isTerminated() {
        return mTerminated;
    }

    @Override
    public void onResult(EvalResult result) {
        // The eval is marked terminated and removed before the listener runs, so the listener
        // already sees isTerminated true.
        if (result.isLast()) {
            mTerminated = true;
            mEngine.evalContainer().remove(this);
        }
        if (null != mListener) {
            mListener.onResult(result);
        }
    }
}
