/*
 * Runs the HTTP evaluation session against a MockWebServer whose replies per path are queued by
 * each test. The dispatcher records each feed upload's data and its feed JSON, and counts down a
 * latch when a release request arrives. Results and error ids from the session's listeners go into
 * one queue in arrival order. The tests cover middle results delivered once and in order, the
 * final result, base64 binary results, retries of dropped connections, and non-200 replies.
 */
package com.lanvatia.aiengine.tun;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpEvalSessionTest {
    /**
     * Captures a multipart part named feed or data and its body up to the following CRLF; [\s\S]
     * lets the headers between them span lines.
     */
    private static final Pattern PART = Pattern.compile("name=\"(feed|data)\"[\\s\\S]*?\\r\\n\\r\\n(.*)\\r\\n");
    private final MockWebServer server = new MockWebServer();
    /** Replies by path; the last one of a path repeats. A bare number is an HTTP status. */
    private final Map<String, BlockingQueue<String>> replies = new ConcurrentHashMap<>();
    /**
     * Maps each uploaded data part to its feed JSON; a TreeMap keeps toString sorted by data.
     */
    private final Map<String, String> feeds = new TreeMap<>();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final CountDownLatch released = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Defaults that a test can override by calling on for the same path, which replaces its
        // queue.
        on("init", "{\"recordId\":\"r1\",\"accessToken\":\"a1\"}");
        on("record/r1/feed", "{}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Paths are matched without the /aieval/ prefix.
                String path = r.getRequestUrl().encodedPath().substring("/aieval/".length());
                if (path.endsWith("/release")) released.countDown();
                if (path.endsWith("/feed")) {
                    Matcher m = PART.matcher(r.getBody().readUtf8());
                    String[] part = new String[2];
                    while (m.find()) part[m.group(1).equals("feed") ? 0 : 1] = m.group(2);
                    synchronized (feeds) {
                        feeds.put(part[1], part[0]);
                    }
                }
                BlockingQueue<String> q = replies.get(path);
                // A reply is removed only while others remain behind it, so the last one repeats;
                // a path with no replies gets {}.
                String body = q == null ? "{}" : q.size() > 1 ? q.poll() : q.peek();
                // "drop" closes the connection after the request, so the client sees an IO
                // failure.
                if (body.equals("drop")) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                return body.matches("\\d+") ? new MockResponse().setResponseCode(Integer.parseInt(body))
                        : new MockResponse().setBody(body);
            }
        });
        // Bound to loopback on a free port; the session reads the port back below.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void on(String path, String... bodies) {
        replies.put(path, new LinkedBlockingQueue<>(Arrays.asList(bodies)));
    }

    private void run(String... audio) throws Exception {
        EvalSession s = new EvalTun.Builder("http", "http")
                .setServer("http://127.0.0.1:" + server.getPort()).build().newSession();
        // Text results and binary results decoded as UTF-8 both become strings; errors are queued
        // as their integer errId.
        s.msgLsn = (x, m) -> events.add(m instanceof EvalMsg.TextResult ? ((EvalMsg.TextResult) m).text
                : new String(((EvalMsg.BinaryResult) m).data, UTF_8));
        s.errorLsn = (x, e) -> events.add(e.getErrId());
        s.send(new EvalMsg.Connect(new JSONObject("{\"app\":{\"applicationId\":\"k\",\"userId\":\"u\"},\"sdk\":{}}")));
        s.send(new EvalMsg.Start(new JSONObject("{\"tokenId\":\"t1\",\"request\":{\"coreType\":\"en.word.score\"}}")));
        for (String a : audio) s.send(EvalMsg.Feed.of(a.getBytes(UTF_8)));
        s.send(new EvalMsg.Stop());
    }

    private Object next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void midResultsOnceInOrderThenFinalEndsSession() throws Exception {
        // Feed already returns m0 and each fetch repeats earlier entries, so the session must
        // deliver each index once: m0, m1, m2, then the final result.
        on("record/r1/feed", "{\"midResults\":{\"0\":\"m0\"}}");
        on("record/r1/fetch", "{\"midResults\":{\"0\":\"m0\",\"1\":\"m1\"}}",
                "{\"midResults\":{\"0\":\"m0\",\"1\":\"m1\",\"2\":\"m2\"},\"finalResult\":{\"overall\":90}}");
        run("a", "b", "c");
        assertEquals("m0", next());
        assertEquals("m1", next());
        assertEquals("m2", next());
        assertEquals("{\"overall\":90}", next());
        assertTrue(released.await(5, TimeUnit.SECONDS));
        // Nothing else was queued once the release arrived.
        assertNull(events.poll());
        synchronized (feeds) {
            // a, b and c go up with seq 0 to 2 and end 0, then stop uploads empty data with seq 3
            // and end 1; the empty key sorts first.
            assertEquals("{={\"seq\":3,\"end\":1}, a={\"seq\":0,\"end\":0}, b={\"seq\":1,\"end\":0}, "
                    + "c={\"seq\":2,\"end\":0}}", feeds.toString());
        }
    }

    @Test
    public void binResultArrivesAsBytes() throws Exception {
        // binResult is base64, and the listener receives the decoded bytes.
        on("record/r1/fetch", "{\"binResult\":\"YmluIQ==\"}");
        run();
        assertEquals("bin!", next());
        assertTrue(released.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void droppedRequestIsTriedAgainThenGives60010() throws Exception {
        // Two drops followed by a success fit within the retries, so init succeeds on its third
        // try.
        on("init", "drop", "drop", "{\"recordId\":\"r1\",\"accessToken\":\"a1\"}");
        on("record/r1/fetch", "{\"finalResult\":{\"overall\":1}}");
        run("a");
        assertEquals("{\"overall\":1}", next());
        // A single "drop" repeats for every try, so all tries fail and the session reports 60010.
        on("init", "drop");
        run("a");
        assertEquals(60010, next());
    }

    @Test
    public void non200Gives60021() throws Exception {
        // A 500 on init gives 60021.
        on("init", "500");
        run("a");
        assertEquals(60021, next());
        on("init", "{\"recordId\":\"r1\",\"accessToken\":\"a1\"}");
        // A non-200 on fetch, after init and feed succeed, also gives 60021.
        on("record/r1/fetch", "503");
        run("a");
        assertEquals(60021, next());
    }
}
