/*
 * Drives an EvalSession built by EvalTun.Builder against a MockWebServer websocket on loopback.
 * The server listener puts every text and binary frame it gets into got, answers a start command
 * with startReply and an empty binary frame with eofReply, and records the close code. The
 * session's listeners put text results and error ids into events, so each test checks both the
 * frames sent and the events raised, in order. The four tests cover a full evaluation, an error
 * frame ending the session, calls made out of order, and an operation timeout that fires during a
 * feed.
 */
package com.lanvatia.aiengine.tun;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebsocketEvalSessionTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds text frames as String and binary frames as ByteString, in arrival order, so the tests
     * can tell commands from audio.
     */
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Counted down by onClosing or onFailure, whichever comes first, so a failed connection does
     * not hang the await.
     */
    private final CountDownLatch closed = new CountDownLatch(1);
    private volatile int closeCode;
    /**
     * Volatile because the test thread sets these and the server's listener thread reads them; a
     * null value means that frame gets no reply.
     */
    private volatile String startReply;
    private volatile String eofReply;

    @Before
    public void setUp() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                got.add(text);
                if (text.contains("\"cmd\":\"start\"") && startReply != null) ws.send(startReply);
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                got.add(bytes);
                // An empty binary frame is the end-of-audio frame that Stop sends, so eofReply
                // plays the final result.
                if (bytes.size() == 0 && eofReply != null) ws.send(eofReply);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                closeCode = code;
                // Answering the close completes the handshake; closeCode keeps the code the
                // session sent, which the tests expect to be 1000.
                ws.close(1000, null);
                closed.countDown();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response r) {
                closed.countDown();
            }
        }));
        // Port 0 takes any free port, which session() reads back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    private EvalSession session() {
        EvalSession s = new EvalTun.Builder("websocket", "ws")
                .setServer("ws://127.0.0.1:" + server.getPort()).build().newSession();
        // The cast assumes every message is a TextResult; any other kind would throw inside the
        // listener.
        s.msgLsn = (x, m) -> events.add(((EvalMsg.TextResult) m).text);
        s.errorLsn = (x, e) -> events.add(e.getErrId());
        return s;
    }

    private static EvalMsg connect() throws Exception {
        return new EvalMsg.Connect(new JSONObject("{\"app\":{\"applicationId\":\"k\",\"userId\":\"u\"},\"sdk\":{}}"));
    }

    private static EvalMsg start() throws Exception {
        return new EvalMsg.Start(new JSONObject("{\"tokenId\":\"t1\",\"request\":"
                + "{\"coreType\":\"en.word.score\",\"refText\":\"hello\"},\"audio\":{\"sampleRate\":16000}}"));
    }

    private JSONObject nextCmd() throws Exception {
        // The cast assumes the next frame is text, so call this only while commands are expected
        // ahead of any audio.
        return new JSONObject((String) got.poll(5, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void sessionSendsCommandsAudioAndEndFrameAndEofEndsIt() throws Exception {
        startReply = "{\"eof\":0,\"mid\":1}";
        eofReply = "{\"eof\":1,\"overall\":90}";
        EvalSession s = session();
        s.send(connect());
        s.send(start());
        s.send(EvalMsg.Feed.of(new byte[] {1, 2, 3}));
        s.send(new EvalMsg.Stop());

        // The path joins the start request's coreType with the connect message's applicationId as
        // appKey.
        assertEquals("/en.word.score?e=0&t=0&appKey=k", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        JSONObject c = nextCmd();
        assertEquals("connect", c.getString("cmd"));
        assertEquals("u", c.getJSONObject("param").getJSONObject("app").getString("userId"));
        JSONObject st = nextCmd();
        assertEquals("start", st.getString("cmd"));
        JSONObject p = st.getJSONObject("param");
        assertEquals("t1", p.getJSONObject("request").getString("tokenId"));
        assertEquals("k", p.getJSONObject("app").getString("applicationId"));
        // The connect message's sdk object was empty, so protocol 1 comes from the session itself.
        assertEquals(1, p.getJSONObject("sdk").getInt("protocol"));
        assertEquals(ByteString.of(new byte[] {1, 2, 3}), got.poll(5, TimeUnit.SECONDS));
        assertEquals(ByteString.EMPTY, got.poll(5, TimeUnit.SECONDS));

        assertEquals("{\"eof\":0,\"mid\":1}", events.poll(5, TimeUnit.SECONDS));
        assertEquals("{\"eof\":1,\"overall\":90}", events.poll(5, TimeUnit.SECONDS));
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertEquals(1000, closeCode);
        // Non-blocking poll: once the eof 1 frame has ended the session, no further event may
        // arrive.
        assertNull(events.poll());
    }

    @Test
    public void frameWithErrIdEndsSession() throws Exception {
        startReply = "{\"errId\":41001,\"error\":\"bad\"}";
        EvalSession s = session();
        s.send(connect());
        s.send(start());
        assertEquals("{\"errId\":41001,\"error\":\"bad\"}", events.poll(5, TimeUnit.SECONDS));
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertEquals(1000, closeCode);
        // A feed after the errId frame has closed the session raises neither a result nor an
        // error.
        s.send(EvalMsg.Feed.of(new byte[] {1}));
        assertNull(events.poll());
    }

    @Test
    public void callsOutOfOrderGive60011() throws Exception {
        EvalSession s = session();
        s.send(connect());
        s.send(EvalMsg.Feed.of(new byte[] {1}));
        // Polled without waiting, so the 60011 error is raised synchronously inside send; the
        // later start is still accepted.
        assertEquals(60011, events.poll());
        s.send(start());
        assertNull(events.poll());

        EvalSession noConnect = session();
        noConnect.send(start());
        assertEquals(60011, events.poll());

        EvalSession stopped = session();
        stopped.send(connect());
        stopped.send(start());
        stopped.send(new EvalMsg.Stop());
        stopped.send(EvalMsg.Feed.of(new byte[] {1}));
        assertEquals(60011, events.poll());
    }

    @Test
    public void operationTimeoutDuringAFeedEndsSessionWithoutDeadlock() throws Exception {
        EvalSession s = session();
        s.send(connect());
        s.send(start());
        assertEquals("connect", nextCmd().getString("cmd"));
        assertEquals("start", nextCmd().getString("cmd"));
        Thread.sleep(200); // onOpen has armed the one-second countdown
        // Shrinking optTimeSec through reflection makes the countdown reach zero while the feeder
        // below holds the session's monitor.
        Field opt = WebsocketEvalSession.class.getDeclaredField("optTimeSec");
        opt.setAccessible(true);
        opt.setInt(s, 1);
        // The feed holds the session lock while the countdown reaches zero.
        Thread feeder = new Thread(() -> {
            synchronized (s) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
                s.send(EvalMsg.Feed.of(new byte[] {1}));
            }
        });
        feeder.setDaemon(true);
        feeder.start();
        feeder.join(5000);
        assertFalse("feed and the operation timeout deadlock", feeder.isAlive());
        // The timeout itself is still reported, as error id 900105.
        assertEquals(900105, events.poll(5, TimeUnit.SECONDS));
    }
}
