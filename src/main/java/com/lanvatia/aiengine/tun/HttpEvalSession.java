/*
 * Runs one evaluation session over plain HTTP calls. send() checks each message against the
 * session state: Connect stores an init JSON; Start merges that JSON into the start body and posts
 * it to the init endpoint; Feed and Stop are offered to eventManager, which is started only when
 * the init response succeeds. The init response supplies recordId and accessToken, which every
 * later feed, fetch and release URL carries. Each feed posts one multipart chunk. Stop adds an
 * empty end chunk, after which fetch polls every 500 ms until a final or binary result arrives.
 * destroy ends the session at most once, cancels the HTTP calls, timers and queue, asks the server
 * to release the record, and can file a health report.
 */
package com.lanvatia.aiengine.tun;

import android.util.Base64;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP form of EvalSession. Results reach the caller through cbManager. Every failure path and
 * every finished result goes through destroy, which is the single exit point.
 */
class HttpEvalSession extends EvalSession {
    /* SDK日志标识 */
    private static final String HTTP_TAG = "HttpEvalSession";

    /*  http协议的默认读取超时时间 */
    private static final int HTTP_DEFAULT_READ_TIMEOUT = 30;

    /* sdktun属性信息 */
    private HttpEvalTun tun;

    /* cookie store */
    private final ConcurrentHashMap<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

    /* okhttp client */
    private OkHttpClient okHttpClient;

    /* 消息队列，串行执行消息 */
    private EvalEventManager eventManager;

    /* session回调管理器 */
    private EvalCallbackManager cbManager;

    /* init json,用于添加到start中 */
    private JSONObject initJsonObj = null;

    /* server地址 */
    private String server = "";

    /* recordId信息 */
    private String recordId = "";

    /* accessToken信息 */
    private String accessToken = "";

    /* 连接超时时间  */
    private int connectTimeout;

    /* server最大等待时间  */
    private int serverTimeout;

    /* reFetch timer */
    private Timer fetchTimer;

    /* 健康度上报数据 */
    private HealthyReport hReport = new HealthyReport();

    /* 用于统计连接耗时 */
    private long connStartTimestp;

    /* 用于统计stop到eval完成耗时 */
    private long serverStartTimestp;

    /* 标记是否已经上报 */
    private volatile boolean isReported = false;

    /* 标记feed的发送序列号 */
    private static final ThreadLocal<Integer> feedSeq = new ThreadLocal<Integer>() {
        // The counter is static and per thread, so it is not reset when a new session starts. A
        // thread that has never fed before starts at 0.
        @Override
        public Integer initialValue() {
            return 0;
        }
    };

