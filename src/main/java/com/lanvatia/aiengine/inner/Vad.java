package com.lanvatia.aiengine.inner;

import org.json.JSONObject;

/**
 * Passes every fed chunk on, and for wav audio tells its sound level: with the engine cfg's
 * "vad": {"enable": 1} together with a speech or silence state, else when the start param has
 * "soundIntensityEnable": 1.
 */
public class Vad {
    private static final String LOG_TAG = "lanvatia_Vad";
    static final int VAD_STATE_SILENCE = 0;
    static final int VAD_STATE_SPEECH = 1;
    // The level in dB of the chunk's RMS, 16-bit scale, above which the chunk is speech.
    static final float SPEECH_LEVEL_MIN = 45.f;

    private boolean mVadEnable = false;

    public void vadNew(JSONObject cfg) {
        JSONObject vadJson = cfg.optJSONObject("vad");
        // Only an "enable" of exactly 1 turns VAD on; a missing "vad" object leaves it off.
        mVadEnable = null != vadJson && vadJson.optInt("enable", 0) == 1;
        AILog.i(LOG_TAG, "Vad.vadNew(): vad enable = " + mVadEnable);
    }

    public void vadStart(JSONObject param, VadContext ctx) {
        JSONObject audioJson = param.optJSONObject("audio");
        // Levels are computed only for wav audio; other types are just passed on.
        ctx.wav = null != audioJson && "wav".equals(audioJson.optString("audioType"));
        // sampleBytes defaults to 2 when it or "audio" is missing.
        ctx.sampleBytes = null != audioJson ? audioJson.optInt("sampleBytes", 2) : 2;
        ctx.soundIntensityEnable = param.optInt("soundIntensityEnable", 0) == 1;
        ctx.running = true;
    }

    public void vadFeed(byte[] data, int size, VadContext ctx) {
        // Before start, after stop or reset, or without a callback, nothing is passed on.
        if (!ctx.running || null == ctx.callback) {
            return;
        }
        // The chunk is passed on before any level is reported.
        ctx.callback.onVadResult(data, size);
        if (!ctx.wav || (!mVadEnable && !ctx.soundIntensityEnable)) {
            return;
        }
        float level = soundLevel(data, size, ctx.sampleBytes);
        if (mVadEnable) {
            // For example, an RMS of 1000 is 60 dB and counts as speech, while an RMS of 100 is 40
            // dB and counts as silence.
            int state = level > SPEECH_LEVEL_MIN ? VAD_STATE_SPEECH : VAD_STATE_SILENCE;
            ctx.callback.onVadStateAndSoundIntensity(state, level);
        } else {
            ctx.callback.onSoundIntensity(level);
        }
    }

    public void vadStop(VadContext ctx) {
        ctx.running = false;
    }

    public void vadReset(VadContext ctx) {
        ctx.running = false;
    }

    public void vadDelete() {
        // Turns VAD off until the next vadNew.
        mVadEnable = false;
    }

    /**
     * 20 * log10 of the RMS of the samples on a 16-bit scale (8-bit samples are unsigned and
     * widened), 0 for silence.
     */
    private static float soundLevel(byte[] data, int size, int sampleBytes) {
        // For 16-bit audio, an odd trailing byte is ignored.
        int count = sampleBytes == 1 ? size : size / 2;
        if (count <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            int sample = sampleBytes == 1 ? ((data[i] & 0xff) - 128) << 8
                    : (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / count);
        // An RMS of 1 or less gives 0, which keeps log10 away from 0. Full scale, 32768, is about
        // 90.3 dB.
        return rms > 1 ? (float) (20 * Math.log10(rms)) : 0;
    }
}
