/*
 * Evaluation that records mono PCM from the microphone itself: after the base start succeeds it
 * opens an AudioRecord with the param's audio settings and reads it on its own thread, feeding
 * each chunk to the CloudEval until stop or cancel. Because that thread ends the audio after its
 * last read, onStop does nothing and caller feeds are refused.
 */
package com.lanvatia.aiengine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lanvatia.aiengine.inner.AILog;

import org.json.JSONObject;

/**
 * An evaluation whose audio the library records from the microphone, on a thread of its own,
 * until stop or cancel.
 */
class EvalByRecord extends Eval {
    private static final String LOG_TAG = "lanvatia_EvalByRecord";

    EvalByRecord(Engine engine, AudioSrc.InnerRecorder innerRecorder, Context context) {
        super(engine);
    }

    @Override
    RetValue start(Context context, StringBuilder sbTokenId, JSONObject param, EvalResultListener listener) {
        // The base start runs first, so no recorder is opened when it fails.
        RetValue ret = super.start(context, sbTokenId, param, listener);
        if (0 != ret.errId) {
            return ret;
        }
        JSONObject audioJson = param.optJSONObject("audio");
        int sampleRate = audioJson.optInt("sampleRate");
        // A sampleBytes of 1 gives 8-bit PCM; any other value gives 16-bit.
        int encoding = audioJson.optInt("sampleBytes") == 1 ? AudioFormat.ENCODING_PCM_8BIT
                : AudioFormat.ENCODING_PCM_16BIT;
        // The buffer is the platform's minimum for mono at this rate and encoding, and each read
        // fills at most that much.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, encoding);
        final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, encoding, bufferSize);
        // When the recorder can't be set up it is released and the eval canceled, which closes the
        // CloudEval it had just started.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            cancel();
            return RetValue.err(900007, "AudioRecord init fail");
        }
        recorder.startRecording();
        new Thread(() -> record(recorder, bufferSize), "evalRecorder").start();
        return ret;
    }

    private void record(AudioRecord recorder, int bufferSize) {
        AILog.i(LOG_TAG, "EvalByRecord.record(): start");
        // The loop checks both flags, so stop and cancel each end it after the read in progress.
        while (!isStopped() && !isTerminated()) {
            // A new buffer each time: CloudEval keeps it until its queued task runs.
            byte[] data = new byte[bufferSize];
            int size = recorder.read(data, 0, data.length);
            if (size > 0) {
                mCloudEval.feed(data, size);
            }
        }
        recorder.stop();
        recorder.release();
        // After a cancel the CloudEval is already closed, so it is only stopped when the loop
        // ended through stop.
        if (!isTerminated()) {
            mCloudEval.stop();
        }
        AILog.i(LOG_TAG, "EvalByRecord.record(): end");
    }

    @Override
    RetValue feed(byte[] data, int size) {
        return RetValue.err(900005, "don't call 'feed' with the inner recorder");
    }

    /**
     * The recording thread ends the audio after its last chunk.
     */
    @Override
    void onStop() {
    }
}
