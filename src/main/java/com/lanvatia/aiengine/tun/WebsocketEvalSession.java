/*
 * Runs one speech evaluation over an OkHttp websocket. send moves the session through connect,
 * start, feed and stop, and turns each message into a lambda queued on the event manager. The
 * socket is opened only when start arrives. Connect stores its app and sdk objects, start merges
 * them into its own payload, and start also stores the request object that open uses to build the
 * URL. SocketListener flushes the queue once the socket opens and runs a one-second operation
 * countdown. A final text result, any binary frame, a close or a failure ends the session through
 * destroy, which returns early once the session is completed.
 */
package com.lanvatia.aiengine.tun;

import com.lanvatia.aiengine.logbus.LogBus;
import com.lanvatia.aiengine.logbus.LogBusContext;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Websocket流程
 * 1、connect 缓存connect消息
 * 2、start 缓存start消息，并使用server进行open
 * 3、feed 加入发送队列
 * 4、stop 发送空包并启动服务端超时计时
 * 5、close 关闭会话
 */
class WebsocketEvalSession extends EvalSession {
    private final static String WS_TAG = "WebsocketEvalSession";
    /**
     * Read timeout and ping interval, in seconds, handed to the OkHttp builder in the constructor.
     */
    private final static int WS_DEFAULT_READ_TIMEOUT = 30;
    private final static int WS_DEFAULT_PING_INTERVAL = 30;
    /**
     * Start value of the per-second operation countdown, restored by resetOptTimeSec on every feed
     * and when the socket opens.
     */
    private final static int WS_DEFAULT_OPT_TIMEOUT = 60;
    private WebsocketEvalTun tun;
    // 测评session参数信息
    private int connectTimeout;
    /**
     * Seconds the stop timer waits for a result. On timeout it is also written, times 1000, as the
     * server time in the health report.
     */
    private int serverTimeout;
    private String server;

    // 评测服务所需资源信息
    private OkHttpClient okHttpClient;
    private WebSocket webSocket;
    private EvalEventManager eventManager;
    private EvalCallbackManager cbManager;

    // connect消息携带的app字段单独存放，start消息复用
    private JSONObject appJsonObject;
    // connect消息携带的sdk字段单独存放，start消息复用
    private JSONObject sdkJsonObject;
    // start消息携带的request字段单独存放，open时使用
    private JSONObject requestJsonObject;

    // 产生会话异常或成功后必上报的信息收集
    private volatile boolean isReported = false;
    /**
     * Filled by the listener callbacks and the stop timer, then handed to the tun by report.
     */
    private HealthyReport hReport = new HealthyReport();
    /**
     * Set in open; onOpen subtracts it from the current time to get the connect time in the health
     * report.
     */
    private long connStartTimestp;
    /**
     * Reset by every queued send, so serverTimeMs measures from the last frame sent to the final
     * result.
     */
    private long serverStartTimestp;
    // 操作超时剩余秒数
    private volatile int optTimeSec = WS_DEFAULT_OPT_TIMEOUT;
    /**
     * Lock for optTimeSec, shared by feed resets and the timer's decrement.
     */
    private Object optObject = new Object();

    private LogBusContext logBusContext;
    /**
     * Chooses between the wss and ws LogBus event ids, for example 19 or 7 after start and 15 or 3
     * on open.
     */
    private boolean isWss = false;

    /**
     * Token and core type appear in the LogBus reason strings. The three timestamps stay 0 until
     * start, stop and the stop send set them.
     */
    private String mTokenId;
    private String mCoreType;
    private long mStartTimeMillis;
    private long mStopTimeMillis;
    private long mStopCommitTimeMillis;

