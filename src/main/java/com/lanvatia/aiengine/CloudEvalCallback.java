/*
 * Receives each result, error and VAD event that CloudEval reports.
 */
package com.lanvatia.aiengine;

interface CloudEvalCallback {
    void onResult(EvalResult result);
}
