/*
 * Per-evaluation VAD state read and set by Vad; starts not running, not wav, 16-bit samples.
 */
package com.lanvatia.aiengine.inner;

/**
 * The VAD state of one evaluation.
 */
public class VadContext {
    VadCallback callback;
    boolean running = false;
    boolean wav = false;
    int sampleBytes = 2;
    boolean soundIntensityEnable = false;

    public void setCallback(VadCallback callback) {
        this.callback = callback;
    }
}