    WebsocketEvalSession(WebsocketEvalTun tun, EvalTun.TunProperties prop) {
        this.tun = tun;

        connectTimeout = prop.connectTimeout;
        serverTimeout = prop.serverTimeout;
        server = prop.server;
        if (server != null) {
            server = server.trim();
        }
        eventManager = new EvalEventManager();
        cbManager = new EvalCallbackManager(this);

        // 限制秒数，避免换算成毫秒后溢出
        if (connectTimeout > Integer.MAX_VALUE / 1000) {
            connectTimeout = Integer.MAX_VALUE / 1000;
        }
        // Pings go out every 30 seconds; the listener treats a SocketTimeoutException after
        // connecting as a pong timeout (60022).
        okHttpClient = new OkHttpClient().newBuilder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(WS_DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
            .pingInterval(WS_DEFAULT_PING_INTERVAL, TimeUnit.SECONDS)
            .build();
    }

    private void open() {
        String appKey = null;
        if (appJsonObject != null) {
            appKey = JsonUtil.getAndCheckStr(appJsonObject, "applicationId");
        }

        mCoreType = null;
        if (requestJsonObject != null) {
            mCoreType = JsonUtil.getAndCheckStr(requestJsonObject, "coreType");
        }
        String res = null;
        if (requestJsonObject != null) {
            res = JsonUtil.getAndCheckStr(requestJsonObject, "res");
        }
        StringBuilder urlBuilder = new StringBuilder(server);
        urlBuilder.append("/" + mCoreType);
        if (res != null && !res.isEmpty()) {
            urlBuilder.append("/" + res);
        }

        urlBuilder.append("?e=0");
        urlBuilder.append("&t=0");
        if (appKey != null && !appKey.isEmpty()) {
            urlBuilder.append("&appKey=" + appKey);
        }
        XLog.d(WS_TAG, WS_TAG + "-> open: open real url is " + urlBuilder.toString());
        Request request = new Request.Builder().url(urlBuilder.toString()).build();
        SocketListener socketListener = new SocketListener();

        this.connStartTimestp = System.currentTimeMillis();
        String userId = "";
        if (appJsonObject != null) {
            userId = JsonUtil.getAndCheckStr(appJsonObject, "userId");
        }
        // The log context created here is the one every later LogBus event of this session uses.
        this.logBusContext = LogBusContext.create(appKey, userId, 1);
        LogBus.getInstance().postEvent(this.logBusContext, 0, "");
        // The socket is kept so queued sends can use it; destroy skips the close while this field
        // is still null.
        webSocket = okHttpClient.newWebSocket(request, socketListener);
    }

    @Override
    public synchronized void send(final EvalMsg m) {
        if (m == null) {
            XLog.d(WS_TAG, WS_TAG + "-> send: msg is null");
            return;
        }

        if (isCompleted()) {
            XLog.d(WS_TAG, WS_TAG + "-> send: eval completed");
            return;
        }

        if (m instanceof EvalMsg.Connect) {
            // The state moves before the payload is checked, so a connect that fails validation
            // still ends the session.
            if (!moveToState(State.CONNECTED)) {
                XLog.d(WS_TAG, WS_TAG + "-> send connect: interface calls in the wrong order, " +
                    "evalLifecycle = " + getCurrentState());
                destroy(this, Error.create(60011, "Interface calls in the wrong order"), false);
                return;
            }
            EvalMsg.Connect connectMsg = (EvalMsg.Connect) m;
            if (connectMsg.json == null) {
                XLog.d(WS_TAG, WS_TAG + "-> send: connect msg text is null");
                destroy(this, Error.create(900102, "Send msg text is null"), false);
                return;
            }

            if (server == null || server.isEmpty()) {
                XLog.d(WS_TAG, WS_TAG + "-> open: server is empty");
                destroy(this, Error.create(900106, "Server not specified"), false);
                return;
            }
            if (!(server.startsWith("ws://") || server.startsWith("wss://"))) {
                XLog.d(WS_TAG, WS_TAG + "-> open: invalid server url");
                destroy(this, Error.create(900107, "Invalid server url"), false);
                return;
            }
            isWss = server.startsWith("wss://");

            XLog.d(WS_TAG, WS_TAG + "-> send: send connect msg, connectMsg = " + connectMsg.json.toString());
            String connJsonStr = "";
            try {
                // 添加cmd字段之前，把connect消息体里的app，sdk字段取出保存以备start消息使用
                JSONObject connJsonObj = connectMsg.json;
                JSONObject appObj = connJsonObj.optJSONObject("app");
                JSONObject sdkObj = connJsonObj.optJSONObject("sdk");
                if (appObj != null) {
                    this.appJsonObject = appObj;
                }
                if (sdkObj != null) {
                    // protocol 1 is written into the caller's sdk object, and start later reuses
                    // that same object.
                    sdkObj.put("protocol", 1);
                    this.sdkJsonObject = sdkObj;
                }

                // Produces {"cmd":"connect","param":<connect json>}, which sits in the queue until
                // the socket opens.
                JSONObject cJsonObj = new JSONObject();
                cJsonObj.put("cmd", "connect");
                cJsonObj.put("param", connJsonObj);
                connJsonStr = cJsonObj.toString();
            } catch (JSONException e) {
                XLog.d(WS_TAG, "HttpEvalSession-> send: connect json parse error");
                destroy(this, Error.create(60001, "Parse json param faild"), false);
                return;
            }

            final String jsonStr = connJsonStr;
            // Queued lambdas run only after onOpen, in offer order. They return EVENT_NEXT when the
            // send is accepted and EVENT_END when it is not.
            eventManager.offer(() -> {
                XLog.d(WS_TAG, WS_TAG + "-> send: send connect msg, requestJson = " + jsonStr);
                serverStartTimestp = System.currentTimeMillis();
                return webSocket.send(jsonStr) ? EvalEventManager.EVENT_NEXT : EvalEventManager.EVENT_END;
            });
        } else if (m instanceof EvalMsg.Start) {
            if (!moveToState(State.STARTED)) {
                XLog.d(WS_TAG, WS_TAG + "-> send start: interface calls in the wrong order, " +
                    "evalLifecycle = " + getCurrentState());
                destroy(this, Error.create(60011, "Interface calls in the wrong order"), false);
                return;
            }
            EvalMsg.Start startMsg = (EvalMsg.Start) m;
            if (startMsg.json == null) {
                XLog.d(WS_TAG, WS_TAG + "-> send: start msg text is null");
                destroy(this, Error.create(900102, "Send msg text is null"), false);
                return;
            }
            XLog.d(WS_TAG, WS_TAG + "-> send: send start msg, startMsg = " + startMsg.json.toString());
            String startJson = "";
            try {
                JSONObject startObj = startMsg.json;
                // A top-level tokenId is kept for reason strings and copied into the request when
                // the request has none.
                mTokenId = JsonUtil.getAndCheckStr(startObj, "tokenId");

                JSONObject requestObj = startObj.optJSONObject("request");
                // A missing request object is reported with the same code as a missing core type.
                if (requestObj == null) {
                    XLog.d(WS_TAG, WS_TAG + "-> open: coreType is empty");
                    destroy(this, Error.create(900100, "Coretype not specified"), false);
                    return;
                }
                String coreType = JsonUtil.getAndCheckStr(requestObj, "coreType");
                if (coreType == null || coreType.isEmpty()) {
                    XLog.d(WS_TAG, WS_TAG + "-> open: coreType is empty");
                    destroy(this, Error.create(900100, "Coretype not specified"), false);
                    return;
                }

                String reqTokenId = requestObj.optString("tokenId", null);
                if (reqTokenId == null && mTokenId != null) {
                    requestObj.put("tokenId", mTokenId);
                }

                JSONObject appObj = startObj.optJSONObject("app");
                // app from connect is used only when start has none, while a stored sdk always
                // replaces the one in start.
                if (appObj == null && appJsonObject != null) {
                    startObj.put("app", appJsonObject);
                }
                if (sdkJsonObject != null) {
                    startObj.put("sdk", sdkJsonObject);
                }

                // Kept for open, which reads coreType and res from it.
                this.requestJsonObject = requestObj;

                JSONObject cJsonObject = new JSONObject();
                cJsonObject.put("cmd", "start");
                cJsonObject.put("param", startObj);
                startJson = cJsonObject.toString();
            } catch (JSONException e) {
                XLog.d(WS_TAG, "HttpEvalSession-> send: start json parse error");
                destroy(this, Error.create(60001, "Parse json param faild"), false);
                return;
            }

            this.mStartTimeMillis = System.currentTimeMillis();

            final String json = startJson;
            // Queued behind the connect frame, so once onOpen flushes the queue the server
            // receives connect and then start.
            eventManager.offer(() -> {
                XLog.d(WS_TAG, WS_TAG + "-> send: send start msg, requestJson = " + json);
                serverStartTimestp = System.currentTimeMillis();
                return webSocket.send(json) ? EvalEventManager.EVENT_NEXT : EvalEventManager.EVENT_END;
            });
            // The socket is opened only here, after both frames are queued.
            open();
            LogBus.getInstance().postEvent(this.logBusContext, this.isWss ? 19 : 7, "");
        } else if (m instanceof EvalMsg.Feed) {
            // Feed does not change state, so any feed outside STARTED, including one after stop,
            // ends the session.
            if (getCurrentState() != State.STARTED) {
                XLog.d(WS_TAG, WS_TAG + "-> send feed: interface calls in the wrong order, " +
                    "evalLifecycle = " + getCurrentState());
                destroy(this, Error.create(60011, "Interface calls in the wrong order"), false);
                return;
            }

            // The countdown is reset before the empty check, so empty feeds still keep the session
            // alive.
            resetOptTimeSec();
            final EvalMsg.Feed feedData = (EvalMsg.Feed) m;
            if (feedData.data == null || feedData.data.length == 0) {
                XLog.d(WS_TAG, WS_TAG + "-> send: feed data is null or empty");
                return;
            }

            eventManager.offer(() -> {
                XLog.d(WS_TAG, WS_TAG + "-> send: feed data, data length = " + feedData.data.length);
                serverStartTimestp = System.currentTimeMillis();
                return webSocket.send(ByteString.of(feedData.data)) ? EvalEventManager.EVENT_NEXT : EvalEventManager.EVENT_END;
            });
        } else if (m instanceof EvalMsg.Stop) {
            // A second stop or a stop before start fails this transition.
            if (!moveToState(State.STOPED)) {
                XLog.d(WS_TAG, WS_TAG + "-> send stop: interface calls in the wrong order, " +
                        "evalLifecycle = " + getCurrentState());
                destroy(this, Error.create(60011, "Interface calls in the wrong order"), false);
                return;
            }
            this.mStopTimeMillis = System.currentTimeMillis();

            XLog.d(WS_TAG, WS_TAG + "-> send stop msg: start timeout timer");

            // 启动服务端超时计时
            stopAndReStartTimeoutTm(s -> {
                XLog.d(WS_TAG, WS_TAG + "-> startTimeoutTimer: timeout timer execute");
                LogBus.getInstance().postEvent(this.logBusContext, 29, this.createNetFailReason(60014));
                LogBus.getInstance().postEvent(this.logBusContext, 1001, "token=" + this.mTokenId);
                hReport.serverTimeMs = ((long) serverTimeout) * 1000;
                destroy(this, Error.create(60014, "Server timeout"), true);
            }, serverTimeout);

            // 先发送 stop 包再等待结果
            eventManager.offer(() -> {
                XLog.d(WS_TAG, WS_TAG + "-> send: send stop msg, stopMsg = " + m);
                serverStartTimestp = System.currentTimeMillis();
                this.mStopCommitTimeMillis = System.currentTimeMillis();
                // An empty binary frame marks the end of the audio for the server. This lambda
                // returns EVENT_END whether or not the send succeeds.
                webSocket.send(ByteString.EMPTY);
                return EvalEventManager.EVENT_END;
            });
        } else {
            // Other message types are only logged and leave the state unchanged.
            XLog.d(WS_TAG, WS_TAG + "-> send: Unsupported msg type");
        }
    }

    @Override
    public void close() {
        XLog.d(WS_TAG, WS_TAG + "-> close: activeClose close");
        destroy(this, null, false);
    }

    /**
     * connected tells failures before the handshake from failures after it.
     */
    private final class SocketListener extends WebSocketListener {
        private volatile boolean connected = false;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);

            // A session ended before the handshake finished, for example by close, ignores the
            // open.
            if (isCompleted()) {
                XLog.d(WS_TAG, WS_TAG + "-> SocketListener onOpen: eval completed");
                return;
            }

            LogBus.getInstance().postEvent(logBusContext, isWss ? 15 : 3, "");
            XLog.d(WS_TAG, WS_TAG + "-> WebSocketListener: webSocket onOpen");

            // Flushes the frames queued by send before the socket opened.
            eventManager.run();

            connected = true;

            hReport.connectStatus = true;
            hReport.connectTimeMs = System.currentTimeMillis() - connStartTimestp;
            resetOptTimeSec();

            // 每秒递减操作计数，归零时判定操作超时
            // destroy is called outside optObject: a feed holds the session lock while it waits
            // for optObject.
            startTimeoutTm(s -> {
                boolean timeout;
                synchronized (optObject) {
                    optTimeSec--;
                    timeout = optTimeSec == 0;
                }
                if (timeout) {
                    XLog.d(WS_TAG, WS_TAG + "-> startTimeoutTimer: opt timeout timer execute");
                    destroy(WebsocketEvalSession.this, Error.create(900105, "Websocket operation timeout"), false);
                }
            }, 1, 1);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            XLog.d(WS_TAG, WS_TAG + "-> WebSocketListener: webSocket onMessage");

            if (text == null || text.isEmpty()) {
                return;
            }
            cbManager.msgCallback(new EvalMsg.TextResult(text));

            int eof = 0;
            int errId = 0;
            try {
                JSONObject jsonObject = new JSONObject(text);
                eof = jsonObject.optInt("eof", 0);
                errId = jsonObject.optInt("errId", 0);
            } catch (Exception e) {
                XLog.d(WS_TAG, WS_TAG + "-> WebSocketListener: webSocket parse result error");
                LogBus.getInstance().postEvent(logBusContext, 1000, "");
                destroy(WebsocketEvalSession.this, Error.create(60016, "Result not json"), true);
                return;
            }

            if (errId != 0 || eof == 1) {
                LogBus.getInstance().postEvent(logBusContext, 1000, "");

                hReport.serverTimeMs = (System.currentTimeMillis() - serverStartTimestp);
                hReport.ioStatus = true;

                destroy(WebsocketEvalSession.this, null, true);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            XLog.d(WS_TAG, WS_TAG + "-> WebSocketListener: webSocket onMessage");

            LogBus.getInstance().postEvent(logBusContext, 1000, "");
            cbManager.msgCallback(new EvalMsg.BinaryResult(bytes.toByteArray()));

            hReport.serverTimeMs = (System.currentTimeMillis() - serverStartTimestp);
            hReport.ioStatus = true;

            destroy(WebsocketEvalSession.this, null, true);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            XLog.d(WS_TAG, WS_TAG + "-> WebSocketListener: webSocket onClosing, code = " + code + " , reason = " + reason);

            LogBus.getInstance().postEvent(logBusContext, isWss ? 17 : 5, "");
            destroy(WebsocketEvalSession.this, null, true);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            XLog.d(WS_TAG, WS_TAG + "-> WebSocketListener: webSocket onClosed");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            XLog.d(WS_TAG, WS_TAG + "-> WebSocketListener: webSocket onFailure, throwable = " + t);

            Error error = null;
            if (!isCompleted()) {
                if (connected == false) {
                    if (response == null) {
                        error = Error.create(60010, String.format("Network exception, message = %s", t.toString()));
                        LogBus.getInstance().postEvent(logBusContext, isWss ? 16 : 4, createReason(webSocket, 60010, "http response is null"));
                        LogBus.getInstance().postEvent(logBusContext, 29, createNetFailReason(60010));
                    } else {
                        error = Error.create(60027, String.format("Websocket handshake faild, error = %s", t.toString()));
                        LogBus.getInstance().postEvent(logBusContext, isWss ? 16 : 4, createReason(webSocket, 60027, "upgrade http to websocket fail"));
                        LogBus.getInstance().postEvent(logBusContext, 29, createNetFailReason(60027));
                    }

                    hReport.connectStatus = false;
                } else {
                    // This check must come before IOException, because SocketTimeoutException is
                    // an IOException subclass.
                    if (t instanceof SocketTimeoutException) {
                        error = Error.create(60022, "Websocket pong timeout");
                        LogBus.getInstance().postEvent(logBusContext, 29, createNetFailReason(60022));
                    } else if (t instanceof IOException) {
                        error = Error.create(60010, String.format("Network exception, message = %s", t.toString()));
                        LogBus.getInstance().postEvent(logBusContext, 29, createNetFailReason(60010));
                    } else {
                        error = Error.create(900103, String.format("Other exception, error = %s", t.toString()));
                    }
                }
            } else {
                XLog.d(WS_TAG, WS_TAG + "-> WebSocketListener: session is completed, don't callback");
            }

            destroy(WebsocketEvalSession.this, error, true);
        }
    }

