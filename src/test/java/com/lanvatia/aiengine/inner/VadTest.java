/*
 * Feeds 20 ms PCM frames to Vad and records each callback as a text event, so order and content
 * can be compared. One test checks that speech and silence frames give different states and
 * levels, and that after a reset a feed produces no events. The other checks that sound intensity
 * is reported only when soundIntensityEnable is set and the audio type is wav, while the audio
 * itself is passed through in every case. Each test gets a fresh event list and context.
 */
package com.lanvatia.aiengine.inner;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VadTest {
    private static final String PARAM = "{\"audio\": {\"audioType\": \"wav\", \"sampleRate\": 16000,"
            + " \"channel\": 1, \"sampleBytes\": 2}}";

    /**
     * Events look like "audio <size>", "level <vol>" or "state <state> <vol>".
     */
    private final List<String> events = new ArrayList<>();
    private final VadContext ctx = new VadContext();

    {
        ctx.setCallback(new VadCallback() {
            @Override
            public void onVadResult(byte[] data, int size) {
                events.add("audio " + size);
            }

            @Override
            public void onSoundIntensity(float vol) {
                events.add("level " + vol);
            }

            @Override
            public void onVadStateAndSoundIntensity(int state, float vol) {
                events.add("state " + state + " " + vol);
            }
        });
    }

    private static byte[] tone() {
        // 320 samples of a 440 Hz sine at 16 kHz, 640 bytes, one 20 ms frame.
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /**
     * Parses the number after the last space, the volume in level and state events.
     */
    private static float level(String event) {
        return Float.parseFloat(event.substring(event.lastIndexOf(' ') + 1));
    }

    @Test
    public void vadTellsSpeechFromSilenceAndStopsAfterReset() throws Exception {
        Vad vad = new Vad();
        vad.vadNew(new JSONObject("{\"vad\": {\"enable\": 1}}"));
        vad.vadStart(new JSONObject(PARAM), ctx);
        vad.vadFeed(tone(), 640, ctx);
        vad.vadFeed(new byte[640], 640, ctx);
        // Index 0 is the first frame passed through; index 1 is its speech state and index 3 the
        // state after the silent frame.
        assertEquals("audio 640", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("state " + Vad.VAD_STATE_SPEECH + " "));
        assertTrue(events.get(3), events.get(3).startsWith("state " + Vad.VAD_STATE_SILENCE + " "));
        // The tone frame must be reported louder than the all-zero frame.
        assertTrue(level(events.get(1)) > level(events.get(3)));

        vad.vadReset(ctx);
        vad.vadFeed(tone(), 640, ctx);
        // A feed after reset adds no events, so the count stays at 4.
        assertEquals(4, events.size());
    }

    @Test
    public void soundIntensityOnlyWhenAskedAndOnlyForWav() throws Exception {
        Vad vad = new Vad();
        // An empty config leaves VAD off, so without soundIntensityEnable the feed gives only the
        // audio event.
        vad.vadNew(new JSONObject());
        vad.vadStart(new JSONObject(PARAM), ctx);
        vad.vadFeed(tone(), 640, ctx);
        assertEquals(1, events.size());

        vad.vadStart(new JSONObject(PARAM).put("soundIntensityEnable", 1), ctx);
        vad.vadFeed(tone(), 640, ctx);
        // After a restart with soundIntensityEnable, the level event follows the audio event.
        assertTrue(events.get(2), events.get(2).startsWith("level "));

        JSONObject ogg = new JSONObject(PARAM.replace("wav", "ogg")).put("soundIntensityEnable", 1);
        vad.vadStart(ogg, ctx);
        vad.vadFeed(tone(), 640, ctx);
        assertEquals("audio 640", events.get(3));
        // With ogg audio the frame is still passed through, but no level is reported.
        assertEquals(4, events.size());
    }
}