    /**
     * Copies the timeouts and server address from the tun properties, then builds a client that is
     * used only by this session.
     */
    HttpEvalSession(HttpEvalTun tun, EvalTun.TunProperties prop) {
        this.tun = tun;
        this.connectTimeout = prop.connectTimeout;
        this.serverTimeout = prop.serverTimeout;
        this.server = prop.server;
        this.eventManager = new EvalEventManager();
        this.cbManager = new EvalCallbackManager(this);

        // Integer.MAX_VALUE / 1000 is 2147483, so the timeout in seconds still fits an int once it
        // is turned into milliseconds. For example, 3000000 becomes 2147483.
        if (connectTimeout > (Integer.MAX_VALUE / 1000)) {
            connectTimeout = (Integer.MAX_VALUE / 1000);
        }

        // Cookies are kept in memory and keyed by host only, so every path and port on the same
        // host shares them.
        this.okHttpClient = new OkHttpClient()
                .newBuilder()
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl httpUrl,
                                                 List<Cookie> list) {
                        // The whole list for the host is replaced by the list in the newest
                        // response, not merged with earlier cookies.
                        cookieStore.put(httpUrl.host(), list);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        List<Cookie> cookies = cookieStore.get(httpUrl.host());
                        // Returns a fresh empty list when the host has no stored cookies, so
                        // OkHttp always gets a non-null list.
                        return cookies != null ? cookies : new ArrayList<>();
                    }
                })
                .addInterceptor(new RetryRequestIntercept
                        .Builder()
                        .build())
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(HTTP_DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                .build();
        // No more than 10 calls from this client's dispatcher run at the same time. Further
        // enqueued calls wait their turn.
        this.okHttpClient.dispatcher().setMaxRequests(10);
    }

    /**
     * Synchronized on the same monitor as destroy and report, so a message cannot interleave with
     * teardown. A null message, or a message sent after completion, is dropped with only a log
     * line.
     */
    @Override
    public synchronized void send(EvalMsg msg) {
        if (msg == null) {
            XLog.d(HTTP_TAG, "HttpEvalSession-> send: msg is null");
            return;
        }

        if (isCompleted()) {
            XLog.d(HTTP_TAG, "HttpEvalSession-> send: eval completed");
            return;
        }

        // moveToState returns false when Connect comes out of order. The session is then destroyed
        // with 60011 and no health report, because no request has been made yet.
        if (msg instanceof EvalMsg.Connect) {
            if (!moveToState(EvalSession.State.CONNECTED)) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> send connect: interface calls in the wrong order, evalLifecycle = " + getCurrentState());
                this.destroy(this, Error.create(60011, "Interface calls in the wrong order"), false);
                return;
            }

            // The server URL is only checked here, at Connect time. start later trims it and
            // builds all endpoint URLs from it.
            if (this.server == null || this.server.isEmpty()) {
                XLog.d(HTTP_TAG, "WebsocketEvalSession-> open: server is empty");
                this.destroy(this, Error.create(900106, "Server not specified"), false);
                return;
            }

            // HttpUrl.parse returns null for text it cannot parse as an http or https URL. That
            // case ends the session with 900107.
            HttpUrl serverUrl = HttpUrl.parse(server);
            if (serverUrl == null) {
                XLog.d(HTTP_TAG, "WebsocketEvalSession-> open: invalid server url");
                this.destroy(this, Error.create(900107, "Invalid server url"), false);
                return;
            }

            EvalMsg.Connect connectMsg = (EvalMsg.Connect) msg;
            if (connectMsg.json == null) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> send: connect msg text is null");
                this.destroy(this, Error.create(900102, "Send msg text is null"), false);
                return;
            }
            // Nothing is sent on Connect. The JSON is held until Start posts it.
            this.connect(connectMsg);
        } else if (msg instanceof EvalMsg.Start) {
            // Start must follow Connect in the state order. The init request itself is sent inside
            // start().
            if (!moveToState(EvalSession.State.STARTED)) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> send start: interface calls in the wrong order, evalLifecycle = " + getCurrentState());
                this.destroy(this, Error.create(60011, "Interface calls in the wrong order"), false);
                return;
            }

            EvalMsg.Start startMsg = (EvalMsg.Start) msg;
            if (startMsg.json == null) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> send: start msg text is null");
                this.destroy(this, Error.create(900102, "Send msg text is null"), false);
                return;
            }

            this.start(startMsg);
        } else if (msg instanceof EvalMsg.Feed) {
            // Feed does not change the state, so any number of feeds may follow Start. Each one
            // only requires that the state is still STARTED.
            if (getCurrentState() != EvalSession.State.STARTED) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> send feed: interface calls in the wrong order, evalLifecycle = " + getCurrentState());
                this.destroy(this, Error.create(60011, "Interface calls in the wrong order"), false);
                return;
            }

            EvalMsg.Feed feedData = (EvalMsg.Feed) msg;
            // An empty chunk is rejected here. The only empty chunk sent is the one Stop queues as
            // the end marker.
            if (feedData.data == null || feedData.data.length == 0) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> send: feed data is null or empty");
                this.destroy(this, Error.create(900102, "Send msg text is null"), false);
                return;
            }

            // Feeds run in the order they were offered. They start only after the init response
            // calls eventManager.run(), because feed() needs the recordId and accessToken that the
            // response sets.
            eventManager.offer(() -> {
                XLog.d(HTTP_TAG, "HttpEvalSession-> feed: feed data, data length = " + feedData.data.length);
                this.feed(feedData, false);
                return EvalEventManager.EVENT_NEXT;
            });
        } else if (msg instanceof EvalMsg.Stop) {
            // Stop moves the state to STOPED, so no feed is accepted after it. The timer started
            // next bounds how long the server may take.
            if (!moveToState(EvalSession.State.STOPED)) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> send stop: interface calls in the wrong order, evalLifecycle = " + getCurrentState());
                this.destroy(this, Error.create(60011, "Interface calls in the wrong order"), false);
                return;
            }

            XLog.d(HTTP_TAG, "HttpEvalSession-> send stop msg: start timeout timer");
            // If the timeout fires, serverTimeMs is set to the whole timeout in milliseconds. For
            // example, serverTimeout 15 gives 15 * 1000L = 15000. The session then ends with 60014
            // and a report.
            this.startTimeoutTm(s -> {
                XLog.d(HTTP_TAG, "HttpEvalSession-> startTimeoutTimer: timeout timer execute");
                hReport.serverTimeMs = serverTimeout * 1000L;
                destroy(s, Error.create(60014, "Server timeout"), true);
            }, serverTimeout);

            // 统计服务器处理用时
            this.serverStartTimestp = System.currentTimeMillis();
            // serverStartTimestp is set before the end chunk is queued, so serverTimeMs measures
            // from Stop to the server's answer. The end chunk is the last queued task, and its
            // response starts the fetch loop.
            eventManager.offer(() -> {
                this.feed(new EvalMsg.Feed(new byte[0]), true);
                return EvalEventManager.EVENT_END;
            });

        } else {
            // Any other message type is logged and ignored. It does not change the state.
            XLog.d(HTTP_TAG, "HttpEvalSession-> send: Unsupported msg type");
        }
    }

    /**
     * A caller-side close ends the session with no error callback and no health report.
     */
    @Override
    public void close() {
        XLog.d(HTTP_TAG, "WebsocketEvalSession-> close: activeClose close");
        this.destroy(this, null, false);
    }

    /* 执行connect操作，这里记录init json,供start request使用
     *
     * @param connectMsg 传入的connect消息，包括自定义json
     */
    private void connect(EvalMsg.Connect connectMsg) {
        // Only keeps a reference to the init JSON. start() merges it into the start body.
        XLog.d(HTTP_TAG, "HttpEvalSession-> connect: connect msg, connectMsg = " + connectMsg.json.toString());
        this.initJsonObj = connectMsg.json;
    }

    /* 执行start操作，这里开始request
     *
     * @param startMsg 传入的start消息，包括自定义json
     */
    private void start(EvalMsg.Start startMsg) {
        // Sends the first request of the session. It merges the init JSON into the start JSON,
        // picks appKey and traceId for the query, and posts the body to /aieval/init.
        XLog.d(HTTP_TAG, "HttpEvalSession-> start: start msg, startMsg = " + startMsg.json.toString());
        String appKey = null;
        String traceId = null;

        JSONObject startJsonObj;
        try {
            startJsonObj = startMsg.json;
            // startJsonObj is the start message's own JSON and is changed in place. Each init key
            // overwrites a start key with the same name.
            if (initJsonObj != null) {
                Iterator<String> it = initJsonObj.keySet().iterator();
                while (it.hasNext()) {
                    String keyString = it.next();
                    startJsonObj.put(keyString, initJsonObj.get(keyString));
                }
                JSONObject appJsonObj = initJsonObj.optJSONObject("app");
                if (appJsonObj != null) {
                    appKey = JsonUtil.getAndCheckStr(appJsonObj, "applicationId");
                }
                // traceId comes from init.traceId. When that is null, the start JSON's tokenId is
                // used instead. Neither is read when there is no init JSON.
                traceId = JsonUtil.getAndCheckStr(initJsonObj, "traceId");
                if (traceId == null)
                    traceId = JsonUtil.getAndCheckStr(startJsonObj, "tokenId");
            }

            // The server is told the same serverTimeout that the client-side timer uses after
            // Stop.
            startJsonObj.put("serverTimeout", this.serverTimeout);
            // org.json's put stores nested objects by reference. The "sdk" object was merged into
            // startJsonObj above, so setting protocol 2 here also reaches the posted body.
            JSONObject sdkJson = initJsonObj.optJSONObject("sdk");
            if (sdkJson != null) {
                sdkJson.put("protocol", 2);
            }

            XLog.d(HTTP_TAG, "HttpEvalSession-> start: startJsonObj = " + startJsonObj.toString());
        } catch (JSONException e) {
            XLog.d(HTTP_TAG, "HttpEvalSession-> start: json parse error");
            this.destroy(this, Error.create(60001, "Parse json param faild"), false);
            return;
        }

        // The trimmed value is stored back, so the feed, fetch and release URLs also use it.
        server = server.trim();
        StringBuilder urlBuilder = new StringBuilder(server);
        urlBuilder
                .append("/aieval/init")
                .append("?ver=2");

        if (appKey != null && !appKey.isEmpty())
            urlBuilder.append("&appKey=").append(appKey);
        if (traceId != null && !traceId.isEmpty())
            urlBuilder.append("&traceId=").append(traceId);
        urlBuilder.append("&sdktun=1");

        XLog.d(HTTP_TAG, "HttpEvalSession-> open: open real url is " + urlBuilder.toString());

        RequestBody requestBody = RequestBody
                .create(MediaType.parse("application/json;charset=utf-8"), startJsonObj.toString());
        // The connect timer starts just before enqueue, so connectTimeMs covers the whole init
        // round trip.
        Request request = new Request.Builder()
                .url(urlBuilder.toString())
                .post(requestBody)
                .build();

        // 统计连接建立耗时
        this.connStartTimestp = System.currentTimeMillis();
        // 请求init接口，建立连接
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Network errors on init end the session with 60010 and the exception message, and a
            // report is filed.
            @Override
            public void onFailure(Call call, IOException e) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> start callback: request onFailure error = " + e.getMessage());
                destroy(HttpEvalSession.this, Error.create(60010, String.format("Network exception, message = %s", e.getMessage())), true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status 200 counts as success. The response is closed before destroy so its
                // connection is freed.
                if (response.code() != 200) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> start callback: http server execute fail, http code = " + response.code());
                    response.close();
                    destroy(HttpEvalSession.this, Error.create(60021, "An unexpected HTTP status code"), true);
                    return;
                }

                ResponseBody responseBody = response.body();
                // A null body ends the session with 900104.
                if (responseBody == null) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> start callback: response body is null");
                    destroy(HttpEvalSession.this, Error.create(900104, "Response body is null"), true);
                    return;
                }

                // 获取返回结果
                String resultText = responseBody.string();
                XLog.d(HTTP_TAG, "HttpEvalSession-> start callback: result json = " + resultText);
                // responseBody.string() has read and closed the body. An empty text ends the
                // session with 60017.
                if (resultText.isEmpty()) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> start callback: response body is empty");
                    destroy(HttpEvalSession.this, Error.create(60017, "Result is empty"), true);
                    return;
                }

                try {
                    // 处理返回结果
                    JSONObject json = new JSONObject(resultText);
                    // A missing errId counts as 0. A non-zero errId passes the server's raw text
                    // to the caller as a TextResult and ends without an error callback, since the
                    // caller already has the server's own error.
                    int errId = json.optInt("errId", 0);
                    if (errId != 0) {
                        cbManager.msgCallback(new EvalMsg.TextResult(resultText));
                        destroy(HttpEvalSession.this, null, true);
                        return;
                    }

                    // 获取并保存recordId、accessToken，作为后续通用识别
                    recordId = json.optString("recordId", "");
                    // Both values default to "". releaseEval uses the case where both are empty to
                    // tell that init never succeeded.
                    accessToken = json.optString("accessToken", "");

                    // After the ids are stored, eventManager.run() lets the queued feeds go.
                    // connectTimeMs is the response time minus connStartTimestp; for example, 1250
                    // − 1000 gives 250 ms.
                    XLog.d(HTTP_TAG, "HttpEvalSession-> start callback: recordId = " + recordId);
                    // 此时启动成功，可以开始发送feed数据
                    eventManager.run();

                    // 标记请求成功且已建立连接
                    hReport.connectStatus = true;
                    // 统计连接建立耗时
                    hReport.connectTimeMs = System.currentTimeMillis() - connStartTimestp;
                } catch (JSONException e) {
                    // A body that is not JSON ends the session with 60016.
                    XLog.d(HTTP_TAG, "HttpEvalSession-> start: parse json exception = " + e.getMessage());
                    destroy(HttpEvalSession.this, Error.create(60016, "Result not json"), true);
                }
            }
        });
    }

    /* 执行feed请求，分块发送数据
     *
     * @param feedData 传入的recorder数据
     * @param end 标记是否为最后一块数据
     */
    private void feed(EvalMsg.Feed feedData, boolean end) {
        // Posts one audio chunk and handles any results the server attaches to the response. When
        // end is true, a response with no final result starts the fetch loop.
        JSONObject feedJson = new JSONObject();
        JSONObject fetchJson = new JSONObject();
        // The seq sent is this thread's current counter. It is advanced at the end of the method,
        // not when the response arrives.
        int seq = feedSeq.get();
        try {
            feedJson.put("seq", seq);
            feedJson.put("end", end ? 1 : 0);
            // midseq is the number of results cbManager has counted so far. It is sent along so
            // the server can send the mid results from that index on.
            fetchJson.put("midseq", cbManager.getResultCount());
        } catch (JSONException e) {
            XLog.d(HTTP_TAG, "HttpEvalSession-> feed: parse json exception = " + e.getMessage());
        }

        // The body has three form parts: feed (seq and end), fetch (midseq) and the raw bytes as
        // octet-stream. Each part has an empty filename.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("feed", "",
                        RequestBody
                                .create(MediaType.parse("application/json;charset=utf-8"),
                                        feedJson.toString()))
                .addFormDataPart("fetch", "",
                        RequestBody
                                .create(MediaType.parse("application/json;charset=utf-8"),
                                        fetchJson.toString()))
                .addFormDataPart("data", "",
                        RequestBody
                                .create(MediaType.parse("application/octet-stream"), feedData.data))
                .build();

        XLog.d(HTTP_TAG, "HttpEvalSession-> send: feed data, feed json =" + feedJson.toString());
        XLog.d(HTTP_TAG, "HttpEvalSession-> send: feed data, fetch json =" + fetchJson.toString());
        // For example: server/aieval/record/{recordId}/feed?ver=2&sdktun=1&accessToken=…, using
        // the ids stored by the init response.
        StringBuilder urlBuilder = new StringBuilder(server);
        urlBuilder
                .append("/aieval/record")
                .append("/")
                .append(recordId)
                .append("/feed")
                .append("?ver=2")
                .append("&sdktun=1")
                .append("&accessToken=")
                .append(accessToken);

        Request request = new Request.Builder()
                .url(urlBuilder.toString())
                .addHeader("Content-Type", "multipart/form-data")
                .post(requestBody)
                .build();

        // The call is asynchronous. Responses to several feeds can come back in any order and on
        // OkHttp threads.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> feed onFailure: request onFailure error = " + e.getMessage());
                destroy(HttpEvalSession.this, Error.create(60010, String.format("Network exception, message = %s", e.getMessage())), true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-200, a null body, empty text and non-JSON text end the session in the same
                // way as the init callback.
                if (response.code() != 200) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> feed onResponse: http server execute fail, http code = " + response.code());
                    response.close();
                    destroy(HttpEvalSession.this, Error.create(60021, "An unexpected HTTP status code"), true);
                    return;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> feed onResponse: response body is null");
                    destroy(HttpEvalSession.this, Error.create(900104, "Response body is null"), true);
                    return;
                }
                // 获取返回结果
                String resultText = responseBody.string();
                XLog.d(HTTP_TAG, "HttpEvalSession-> feed: result json = " + resultText);
                if (resultText.isEmpty()) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> feed: response body is empty");
                    destroy(HttpEvalSession.this, Error.create(60017, "Result is empty"), true);
                    return;
                }

                try {
                    // 处理返回结果
                    JSONObject json = new JSONObject(resultText);
                    int errId = json.optInt("errId", 0);
                    // A server error still counts as a server answer, so ioStatus becomes true.
                    // serverTimeMs is measured from the time Stop was handled.
                    if (errId != 0) {
                        cbManager.msgCallback(new EvalMsg.TextResult(resultText));

                        // 标记请求成功出错的已收到服务器返回
                        hReport.ioStatus = true;
                        // 统计服务器处理用时
                        hReport.serverTimeMs = System.currentTimeMillis() - serverStartTimestp;
                        destroy(HttpEvalSession.this, null, true);
                        return;
                    }

                    // 同步分阶段结果及最终结果处理
                    synchronized (cbManager) {
                        // Mid results are keyed by decimal index. The walk starts at the count
                        // already delivered and stops at the first missing or empty key. For
                        // example, with a count of 2 and keys "1", "2" and "3", it delivers "2"
                        // and "3", skips "1" and stops at "4".
                        JSONObject midJsonObj = json.optJSONObject("midResults");
                        if (midJsonObj != null) {
                            int seq = cbManager.getResultCount();
                            String midValue = midJsonObj.optString(String.valueOf(seq), null);
                            while (midValue != null && !midValue.isEmpty()) {
                                cbManager.callbackMidResult(String.valueOf(seq), midValue);
                                seq += 1;
                                midValue = midJsonObj.optString(String.valueOf(seq), null);
                            }
                        }

                        // A final result in any feed response, even one before Stop, delivers the
                        // result and ends the session.
                        JSONObject finalResultObj = json.optJSONObject("finalResult");
                        if (finalResultObj != null) {
                            String result = finalResultObj.toString();
                            cbManager.callbackFinalResult(result);
                            XLog.d(HTTP_TAG, "HttpEvalSession-> eval finish, final result = " + result);
                            // 标记识别成功、获取到结果
                            hReport.ioStatus = true;
                            // 统计服务器处理用时
                            hReport.serverTimeMs = System.currentTimeMillis() - serverStartTimestp;
                            destroy(HttpEvalSession.this, null, true);
                            return;
                        }
                    }

                    // 最后一包数据发送完成后开始fetch
                    if (end) {
                        // Only the end chunk's response starts fetching, and only when it carried
                        // no final result.
                        XLog.d(HTTP_TAG, "HttpEvalSession-> feed onResponse: end feed, start fetch");
                        fetch();
                    }

                } catch (JSONException e) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> feed onResponse: parse json exception = " + e.getMessage());
                    destroy(HttpEvalSession.this, Error.create(60016, "Result not json"), true);
                }
            }
        });

        // Set right after enqueue, so the next feed on this thread sends seq + 1. For example,
        // three chunks on a fresh thread send 0, 1 and 2, and the end chunk then sends 3.
        feedSeq.set(seq + 1);
    }

    /* 请求fetch接口，拉取识别结果
     */
    private void fetch() {
        // Polls for results. The query carries the delivered-result count as midseq, wait=10 as
        // given, and the access token.
        StringBuilder urlBuilder = new StringBuilder(server);
        urlBuilder
                .append("/aieval/record")
                .append("/")
                .append(recordId)
                .append("/fetch")
                .append("?ver=2")
                .append("&sdktun=1")
                .append("&midseq=").append(cbManager.getResultCount())
                .append("&wait=").append(10)
                .append("&accessToken=").append(accessToken);

        // The log line swaps the token value for *** so the token does not appear in logs.
        XLog.d(HTTP_TAG, "HttpEvalSession-> fetch: fetch data, real url ="
                + urlBuilder.toString().replace("&accessToken=" + accessToken, "&accessToken=***"));
        Request request = new Request.Builder()
                .url(urlBuilder.toString())
                .get()
                .build();

        // Each fetch is a separate asynchronous GET. A new one is scheduled only from this
        // callback, so at most one poll is outstanding at a time.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> fetch: request onFailure error = " + e.getMessage());
                destroy(HttpEvalSession.this, Error.create(60010, String.format("Network exception, message = %s", e.getMessage())), true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Failures are handled like the feed and init responses: each one ends the session
                // with a report.
                if (response.code() != 200) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> fetch response: http server execute fail, http code = " + response.code());
                    response.close();
                    destroy(HttpEvalSession.this, Error.create(60021, "An unexpected HTTP status code"), true);
                    return;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> fetch response: response body is null");
                    destroy(HttpEvalSession.this, Error.create(900104, "Response body is null"), true);
                    return;
                }

                // 获取返回结果
                String resultText = responseBody.string();
                XLog.d(HTTP_TAG, "HttpEvalSession-> fetch: result json = " + resultText);
                if (resultText.isEmpty()) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> fetch: response body is empty");
                    destroy(HttpEvalSession.this, Error.create(60017, "Result is empty"), true);
                    return;
                }

                try {
                    // 处理返回结果
                    JSONObject json = new JSONObject(resultText);
                    int errId = json.optInt("errId", 0);
                    // As in feed, a server error is passed to the caller raw, counted as a server
                    // answer, and ends the session.
                    if (errId != 0) {
                        cbManager.msgCallback(new EvalMsg.TextResult(resultText));

                        // 标记请求成功出错的已收到服务器返回
                        hReport.ioStatus = true;
                        // 统计服务器处理用时
                        hReport.serverTimeMs = System.currentTimeMillis() - serverStartTimestp;
                        destroy(HttpEvalSession.this, null, true);
                        return;
                    }

                    // Both the final and binary results are read first, but mid results are
                    // delivered before either one, so the caller sees them in index order.
                    JSONObject finalResultObj = json.optJSONObject("finalResult");
                    String binResultStr = json.optString("binResult", null);
                    // 分阶段结果处理
                    JSONObject midJsonObj = json.optJSONObject("midResults");
                    if (midJsonObj != null) {
                        // This uses the same index walk as in feed, under the same cbManager lock,
                        // as a late feed response can walk the mid results at the same time.
                        synchronized (cbManager) {
                            int seq = cbManager.getResultCount();
                            String midValue = midJsonObj.optString(String.valueOf(seq), null);
                            while (midValue != null && !midValue.isEmpty()) {
                                cbManager.callbackMidResult(String.valueOf(seq), midValue);
                                seq += 1;
                                midValue = midJsonObj.optString(String.valueOf(seq), null);
                            }
                        }
                    }

                    // The final result takes priority over the binary result. When neither is
                    // present, reFetchDelay schedules another fetch.
                    if (finalResultObj != null) {
                        String result = finalResultObj.toString();
                        XLog.d(HTTP_TAG, "HttpEvalSession-> fetch response: eval finish, final result = " + result);
                        cbManager.callbackFinalResult(result);

                        // 标记识别成功、获取到结果
                        hReport.ioStatus = true;

                        // 统计服务器处理用时
                        hReport.serverTimeMs = System.currentTimeMillis() - serverStartTimestp;
                        destroy(HttpEvalSession.this, null, true);
                    } else if (binResultStr != null) {
                        XLog.d(HTTP_TAG, "HttpEvalSession-> fetch response: bin finish, base64 result = " + binResultStr);
                        // binResult is Base64 text. Its UTF-8 bytes are decoded with
                        // Base64.DEFAULT, and the caller receives the raw bytes.
                        byte[] binBytes = Base64.decode(binResultStr.getBytes("UTF-8"), Base64.DEFAULT);
                        cbManager.msgCallback(new EvalMsg.BinaryResult(binBytes));

                        // 标记识别成功、获取到结果
                        hReport.ioStatus = true;

                        // 统计服务器处理用时
                        hReport.serverTimeMs = System.currentTimeMillis() - serverStartTimestp;
                        destroy(HttpEvalSession.this, null, true);
                    } else {
                        // 循环fetch
                        reFetchDelay();
                    }
                } catch (JSONException e) {
                    // Non-JSON text ends the session with 60016.
                    XLog.d(HTTP_TAG, "HttpEvalSession-> fetch: parse json exception = " + e.getMessage());
                    destroy(HttpEvalSession.this, Error.create(60016, "Result not json"), true);
                }
            }
        });
    }

    /* 请求release接口，告知服务器端本次识别已经完成，资源可以全部释放回收
     */
    private void releaseEval() {
        // Empty recordId and accessToken mean the init response never succeeded, so there is no
        // server record to free.
        if (recordId.isEmpty() && accessToken.isEmpty()) {
            XLog.d(HTTP_TAG, "HttpEvalSession-> releaseEval: no start success, not need release");
            return;
        }

        // destroy calls this after dispatcher().cancelAll(), so this new call is not cancelled by
        // that step.
        StringBuilder urlBuilder = new StringBuilder(server);
        urlBuilder
                .append("/aieval/record")
                .append("/")
                .append(recordId)
                .append("/release")
                .append("?ver=2")
                .append("&sdktun=1")
                .append("&accessToken=").append(accessToken);

        XLog.d(HTTP_TAG, "HttpEvalSession-> releaseEval: release, real url ="
                + urlBuilder.toString().replace("&accessToken=" + accessToken, "&accessToken=***"));
        Request request = new Request.Builder()
                .url(urlBuilder.toString())
                .get()
                .build();

        // Failures here are only logged. The session is already completed, so nothing else reacts
        // to them.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                XLog.d(HTTP_TAG, "HttpEvalSession-> releaseEval: onFailure error = " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-200 status or a null body is only logged, then the method returns.
                if (response.code() != 200) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> releaseEval: http server execute fail, http code = " + response.code());
                    return;
                }

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> releaseEval: response body is null");
                    return;
                }

                // 获取返回结果
                String result = responseBody.string();
                XLog.d(HTTP_TAG, "HttpEvalSession-> releaseEval: result json = " + result);
                try {
                    // 处理返回结果
                    JSONObject json = new JSONObject(result);
                    // A non-zero errId is logged with its error and errDomain fields. A parse
                    // failure is also only logged.
                    int errId = json.optInt("errId", 0);
                    if (errId != 0) {
                        String error = json.optString("error", "");
                        String errDomain = json.optString("errDomain", "");
                        XLog.d(HTTP_TAG, "HttpEvalSession-> releaseEval: error, errId = " + errId + " ,error = " + error + ", errDomain = " + errDomain);
                        return;
                    }
                } catch (JSONException e) {
                    XLog.d(HTTP_TAG, "HttpEvalSession-> releaseEval: parse json exception = " + e.getMessage());
                }
            }
        });
    }

    /* 延迟500ms后重新fetch以拉取最新结果
     */
    private void reFetchDelay() {
        // Each call cancels the previous Timer, which also stops its thread, before creating a new
        // one. The next fetch runs on that timer's thread 500 ms later.
        XLog.d(HTTP_TAG, "HttpEvalSession-> reFetchDelay: refetch scheduled");
        if (fetchTimer != null) {
            fetchTimer.cancel();
        }
        fetchTimer = new Timer();
        fetchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                XLog.d(HTTP_TAG, "HttpEvalSession-> reFetchDelay: refetch schedule start");
                fetch();
            }
        }, 500);
    }

    /* 识别销毁时调用，将相关资源全部释放
     *
     * @param s 操作的session
     * @param e 本次识别中存在的出错信息，如果无错为null
     * @param hasReport 是否需要上报健康信息
     */
    private synchronized void destroy(EvalSession s, Error e, boolean hasReport) {
        // Synchronized, and guarded by isCompleted. Cancelled calls and late callbacks re-enter
        // here after completed() and return at once, so teardown runs only once.
        if (isCompleted()) {
            XLog.d(HTTP_TAG, "HttpEvalSession-> destroy: session is completed");
            return;
        }

        // Marking the session completed first means that a call back into close or destroy from
        // the error callback returns early.
        completed();
        if (e != null) {
            // The error is delivered before cbManager.release(). A null error, as on success or a
            // server-side errId, sends no error callback.
            cbManager.errorCallback(e);
        }

        cbManager.release();
        // Drops feed and stop tasks that are still queued. The runnable passed in only logs.
        eventManager.cancel(() -> XLog.d(HTTP_TAG, "HttpEvalSession-> destroy: release event resource"));

        if (fetchTimer != null)
            fetchTimer.cancel();

        // Cancels every queued and running call. Their onFailure handlers reach destroy, which
        // returns early because the session is completed.
        okHttpClient.dispatcher().cancelAll();
        releaseEval();

        // Stops the Stop timeout, so it cannot fire after teardown. The report is filed last,
        // after all resources are released.
        stopTimeoutTm();
        if (hasReport)
            report();
    }

    /* 用于上报健康度
     */
    private synchronized void report() {
        // isReported makes this run only once per session. The report is stamped with the time it
        // is sent.
        if (!isReported) {
            this.hReport.reportTimestamp = System.currentTimeMillis();
            XLog.d(HTTP_TAG, "HttpEvalSession-> report: report tun, report = " + this.hReport);
            tun.sessionReport(hReport);
            this.isReported = true;
        }
    }
}