    private void resetOptTimeSec() {
        synchronized (optObject) {
            this.optTimeSec = WS_DEFAULT_OPT_TIMEOUT;
        }
    }

    /**
     * Marks the session completed first, so any later callbacks or timers return early. It
     * delivers the error before the callback manager is released, then cancels the queue, closes
     * the socket with code 1000 and stops the timers. hasReport is false for close, validation
     * errors and the operation timeout.
     */
    private synchronized void destroy(EvalSession s, final Error e, boolean hasReport) {
        if (isCompleted()) {
            XLog.d(WS_TAG, WS_TAG + "-> destroy: session is completed");
            return;
        }

        completed();

        if (e != null) {
            cbManager.errorCallback(e);
        }
        cbManager.release();

        eventManager.cancel(() -> {
            XLog.d(WS_TAG, WS_TAG + "-> destroy: release event resource");
        });

        // 关闭websocket连接
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
        stopTimeoutTm();

        if (hasReport) {
            report();
        }

    }

    // 内部保护每个会话只会上报一次
    private synchronized void report() {
        if (!isReported) {
            hReport.reportTimestamp = System.currentTimeMillis();
            XLog.d(WS_TAG, WS_TAG + "-> report: report tun, report = " + hReport);
            tun.sessionReport(hReport);
            isReported = true;
        }
    }

    /**
     * Takes the listener's webSocket, as a failure can arrive before open has assigned the field.
     * Missing token and core values are written as empty text.
     */
    private String createReason(WebSocket webSocket, int errorId, String msg) {
        String reasonFormat = "net error, errId=%d, msg=%s, token=%s, core=%s, start=%d, stop=%d, stop_commit=%d, host=%s, port=%d";
        String tokenId = mTokenId == null ? "" : mTokenId;
        String core = mCoreType == null ? "" : mCoreType;
        long start = mStartTimeMillis;
        long stop = mStopTimeMillis;
        long stopCommit = mStopCommitTimeMillis;
        // OkHttp stores ws and wss URLs as http and https, so the port is the scheme's default
        // unless one is given.
        HttpUrl url = webSocket.request().url();
        String host = url.host();
        int port = url.port();
        return String.format(reasonFormat, errorId, msg, tokenId, core, start, stop, stopCommit, host, port);
    }

    /**
     * Gives "core, errorId", for example "c, 60010". With no core type it gives an empty string,
     * with no id.
     */
    private String createNetFailReason(int errorId) {
        return mCoreType == null ? "" : mCoreType + ", " + errorId;
    }
}
