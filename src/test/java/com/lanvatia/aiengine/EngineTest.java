/*
 * Drives Engine end to end under Robolectric against a cloud config whose server cannot serve an
 * evaluation, so every started evaluation ends in the error result with errId 60015. The tests
 * cover creation, start parameter checks, out-of-order calls, cancel and destroy, device and
 * serial helpers, and the log file. Several tests block the shared work executor first so that
 * feed, stop and sound-intensity work queue up before that refusal. Shared state such as the
 * default locale, the log file and the recorder source is reset after each test.
 */
package com.lanvatia.aiengine;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.lanvatia.aiengine.inner.SharedExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Create succeeds with this config; the start cases below remove one entry at a time from it.
     */
    private static final String CLOUD_CFG =
            "{\"appKey\": \"k1\", \"secretKey\": \"s1\", \"cloud\": {\"server\": \"ws://127.0.0.1:9\"}}";
    /**
     * The start cases edit this text by plain string replacement, so the substrings they search
     * for must stay exactly as written here.
     */
    private static final String PARAM = "{\"coreProvideType\": \"cloud\", \"soundIntensityEnable\": 1,"
            + " \"audio\": {\"audioType\": \"wav\", \"sampleRate\": 16000, \"channel\": 1, \"sampleBytes\": 2},"
            + " \"request\": {\"coreType\": \"en.word.score\", \"refText\": \"hello\"}}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private Engine engine;

    /**
     * Restores process-wide state (default locale, log file, recorder source) and destroys the
     * last engine, so one test's changes cannot leak into the next.
     */
    @After
    public void tearDown() {
        Locale.setDefault(locale);
        if (null != engine) {
            engine.destroy();
        }
        Engine.setLogFile(null);
        ShadowAudioRecord.clearSource();
    }

    /**
     * Collects each result and opens the latch on the first one flagged last; the list is
     * copy-on-write because results arrive on other threads.
     */
    private static class Results implements EvalResultListener {
        final List<EvalResult> all = new CopyOnWriteArrayList<>();
        final CountDownLatch last = new CountDownLatch(1);

        @Override
        public void onResult(EvalResult result) {
            all.add(result);
            if (result.isLast()) {
                last.countDown();
            }
        }

        /**
         * Fails if no last result comes within 10 s, and otherwise returns the most recently added
         * result.
         */
        EvalResult awaitLast() throws InterruptedException {
            assertTrue(last.await(10, TimeUnit.SECONDS));
            return all.get(all.size() - 1);
        }

        long count(EvalResult.Type type) {
            return all.stream().filter(r -> r.getType() == type).count();
        }
    }

    /**
     * Returns either the Engine or the RetValue from onFail, whichever callback runs first, and
     * fails if neither runs within 5 s.
     */
    private Object create(String cfg) throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Engine.create(context, null == cfg ? null : new JSONObject(cfg), new Engine.CreateCallback() {
            @Override
            public void onSuccess(Engine e) {
                outcome.set(e);
                done.countDown();
            }

            @Override
            public void onFail(RetValue error) {
                outcome.set(error);
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return outcome.get();
    }

    private Engine createEngine(String cfg) throws Exception {
        Object outcome = create(cfg);
        assertTrue(String.valueOf(outcome), outcome instanceof Engine);
        return (Engine) outcome;
    }

    /**
     * 16-bit little-endian mono PCM of a 440 Hz sine at 16 kHz with amplitude 8000, low byte
     * first; for example, 1600 samples give 3200 bytes, a tenth of a second.
     */
    private static byte[] tone(int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /**
     * Holds the shared work executor until the latch is released, so that what a test queues
     * runs before the licence refusal.
     */
    private static CountDownLatch holdWorkExecutor() {
        CountDownLatch hold = new CountDownLatch(1);
        SharedExecutor.workExecutor.execute(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    private static void assertLicenceRefusal(EvalResult last) throws Exception {
        assertEquals(EvalResult.Type.ERROR, last.getType());
        assertEquals(60015, new JSONObject(last.getText()).getInt("errId"));
    }

    @Test
    public void createGivesEngineOrFails() throws Exception {
        engine = createEngine(CLOUD_CFG);
        // A null config fails creation with 900002 instead of yielding an engine.
        assertEquals(900002, ((RetValue) create(null)).errId);
    }

    @Test
    public void outerFeedEvaluationEndsInLicenceRefusal() throws Exception {
        Locale.setDefault(Locale.GERMANY); // a comma as decimal separator
        engine = createEngine(CLOUD_CFG);
        StringBuilder tokenId = new StringBuilder();
        Results results = new Results();
        // The hold is taken before start, so the feed and stop below are accepted while the
        // evaluation is still queued.
        CountDownLatch hold = holdWorkExecutor();
        RetValue ret = engine.start(context, new AudioSrc.OuterFeed(), tokenId, new JSONObject(PARAM), results);
        assertEquals(ret.toString(), 0, ret.errId);
        assertFalse(tokenId.toString().isEmpty());
        byte[] pcm = tone(1600);
        assertEquals(0, engine.feed(pcm, pcm.length).errId);
        assertEquals(0, engine.stop().errId);
        // A feed after stop gets the same 900005 that feed and stop get before any start.
        assertEquals(900005, engine.feed(pcm, pcm.length).errId);
        hold.countDown();

        EvalResult last = results.awaitLast();
        assertLicenceRefusal(last);
        assertEquals(tokenId.toString(), last.getTokenId());
        // Parsing each intensity as JSON with a dot decimal point shows that the value was not
        // written with the German comma set above.
        assertTrue(results.count(EvalResult.Type.SOUND_INTENSITY) >= 1);
        for (EvalResult r : results.all) {
            if (r.getType() == EvalResult.Type.SOUND_INTENSITY) {
                assertTrue(r.getText(), new JSONObject(r.getText()).getDouble("sound_intensity") > 0);
            }
        }
    }

    @Test
    public void innerRecorderEvaluationEndsInLicenceRefusal() throws Exception {
        byte[] pcm = tone(16000);
        // Released after three reads, which proves the recorder thread is pulling audio before the
        // executor is let go.
        CountDownLatch recorded = new CountDownLatch(3);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read serves at most 640 bytes (320 samples, 20 ms at 16 kHz) and wraps
                // around the tone; the 20 ms sleep paces reads like a live recorder.
                int n = Math.min(size, 640);
                for (int i = 0; i < n; i++) {
                    data[offset + i] = pcm[at++ % pcm.length];
                }
                recorded.countDown();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                return n;
            }
        });
        engine = createEngine(CLOUD_CFG);
        Results results = new Results();
        CountDownLatch hold = holdWorkExecutor();
        RetValue ret = engine.start(context, new AudioSrc.InnerRecorder(), new StringBuilder(),
                new JSONObject(PARAM), results);
        assertEquals(ret.toString(), 0, ret.errId);
        // With the inner recorder as the source, a feed from outside is refused with 900005.
        assertEquals(900005, engine.feed(pcm, pcm.length).errId);
        assertTrue(recorded.await(5, TimeUnit.SECONDS));
        hold.countDown();

        assertLicenceRefusal(results.awaitLast());
        assertTrue(results.count(EvalResult.Type.SOUND_INTENSITY) >= 1);
        // Stop still returns 0 after the evaluation has already ended.
        assertEquals(0, engine.stop().errId);
    }

    @Test
    public void startRefusesBadParametersAndCallsOutOfOrder() throws Exception {
        engine = createEngine(CLOUD_CFG);
        assertEquals(900005, engine.feed(new byte[2], 2).errId);
        assertEquals(900005, engine.stop().errId);
        // Each row holds the expected errId, the text to replace and its replacement; for example,
        // renaming the "audio" key to "noAudio" makes start fail with 60003.
        String[][] cases = {
                {"60003", "\"audio\"", "\"noAudio\""},
                {"60004", "16000", "44100"},
                {"60005", "\"channel\": 1", "\"channel\": 2"},
                {"60006", "\"sampleBytes\": 2", "\"sampleBytes\": 3"},
        };
        for (String[] c : cases) {
            // The engine source is null here, and start fails on the parameter check before any
            // audio source is used.
            JSONObject param = new JSONObject(PARAM.replace(c[1], c[2]));
            assertEquals(c[0], Integer.parseInt(c[0]),
                    engine.start(context, null, new StringBuilder(), param, new Results()).errId);
        }
        // Destroyed before the loop reuses the field, because tearDown only destroys the engine
        // the field holds last.
        engine.destroy();

        // Each row deletes one part of the config; create still succeeds and the failure only
        // appears at start, e.g. without the cloud section start gives 60013.
        String[][] cfgs = {
                {"900016", "\"appKey\": \"k1\", "},
                {"900017", "\"secretKey\": \"s1\", "},
                {"60013", ", \"cloud\": {\"server\": \"ws://127.0.0.1:9\"}"},
        };
        for (String[] c : cfgs) {
            engine = createEngine(CLOUD_CFG.replace(c[1], ""));
            assertEquals(c[0], Integer.parseInt(c[0]), engine.start(context, null, new StringBuilder(),
                    new JSONObject(PARAM), new Results()).errId);
            engine.destroy();
        }
    }

    @Test
    public void cancelLetsANewStartRunAndDestroyEndsTheEngine() throws Exception {
        engine = createEngine(CLOUD_CFG);
        JSONObject param = new JSONObject(PARAM);
        CountDownLatch hold = holdWorkExecutor();
        assertEquals(0, engine.start(context, null, new StringBuilder(), param, new Results()).errId);
        // A second start while the first is still queued is refused with 900005.
        assertEquals(900005, engine.start(context, null, new StringBuilder(), param, new Results()).errId);
        // Cancel is what lets the start below return 0 again.
        engine.cancel();
        hold.countDown();
        Results results = new Results();
        assertEquals(0, engine.start(context, null, new StringBuilder(), new JSONObject(PARAM), results).errId);
        assertLicenceRefusal(results.awaitLast());
        engine.destroy();
        // After destroy, start is refused with 900006.
        assertEquals(900006, engine.start(context, null, new StringBuilder(), param, new Results()).errId);
    }

    @Test
    public void cloudEvalStartsAgainAfterItsSessionEnded() throws Exception {
        engine = createEngine(CLOUD_CFG);
        // One CloudEval is used for two rounds, so the second start shows that a finished session
        // does not block a new one.
        CloudEval cloudEval = new CloudEval(engine);
        for (int i = 0; i < 2; i++) {
            Results results = new Results();
            cloudEval.start(new JSONObject(PARAM), new StringBuilder(), results::onResult);
            assertLicenceRefusal(results.awaitLast());
            // The close that follows the last result quits the session's thread.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("evalThread".equals(t.getName())) {
                    t.join(5000);
                }
            }
            // Waits for a no-op task to run on the work executor, so work queued ahead of it has
            // had its turn before the next round starts.
            SharedExecutor.workExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void deviceIdSerialNumberProvisionAndMac() throws Exception {
        engine = createEngine(CLOUD_CFG);
        String deviceId = Engine.getDeviceId(context);
        assertFalse(deviceId.isEmpty());
        // The device id is non-empty and the same on repeated calls.
        assertEquals(deviceId, Engine.getDeviceId(context));

        assertTrue(Engine.getSerialNumber(context, engine, null).has("error"));
        JSONObject input = new JSONObject("{\"appKey\": \"k1\"}");
        // With an appKey the native option call fails with rc -1, no serial-number file is
        // written, and clearing still returns true with no file present.
        assertEquals("aiengine_opt() rc: -1", Engine.getSerialNumber(context, engine, input).getString("error"));
        assertFalse(new File(context.getFilesDir(), "lanvatia_serial_number_k1.txt").exists());
        assertTrue(Engine.clearSavedSerialNumber(context, "k1"));
        assertTrue(Engine.getProvision(context, engine, input).has("error"));

        String mac = Engine.OPT.getWifiMAC(context, engine);
        // The MAC may be null, but when present it is six lowercase hex pairs joined by colons.
        assertTrue(String.valueOf(mac), null == mac || mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
    }

    @Test
    public void logFileGetsLinesUntilUnset() throws Exception {
        File dir = context.getFilesDir();
        // A directory is refused as a log file.
        assertFalse(Engine.setLogFile(dir));
        File log = new File(dir, "sdk.log");
        assertTrue(Engine.setLogFile(log));
        assertEquals(log, Engine.getLogFile());
        Engine.getDeviceId(context);
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // Once a log file is set, getDeviceId writes a line to it.
        assertTrue(text, text.contains("getDeviceId: "));

        assertTrue(Engine.setLogFile(null));
        assertNull(Engine.getLogFile());
        Engine.getDeviceId(context);
        // After the log file is unset, a further call leaves the file byte for byte unchanged.
        assertEquals(text, new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }
}
