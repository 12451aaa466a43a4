package com.lanvatia.aiengine;

/**
 * Gets the results of an evaluation, called off the main thread.
 */
public interface EvalResultListener {
    /**
     * When the last result arrives, its evaluation has already left the container.
     */
    void onResult(EvalResult result);
}
