/*
 * Stand-in for the evaluation server, which can't be had here. A MockWebServer on 127.0.0.1 that
 * speaks the SDK's two tunnel protocols, websocket and HTTP, far enough to run them end to end. It
 * scores nothing: its result gives back the start request's coreType and refText and the number
 * of audio bytes it received.
 */
package com.lanvatia.aiengine.cloud;

import java.io.IOException;
import java.net.InetAddress;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
    private static final String HOST = "127.0.0.1";
    // The stand-in's own error ids: a request it can't read, and an unknown record or token.
    private static final int ERR_REQUEST = 60001;
    private static final int ERR_TOKEN = 60024;
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final ByteString CRLF = ByteString.encodeUtf8("\r\n");
    private static final ByteString HEAD_END = ByteString.encodeUtf8("\r\n\r\n");
    // MockWebServer logs each request at INFO; held here so the level set on it stays.
    private static final Logger MOCK_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Record> records = new ConcurrentHashMap<>();

    public void start() throws IOException {
        MOCK_SERVER_LOG.setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return CloudServer.this.dispatch(request);
                } catch (JSONException | RuntimeException e) {
                    return json(error(ERR_REQUEST, e.toString())).setResponseCode(400);
                }
            }
        });
        server.start(InetAddress.getByName(HOST), 0);
    }

    public String wsUrl() {
        return "ws://" + HOST + ":" + server.getPort();
    }

    public String httpUrl() {
        return "http://" + HOST + ":" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private MockResponse dispatch(RecordedRequest request) throws JSONException {
        List<String> path = request.getRequestUrl().pathSegments();
        if ("aieval".equals(path.get(0))) {
            return http(request, path);
        }
        // websocket: /{coreType}[/{res}]?e=0&t=0&appKey=...
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new WsEval());
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * aieval/init, then aieval/record/{id}/feed, fetch and release, each with the accessToken.
     */
    private MockResponse http(RecordedRequest request, List<String> path) throws JSONException {
        if (path.size() == 2 && "init".equals(path.get(1))) {
            Record record = new Record(new JSONObject(request.getBody().readUtf8()));
            String recordId = UUID.randomUUID().toString().replace("-", "");
            records.put(recordId, record);
            return json(new JSONObject().put("recordId", recordId).put("accessToken", record.accessToken));
        }
        if (path.size() != 4 || !"record".equals(path.get(1))) {
            return new MockResponse().setResponseCode(404);
        }
        Record record = records.get(path.get(2));
        String token = request.getRequestUrl().queryParameter("accessToken");
        if (record == null || !record.accessToken.equals(token)) {
            return json(error(ERR_TOKEN, "invalid accessToken"));
        }
        switch (path.get(3)) {
            case "feed":
                Map<String, ByteString> parts = parts(request);
                JSONObject feed = new JSONObject(parts.get("feed").utf8());
                ByteString data = parts.get("data");
                record.feed(feed.getInt("seq"), feed.optInt("end") == 1, data == null ? 0 : data.size());
                return json(new JSONObject());
            case "fetch":
                JSONObject result = record.result();
                return json(result == null ? new JSONObject() : new JSONObject().put("finalResult", result));
            case "release":
                records.remove(path.get(2));
                return json(new JSONObject().put("errId", 0));
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    /**
     * The parts of a multipart body by name, split on the boundary of its Content-Type header.
     */
    private static Map<String, ByteString> parts(RecordedRequest request) {
        Map<String, ByteString> parts = new HashMap<>();
        Matcher boundary = BOUNDARY.matcher(String.valueOf(request.getHeader("Content-Type")));
        if (!boundary.find()) {
            return parts;
        }
        ByteString delimiter = ByteString.encodeUtf8("\r\n--" + boundary.group(1));
        // A leading CRLF makes the first delimiter look like the others.
        ByteString body = new Buffer().write(CRLF).write(request.getBody().readByteString()).readByteString();
        int at = body.indexOf(delimiter);
        while (at >= 0) {
            int from = at + delimiter.size() + CRLF.size();
            int next = body.indexOf(delimiter, from);
            int headEnd = body.indexOf(HEAD_END, from);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            Matcher name = PART_NAME.matcher(body.substring(from, headEnd).utf8());
            if (name.find()) {
                parts.put(name.group(1), body.substring(headEnd + HEAD_END.size(), next));
            }
            at = next;
        }
        return parts;
    }

    private static JSONObject result(JSONObject start, long audioBytes) throws JSONException {
        JSONObject request = start.getJSONObject("request");
        return new JSONObject()
                .put("tokenId", start.optString("tokenId", request.optString("tokenId")))
                .put("eof", 1)
                .put("result", new JSONObject()
                        .put("coreType", request.getString("coreType"))
                        .put("refText", request.optString("refText"))
                        .put("audioBytes", audioBytes));
    }

    private static JSONObject error(int errId, String error) {
        try {
            return new JSONObject().put("errId", errId).put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /**
     * One HTTP evaluation: its init request and the feeds received so far, which may come out of
     * order.
     */
    private static final class Record {
        final String accessToken = UUID.randomUUID().toString();
        final JSONObject start;
        final BitSet seqs = new BitSet();
        long audioBytes;
        int endSeq = -1;

        Record(JSONObject start) {
            this.start = start;
        }

        synchronized void feed(int seq, boolean end, int bytes) {
            seqs.set(seq);
            audioBytes += bytes;
            if (end) {
                endSeq = seq;
            }
        }

        /**
         * The final result once the end packet and every seq before it are in, else null.
         */
        synchronized JSONObject result() throws JSONException {
            if (endSeq < 0 || seqs.nextClearBit(0) <= endSeq) {
                return null;
            }
            return CloudServer.result(start, audioBytes);
        }
    }

    /**
     * One websocket evaluation: "connect" and "start" text commands, binary audio frames, and an
     * empty binary frame that ends the audio and gets the result.
     */
    private static final class WsEval extends WebSocketListener {
        private JSONObject start;
        private long audioBytes;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject cmd = new JSONObject(text);
                if ("start".equals(cmd.getString("cmd"))) {
                    start = cmd.getJSONObject("param");
                }
            } catch (JSONException e) {
                webSocket.send(error(ERR_REQUEST, e.toString()).toString());
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (bytes.size() > 0) {
                audioBytes += bytes.size();
                return;
            }
            try {
                webSocket.send(result(start, audioBytes).toString());
            } catch (JSONException | RuntimeException e) {
                webSocket.send(error(ERR_REQUEST, "no start: " + e).toString());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }
    }
}
