/*
 * Runs one second of tone against a local CloudServer in three ways: through Engine with outside
 * feeding, then straight through a websocket session and an HTTP session that are picked by id
 * from an EvalTunSet. Each path sends the same evaluation parameters, feeds the audio in
 * fixed-size chunks, stops, and waits for a result or an error, printing what arrives. The server
 * is shut down even if an assertion fails.
 */
package com.lanvatia.aiengine.example;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvatia.aiengine.AudioSrc;
import com.lanvatia.aiengine.Engine;
import com.lanvatia.aiengine.RetValue;
import com.lanvatia.aiengine.cloud.CloudServer;
import com.lanvatia.aiengine.tun.EvalMsg;
import com.lanvatia.aiengine.tun.EvalSession;
import com.lanvatia.aiengine.tun.EvalTun;
import com.lanvatia.aiengine.tun.EvalTunSet;

import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An Engine evaluation, then the same audio through a websocket and an HTTP session. */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    private static final String APP_KEY = "demo-app";
    /**
     * 3200 bytes are 1600 samples at 16-bit mono, 100 ms at 16 kHz, so one second of audio makes
     * 10 chunks.
     */
    private static final int CHUNK_BYTES = 3200;
    private static final int WAIT_SECONDS = 15;

    @Test
    public void run() throws Exception {
        CloudServer server = new CloudServer();
        server.start();
        try {
            byte[] audio = tone();
            runEngine(server, audio);
            // The tunnels behind the licence check (60015), driven directly.
            EvalTunSet tunSet = new EvalTunSet()
                    .add(new EvalTun.Builder("websocket", "websocket").setServer(server.wsUrl()).build())
                    .add(new EvalTun.Builder("http", "http").setServer(server.httpUrl()).build());
            // The websocket and HTTP sessions run one after the other against the same server.
            runSession(tunSet, "websocket", audio);
            runSession(tunSet, "http", audio);
        } finally {
            server.shutdown();
        }
    }

    private static void runEngine(CloudServer server, byte[] audio) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject cfg = new JSONObject()
                .put("appKey", APP_KEY)
                .put("secretKey", "demo-secret")
                .put("cloud", new JSONObject().put("server", server.wsUrl()));
        // Capacity one is enough because exactly one of the two callbacks adds to it.
        BlockingQueue<Object> created = new ArrayBlockingQueue<>(1);
        Engine.create(context, cfg, new Engine.CreateCallback() {
            @Override
            public void onSuccess(Engine engine) {
                created.add(engine);
            }

            @Override
            public void onFail(RetValue error) {
                created.add(error);
            }
        });
        Object got = created.poll(WAIT_SECONDS, SECONDS);
        assertTrue("engine create: " + got, got instanceof Engine);
        Engine engine = (Engine) got;

        CountDownLatch last = new CountDownLatch(1);
        StringBuilder tokenId = new StringBuilder();
        // With OuterFeed, audio reaches the engine only through the feed calls below.
        RetValue ret = engine.start(context, new AudioSrc.OuterFeed(), tokenId, param(), result -> {
            System.out.println("engine result: " + result.getType() + " " + result.getText());
            if (result.isLast()) {
                last.countDown();
            }
        });
        // The tokenId builder is filled in by start.
        System.out.println("engine start: " + ret + ", tokenId " + tokenId);
        inChunks(audio, chunk -> engine.feed(chunk, chunk.length));
        System.out.println("engine stop: " + engine.stop());
        // Fails unless a result flagged last arrives within the wait.
        assertTrue("no last result", last.await(WAIT_SECONDS, SECONDS));
        engine.destroy();
    }

    /**
     * Fixed mode with fixedTunid selects the tunnel with that id, regardless of its health.
     */
    private static void runSession(EvalTunSet tunSet, String tunId, byte[] audio) throws Exception {
        Properties fixed = new Properties();
        fixed.setProperty("mode", "fixed");
        fixed.setProperty("fixedTunid", tunId);
        EvalSession session = tunSet.select(fixed).newSession();
        CountDownLatch done = new CountDownLatch(1);
        // Both listeners count down the same latch, so the first result or the first error ends
        // the wait.
        session.msgLsn = (s, msg) -> {
            Object text = msg instanceof EvalMsg.TextResult ? ((EvalMsg.TextResult) msg).text : msg;
            System.out.println(tunId + " result: " + text);
            done.countDown();
        };
        session.errorLsn = (s, error) -> {
            System.out.println(tunId + " error: " + error.getErrId() + " " + error.getErrMsg());
            done.countDown();
        };
        // The same JSON, with the tokenId, app and sdk sections added, is sent in both Connect and
        // Start.
        JSONObject json = param()
                .put("tokenId", UUID.randomUUID().toString())
                .put("app", new JSONObject().put("applicationId", APP_KEY).put("userId", "demo-user"))
                .put("sdk", new JSONObject());
        session.send(new EvalMsg.Connect(json));
        session.send(new EvalMsg.Start(json));
        inChunks(audio, chunk -> session.send(EvalMsg.Feed.of(chunk)));
        System.out.println(tunId + " fed " + audio.length + " bytes");
        session.send(new EvalMsg.Stop());
        assertTrue("no " + tunId + " result", done.await(WAIT_SECONDS, SECONDS));
    }

    private static void inChunks(byte[] audio, Consumer<byte[]> sink) {
        for (int at = 0; at < audio.length; at += CHUNK_BYTES) {
            // The bound is clamped so a final partial chunk is copied short rather than past the
            // end; 32000 bytes split exactly into 10 chunks.
            sink.accept(Arrays.copyOfRange(audio, at, Math.min(at + CHUNK_BYTES, audio.length)));
        }
    }

    private static JSONObject param() throws Exception {
        return new JSONObject("{\"coreProvideType\":\"cloud\",\"soundIntensityEnable\":1,"
                + "\"audio\":{\"audioType\":\"wav\",\"sampleRate\":16000,\"channel\":1,\"sampleBytes\":2},"
                + "\"request\":{\"coreType\":\"en.word.score\",\"refText\":\"hello\"}}");
    }

    // One second of 440 Hz, 16 kHz 16-bit little-endian mono PCM.
    private static byte[] tone() {
        byte[] pcm = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            // Amplitude 10000 stays within the 16-bit range; the low byte is written first.
            short sample = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
