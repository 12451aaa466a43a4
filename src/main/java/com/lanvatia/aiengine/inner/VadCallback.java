package com.lanvatia.aiengine.inner;

public interface VadCallback {
    /**
     * Audio ready to send: every fed chunk, unchanged.
     */
    void onVadResult(byte[] data, int size);

    /**
     * The level in dB, 0 for silence; sent when VAD is off.
     */
    void onSoundIntensity(float vol);

    void onVadStateAndSoundIntensity(int state, float vol);
}
