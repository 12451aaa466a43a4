/*
 * Wraps a native evaluation engine (CommonSdk) and a voice-activity detector (Vad), both built
 * from one JSON config, plus an optional set of cloud tunnels. create() builds the engine on a new
 * thread and reports the result through CreateCallback. start, feed, stop, cancel and destroy each
 * lock on the instance and act on the single current Eval; cancel and destroy also cancel every
 * eval held in the EvalContainer. Static helpers ask the native layer for the device id, serial
 * number, provision data and MAC address through zero-filled byte buffers, and serial numbers are
 * cached in a file per appKey. Each public call records its input and its result through LogUpper.
 */
package com.lanvatia.aiengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvatia.AIEngine;
import com.lanvatia.aiengine.inner.AILog;
import com.lanvatia.aiengine.inner.CommonSdk;
import com.lanvatia.aiengine.inner.ErrIdException;
import com.lanvatia.aiengine.inner.FUN;
import com.lanvatia.aiengine.tun.JsonUtil;
import com.lanvatia.aiengine.inner.LogUpper;
import com.lanvatia.aiengine.inner.Vad;
import com.lanvatia.aiengine.tun.EvalTun;
import com.lanvatia.aiengine.tun.EvalTunSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**评测引擎
 *
 * <h2>Engine API 说明</h2>
 * <p>Engine的几个静态方法可以在任意线程调用, 其他方法通常应该在同一个线程(engine是线程安全的，对方法加了锁，可以放心在任何线程调用)</p>
 */
public final class Engine {

    /**
     * Shared SDK description; create() sends its version string to the native layer before any
     * engine exists.
     */
    public static final SdkInfo sdkInfo = SdkInfo.singleton();
    /**
     * Tag for every AILog line written by this class.
     */
    public static final String LOG_TAG = "lanvatia";

    ///////////////////////////////////// 用户使用方法

    private final EvalContainer mEvalContainer = new EvalContainer();

    /**
     * Native engine wrapper: aiengine_new in the constructor, aiengine_delete in destroy,
     * aiengine_cancel_all in cancel; its cEngine() handle is passed to aiengine_opt by the static
     * helpers.
     */
    private final CommonSdk mInnerEgn = new CommonSdk();
    /**
     * Created by vadNew(cfg) right after the native engine and released by vadDelete in destroy.
     */
    private final Vad mInnerVad = new Vad();
    /**
     * The same JSONObject the caller passed to create, held by reference; a later change by the
     * caller is visible through cfgJson().
     */
    private final JSONObject mCfgJson;
    /**
     * Null when the config has no "cloud" object or when its "enable" is 0.
     */
    private final @Nullable
    EvalTunSet mEvalTunSet;

    /**
     * Package-private accessors give same-package code the engine's parts without making them
     * public.
     */
    EvalContainer evalContainer() {
        return mEvalContainer;
    }

    CommonSdk innerEgn() {
        return mInnerEgn;
    }

    Vad innerVad() {
        return mInnerVad;
    }

    EvalTunSet evalTunSet() {
        return mEvalTunSet;
    }

    JSONObject cfgJson() {
        return mCfgJson;
    }

    /**
     * Both methods run on the worker thread that create starts, not on the caller's thread. At
     * most one of them is called per create.
     */
    public interface CreateCallback {
        /**创建成功时回调
         * @param engine 引擎
         */
        void onSuccess(Engine engine);

        /**创建失败时回调
         * @param error 错误值
         */
        void onFail(RetValue error);
    }

    /**
     * Returns at once; the engine is built on a new thread. A null context or cfg does not throw
     * here: the constructor turns it into error 900002, delivered through onFail.
     */
    public static void create(final Context context, final JSONObject cfg, final CreateCallback callback) {

        {
            String cfgTxt = null;
            if (null != cfg) {
                cfgTxt = cfg.toString();
            }
            AILog.i(LOG_TAG, "Engine.create(): " + cfgTxt);
        }

        // Runs before the first LogUpper.append below, so the log sink already has the appKey and
        // device id when the create entry is added.
        _LogUpperPresetOnce(context, cfg);
        {
            String cfgTxt = null;
            if (null != cfg) {
                cfgTxt = cfg.toString();
            }
            LogUpper.singleton().append("Engine.create", ((null == cfgTxt) ? "null" : cfgTxt));

            // The version is sent as UTF-8 bytes with their exact length, using handle 0 because
            // no native engine exists yet.
            byte[] versionWrap = sdkInfo.version.getBytes(FUN.UTF8_CHARSET);
            AIEngine.aiengine_opt(0, AIEngine.AIENGINE_OPT_SET_VERSION_WRAP, versionWrap, versionWrap.length);
        }

        // Building the engine on its own thread keeps native initialisation off the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Engine engine = null;
                try {
                    // A 128-byte buffer for the native device id; only the bytes up to the length
                    // FUN.strLen reports are decoded.
                    byte[] deviceid = new byte[128];
                    {
                        // 获取deviceid
                        AIEngine.aiengine_get_device_id(deviceid, context);
                        String deviceStr = new String(deviceid, 0, FUN.strLen(deviceid, deviceid.length), FUN.UTF8_CHARSET);
                        if (null != deviceStr) {
                            LogUpper.singleton().append("Before Engine.create", "deviceid :" + deviceStr);
                        }
                        // Built between two device-id reads, so the log holds the id as seen both
                        // before and after native initialisation.
                        engine = new Engine(context, cfg);
                    }
                    AILog.i(Engine.LOG_TAG, "create engine success <" + engine.hashCode() + ">");
                    LogUpper.singleton().append("Engine.create_cb", "ok");
                    {
                        // 获取deviceid
                        deviceid[0] = 0;
                        AIEngine.aiengine_get_device_id(deviceid, context);
                        String result = new String(deviceid, 0, FUN.strLen(deviceid, deviceid.length), FUN.UTF8_CHARSET);
                        if (null != result) {
                            LogUpper.singleton().append("Before Engine.create", "deviceid :" + result);
                        }
                    }
                    // Runs on this worker thread; a callback that must touch UI state has to
                    // switch threads itself.
                    if (null != callback) {
                        callback.onSuccess(engine);
                    }
                } catch (ErrIdException ex) {
                    // The error id, message and cause of the ErrIdException are carried into the
                    // RetValue handed to onFail.
                    RetValue retv = RetValue.err(ex.errId, ex.error, ex.getCause());
                    {
                        AILog.e(Engine.LOG_TAG, "create engine fail: " + retv.toString());
                        LogUpper.singleton().append("Engine.create_cb", retv.toString());
                    }
                    if (null != callback) {
                        callback.onFail(retv);
                    }
                }
            }
        }).start();
    }

    /**
     * Guards the flag below, so the LogUpper preset happens once per process however many engines
     * are created.
     */
    private final static Object _LogUpperPresetLock = new Object();
    /**
     * Once true it is never reset; an appKey in a later create is ignored. For example, create
     * with appKey A, then with B: LogUpper keeps A.
     */
    private static boolean _LogUpperDidPreset = false;

    /**
     * A JSONException on "appKey" is swallowed; the device id is still set and the flag still
     * becomes true, so no later config can supply the key.
     */
    private static void _LogUpperPresetOnce(Context context, JSONObject cfg) {
        LogUpper upper = LogUpper.singleton();
        synchronized (_LogUpperPresetLock) {
            if (!_LogUpperDidPreset) {
                try {
                    if (null != cfg && cfg.has("appKey")) {
                        String key = cfg.getString("appKey");
                        upper.setAppKey(key);
                    }
                } catch (JSONException ignored) {
                }
                upper.setDeviceId(getDeviceId(context));
                _LogUpperDidPreset = true;
            }
        }
    }

    /**
     * Order matters: the arguments are checked first, then the native engine and VAD are created,
     * and only then are the fields set. If aiengine_new throws, no VAD is created and the
     * half-built object is never handed to the caller.
     */
    private Engine(Context context, JSONObject cfg) throws ErrIdException {
        if (null == context) {
            throw ErrIdException.e(900002, "the argument 'context' is null");
        }

        if (null == cfg) {
            throw ErrIdException.e(900002, "the argument 'cfg' is null");
        }

        // Android's JSONObject.toString() returns null when encoding fails instead of throwing,
        // hence error 900003.
        String cfgTxt = cfg.toString();
        if (null == cfgTxt) {
            throw ErrIdException.e(900003, "make cfg-text fail: encode json to string fail");
        }

        mInnerEgn.aiengine_new(cfgTxt, context);
        mInnerVad.vadNew(cfg);
        mCfgJson = cfg;
        mEvalTunSet = createEvalTunSet(cfg);
        return;
    }

    /**
     * Missing "cloud" gives null. "enable" defaults to 1, so {"cloud":{}} turns tunnels on with
     * the default server, connectTimeout 20 and serverTimeout 60, while {"cloud":{"enable":0}}
     * gives null.
     */
    @Nullable
    private static EvalTunSet createEvalTunSet(@NonNull JSONObject cfg)  {
        JSONObject tunCfg = cfg.optJSONObject("cloud");
        if (tunCfg != null && tunCfg.optInt("enable", 1) != 0) {
            AILog.i(LOG_TAG, "Engine.Engine(): create tunset");

            // A null or whitespace-only "server" falls back to the built-in websocket address; a
            // given address is trimmed before use.
            String server = JsonUtil.getAndCheckStr(tunCfg, "server");
            if (server == null || server.trim().isEmpty()) server = "wss://cloud.lanvatia.com";
            // Timeouts are in seconds, per the builder comments below; a missing key takes the
            // default.
            int connectTimeout = tunCfg.optInt("connectTimeout", 20);
            // This assigns a public static field, so the last engine created sets the timeout that
            // every reader sees. This engine's tuns take the local copy.
            final int serverTimeout = tunCfg.optInt("serverTimeout", 60);
            tunServerTimeout = serverTimeout;

            // 新建evaltun，设置服务器
            EvalTun.Builder wsBuilder = new EvalTun.Builder("websocket", "websocket")
                    .setServer(server.trim()) // 设置服务器地址，需要注意，使用wss作为前缀进行安全传输
                    .setConnectTimeout(connectTimeout) // 设置连接服务器的超市时间，默认20秒
                    .setServerTimeout(serverTimeout);   // 设置等待服务器返回结果的超时时间，默认60秒

            // The websocket tunnel is added to the set first and the http tunnel second.
            EvalTun wsTun = wsBuilder.build();

            // 新建evaltun，设置服务器
            EvalTun.Builder httpBuilder = new EvalTun.Builder("http", "http")
                    .setServer("https://eval.cloud.lanvatia.com")
                    .setConnectTimeout(connectTimeout)
                    .setServerTimeout(serverTimeout);

            EvalTun httpTun = httpBuilder.build();

            // A null from build() ends construction with NullPointerException rather than storing
            // a null tunnel.
            EvalTunSet evalTunSet = new EvalTunSet();
            evalTunSet.add(Objects.requireNonNull(wsTun));
            evalTunSet.add(Objects.requireNonNull(httpTun));
            return evalTunSet;
        }
        return null;
    }

    // 当前评测, start/feed/stop/cancel 均在锁内访问
    Eval _curEval = null;
    /**
     * Logs the parameters, then under the lock refuses if destroyed (900006) or if the current
     * eval is neither stopped nor terminated (900005). It then picks the eval type from audioSrc
     * and starts it. Only a start that returns errId 0 becomes the current eval. kbufTokenId must
     * be non-null, because it is logged after a successful start.
     */
    public RetValue start(final Context context,
                          final AudioSrc audioSrc,
                          final StringBuilder kbufTokenId,
                          final JSONObject param,
                          final EvalResultListener resListener) {

        AILog.i(LOG_TAG, "Engine.start()");

        {
            String paramTxt = null;
            if (null != param) {
                paramTxt = param.toString();
            }
            LogUpper.singleton().append("Engine.start", ((null == paramTxt) ? "null" : paramTxt));
        }

        synchronized (this) {
            if (mDestroyed) {
                RetValue r = RetValue.err(900006, "don't call 'start' after engine destroyed");
                LogUpper.singleton().append("Engine.start_ret", r.toString());
                return r;
            }

            // A stopped or terminated previous eval does not block a new start; it is only dropped
            // from _curEval.
            if (null != _curEval) {
                if (!_curEval.isStopped()) {
                    if (!_curEval.isTerminated()) {
                        RetValue r = RetValue.err(900005, "don't call 'start' repeatedly");
                        LogUpper.singleton().append("Engine.start_ret", r.toString());
                        return r;
                    }
                }
            }
            // Cleared before the new eval is built, so a failed start leaves no current eval, and
            // feed or stop then return 900005.
            _curEval = null;

            // A null source means the caller feeds audio itself, the same as passing
            // AudioSrc.OuterFeed.
            AudioSrc audioSrc2 = audioSrc;
            if (null == audioSrc2) {
                audioSrc2 = new AudioSrc.OuterFeed();
            }

            Eval eval;
            if (audioSrc2 instanceof AudioSrc.OuterFeed) {
                eval = new EvalByFeed(this, context);
            } else if (audioSrc2 instanceof AudioSrc.InnerRecorder) {
                AudioSrc.InnerRecorder inner = (AudioSrc.InnerRecorder)audioSrc2;
                // The recorder source is passed to EvalByRecord, which receives it along with this
                // engine.
                eval = new EvalByRecord(this, inner, context);
            } else {
                // Any other AudioSrc subtype is refused with 900002 and leaves no current eval.
                RetValue r = RetValue.err(900002, "the argument 'audioSrc' is in invalid type");
                LogUpper.singleton().append("Engine.start_ret", r.toString());
                return r;
            }

            RetValue ret = eval.start(context, kbufTokenId, param, resListener);
            if (0 != ret.errId) {
                LogUpper.singleton().append("Engine.start_ret", ret.toString());
                return ret;
            }
            _curEval = eval;
            LogUpper.singleton().append("Engine.start_ret", "ok " + kbufTokenId.toString());
            return ret;
        }
    }

    /**向引擎喂入音频数据
     * @param data 音频数据
     * @param size 音频数据大小
     */
    public RetValue feed(byte[] data, int size) {

        AILog.i(LOG_TAG, "Engine.feed()");

        synchronized (this) {
            // Returns 900005 before a successful start and also after cancel, which clears
            // _curEval. After stop, _curEval remains, so the call goes to the stopped eval and
            // that eval decides the result.
            if (null == _curEval) {
                return RetValue.err(900005, "don't call 'feed' before start ok");
            }

            // Neither size nor data is checked here; both go straight to the current eval.
            return _curEval.feed(data, size);
        }
    }

    /**停止评测*/
    public RetValue stop() {

        // stop leaves _curEval in place. A second stop reaches the same eval again, and start
        // accepts a new evaluation once that eval reports stopped.
        AILog.i(LOG_TAG, "Engine.stop()");
        LogUpper.singleton().append("Engine.stop", null);

        synchronized (this) {
            if (null == _curEval) {
                RetValue r = RetValue.err(900005, "don't call 'stop' before start ok");
                LogUpper.singleton().append("Engine.stop_ret", r.toString());
                return r;
            }

            RetValue ret = _curEval.stop();
            if (0 != ret.errId) {
                LogUpper.singleton().append("Engine.stop_ret", ret.toString());
                return ret;
            }

            LogUpper.singleton().append("Engine.stop_ret", "ok");
            return ret;
        }
    }

    /**取消评测 */
    public void cancel() {
        // Returns nothing and needs no running eval. It cancels the current eval and every eval
        // still held by the container, empties the container, then asks the native engine to
        // cancel all work.
        AILog.i(LOG_TAG, "Engine.cancel()");
        LogUpper.singleton().append("Engine.cancel", null);

        synchronized (this) {
            if (null != _curEval) {
                _curEval.cancel();
                _curEval = null;
            }
            // The container's evals are walked through getBackupOfEvals, and each one besides the
            // current eval gets cancel().
            for (Eval eval : mEvalContainer.getBackupOfEvals()) {
                if (eval == _curEval) continue;
                eval.cancel();
            }
            mEvalContainer.removeAll();
            // Runs after the Java-side evals are cancelled and removed, so the native engine is
            // cancelled last.
            mInnerEgn.aiengine_cancel_all();
            LogUpper.singleton().append("Engine.cancel_ret", null);
            return;
        }
    }

    /**
     * Works only once: the first call cancels all evals, deletes the native engine and then the
     * VAD, and sets mDestroyed. Later calls only log and flush.
     */
    public void destroy() {
        AILog.i(LOG_TAG, "Engine.destroy()");
        LogUpper.singleton().append("Engine.destroy", null);

        synchronized (this) {
            if (!mDestroyed) {
                AILog.i(LOG_TAG, "destroy engine <" + hashCode() + ">");
                if (null != _curEval) {
                    _curEval.cancel();
                    _curEval = null;
                }
                for (Eval eval : mEvalContainer.getBackupOfEvals()) {
                    if (eval == _curEval) continue;
                    eval.cancel();
                }
                mEvalContainer.removeAll();
                mInnerEgn.aiengine_delete();
                mInnerVad.vadDelete();
                // Set under the same lock start checks, so a start that waits for the lock during
                // destroy then fails with 900006.
                this.mDestroyed = true;
            }
            LogUpper.singleton().append("Engine.destroy_ret", null);
            // Flushes the log on every call, including repeated calls after the engine is already
            // destroyed.
            LogUpper.singleton().flush();
        }
    }

    /**
     * Written only inside synchronized(this); isDestroyed reads it without taking the lock.
     */
    private boolean mDestroyed = false;

    boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    protected void finalize() throws Throwable {
        // Because destroy returns early once mDestroyed is set, an explicit destroy followed by
        // collection deletes the native engine only once.
        destroy();
        super.finalize();
    }

    // 设置日志文件
    public static boolean setLogFile(File logFile) {
        // Static and delegated to AILog, so it applies to every engine in the process.
        return AILog.setLogFile(logFile);
    }

    public static File getLogFile() {
        return AILog.getLogFile();
    }



    /**获取deviceid
     *
     * @param context The Android context
     * @return if all ok, then String value (deviceid)<br>if error then null value
     */
    public static String getDeviceId(Context context) {
        // The 128-byte buffer is zeroed and filled by the native call. A nonzero rc gives null;
        // otherwise the bytes up to FUN.strLen are decoded as UTF-8.
        byte[] deviceid = new byte[ 128 ];
        Arrays.fill(deviceid, (byte) 0);

        int rc = AIEngine.aiengine_get_device_id(deviceid, context);
        if (0 != rc) {
            AILog.e(LOG_TAG, "getDeviceId: aiengine_get_device_id() rc: " + rc);
            return null;
        }

        String deviceidText = new String(deviceid, 0, FUN.strLen(deviceid, deviceid.length), FUN.UTF8_CHARSET);
        AILog.i(LOG_TAG, "getDeviceId: " + deviceidText);
        return deviceidText;
    }

    /**
     * Steps: log the input, then answer {"error":...} for null input. A cached serial number for
     * the appKey is returned as is. Otherwise the indented input is sent through aiengine_opt, the
     * reply is parsed, and its serialNumber is cached. Null is returned only when putting the
     * error into output throws.
     */
    private static JSONObject _innerGetSerialNumber(Context context, Engine engine, JSONObject input) {

        {
            String inputTxt = null;
            if (null != input) {
                inputTxt = input.toString();
            }
            LogUpper.singleton().append("Engine.getSerialNumber", ((null == inputTxt) ? "null" : inputTxt));
        }

        final byte END = 0;

        JSONObject output = new JSONObject();

        if (null == input) {
            AILog.e(LOG_TAG, "getSerialNumber: error, the 'input' is null");
            try {
                output.put("error", "the 'input' is null");
            } catch (JSONException ignored) {
                {
                    String outputTxt = null;
                    if (null != output) {
                        outputTxt = output.toString();
                    }
                    LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == outputTxt) ? "null" : outputTxt));
                }
                return null;
            }
            {
                String outputTxt = null;
                if (null != output) {
                    outputTxt = output.toString();
                }
                LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == outputTxt) ? "null" : outputTxt));
            }
            return output;
        }

        // Without "appKey" the key stays null, so no cache file is read or written, and every call
        // goes to the native layer.
        String appKey = null;
        try {
            appKey = input.getString("appKey");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // A cached, non-empty value wins and the native layer is not asked; clearSavedSerialNumber
        // removes the cache so the next call asks again.
        String serno = _readSavedSerialNumber(context, appKey);
        if (null != serno && !serno.isEmpty()) {

            try {
                output.put("serialNumber", serno);
                AILog.i(LOG_TAG, "getSerialNumber: " + output.toString());
            } catch (JSONException ex) {
                AILog.e(LOG_TAG, "getSerialNumber: JSONException " + ex.getMessage());
                {
                    String outputTxt = null;
                    if (null != output) {
                        outputTxt = output.toString();
                    }
                    LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == outputTxt) ? "null" : outputTxt));
                }
                return null;
            }
            {
                String outputTxt = null;
                if (null != output) {
                    outputTxt = output.toString();
                }
                LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == outputTxt) ? "null" : outputTxt));
            }
            return output;
        }

        String inputTxt = "";
        try {
            // Indented with two spaces; this text is what the native layer receives.
            inputTxt = input.toString(2);
        } catch (JSONException ignored) {
            AILog.e(LOG_TAG, "getSerialNumber: error, encode 'input' to string fail");
            try {
                output.put("error", "encode 'input' to string fail");
            } catch (JSONException ignored2) {
                {
                    String outputTxt = null;
                    if (null != output) {
                        outputTxt = output.toString();
                    }
                    LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == outputTxt) ? "null" : outputTxt));
                }
                return null;
            }
            {
                String outputTxt = null;
                if (null != output) {
                    outputTxt = output.toString();
                }
                LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == outputTxt) ? "null" : outputTxt));
            }
            return output;
        }
        byte[] inputTxtUtf8 = inputTxt.getBytes(FUN.UTF8_CHARSET);
        // The native call reads the input from this buffer and writes its reply into the same
        // buffer. It holds at least 4096 bytes and one more than the input, so there is always a
        // trailing zero. A 100-byte input gives 4096 bytes; a 5000-byte input gives 5001.
        byte[] data = new byte[ Math.max(4 * 1024, inputTxtUtf8.length + 1) ];
        Arrays.fill(data, END);
        System.arraycopy(inputTxtUtf8, 0, data, 0, inputTxtUtf8.length);

        // Zero stands for "no engine", used by the deprecated overload.
        long _cEngine = 0;
        if (null != engine) {
            _cEngine = engine.innerEgn().cEngine();
        }
        // The return value is the reply length, or zero or a negative number on error.
        int size = AIEngine.aiengine_opt(_cEngine, AIEngine.AIENGINE_OPT_GET_SERIAL_NUMBER, data, data.length);
        {
            // 出错时 size 可能为负数
            String outlgus = new String(data, 0, Math.max(0, Math.min(size, FUN.strLen(data, data.length))), FUN.UTF8_CHARSET);
            LogUpper.singleton().append("aiengine_opt_ret", ((null == outlgus) ? "null" : outlgus));
        }
        if (size <= 0) {
            AILog.e(LOG_TAG, "getSerialNumber: error, aiengine_opt() rc: " + size);
            try {
                output.put("error", "aiengine_opt() rc: " + size);
            } catch (JSONException ignored) {
                {
                    String outputTxt = null;
                    if (null != output) {
                        outputTxt = output.toString();
                    }
                    LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == outputTxt) ? "null" : outputTxt));
                }
                return null;
            }
            {
                String outputTxt = null;
                if (null != output) {
                    outputTxt = output.toString();
                }
                LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == outputTxt) ? "null" : outputTxt));
            }
            return output;
        }

        // The reply length is cut at the first zero byte; size is known to be positive here.
        String outputTxt = new String(data, 0, Math.min(size, FUN.strLen(data, data.length)), FUN.UTF8_CHARSET);
        outputTxt = outputTxt.trim();

        if (outputTxt.isEmpty()) {
            AILog.e(LOG_TAG, "getSerialNumber: error, aiengine_opt() output empty");
            try {
                output.put("error", "aiengine_opt() output empty");
            } catch (JSONException ignored) {
                {
                    String retTxt = null;
                    if (null != output) {
                        retTxt = output.toString();
                    }
                    LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == retTxt) ? "null" : retTxt));
                }
                return null;
            }
            {
                String retTxt = null;
                if (null != output) {
                    retTxt = output.toString();
                }
                LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == retTxt) ? "null" : retTxt));
            }
            return output;
        }

        try {
            // The parsed reply replaces output entirely, so every field the native layer returns
            // reaches the caller.
            output = new JSONObject(outputTxt);
        } catch (JSONException ex) {
            AILog.e(LOG_TAG, "getSerialNumber: error, aiengine_opt() output invalid json: " + outputTxt);
            try {
                // output is still the empty object here because the assignment did not happen, so
                // the caller gets {"error":...} alone.
                output.put("error", "aiengine_opt() output invalid json");
            } catch (JSONException ignored) {
                {
                    String retTxt = null;
                    if (null != output) {
                        retTxt = output.toString();
                    }
                    LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == retTxt) ? "null" : retTxt));
                }
                return null;
            }
            {
                String retTxt = null;
                if (null != output) {
                    retTxt = output.toString();
                }
                LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == retTxt) ? "null" : retTxt));
            }
            return output;
        }

        // The number is cached only when present and different from the fixed value below; that
        // value is still returned, but the next call asks the native layer again.
        try {
            if (output.has("serialNumber")) {
                serno = output.getString("serialNumber");
                if (null != serno) {
                    final String DEFAULT_NUM = "59e9-e290-2ee6-0048-4ba0";
                    if (!serno.equals(DEFAULT_NUM)) {
                        // Null when appKey is missing or blank, in which case nothing is saved.
                        File serNumFile = _getSerialNumberSaveFile(context, appKey);
                        if (null != serNumFile) {
                            try {
                                FUN.saveStringFile(serNumFile, serno);
                            } catch (IOException ex) {
                                AILog.e(LOG_TAG, "save serialNumber fail: " + ex.getMessage());
                            }
                        } else {
                            // A failed save is only logged; the serial number is still returned to
                            // the caller.
                            AILog.e(LOG_TAG, "save serialNumber fail: file is null");
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        AILog.i(LOG_TAG, "getSerialNumber: " + output.toString());
        {
            String retTxt = null;
            if (null != output) {
                retTxt = output.toString();
            }
            LogUpper.singleton().append("Engine.getSerialNumber_ret", ((null == retTxt) ? "null" : retTxt));
        }
        return output;
    }

    /**
     * Requires an engine and throws NullPointerException without one, so the native request runs
     * with that engine's handle.
     */
    public static JSONObject getSerialNumber(Context context, Engine engine, JSONObject input) {
        if (null == engine) {
            throw new NullPointerException("param 'engine' should not null");
        }
        return _innerGetSerialNumber(context, engine, input);
    }

    /**
     * Runs without an engine: it first triggers a native device-id read, then sends handle 0.
     */
    @Deprecated
    public static JSONObject getSerialNumber(Context context, JSONObject input) {
        forceCommonSdkPreGetDeviceId(context);
        return _innerGetSerialNumber(context, null, input);
    }

    /**
     * On API 23 and above the read is skipped unless READ_PHONE_STATE is granted; below that it
     * always runs. The device id itself is discarded; only the call matters.
     */
    private static void forceCommonSdkPreGetDeviceId(Context context) {
        boolean ret = true;
        String PERMISSION = "android.permission.READ_PHONE_STATE";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = context.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED;
        }
        if (!ret) {
            return;
        }
        {
            byte[] deviceid = new byte[128];
            AIEngine.aiengine_get_device_id(deviceid, context);
        }
    }

    /**清除保存的序列号
     * @param context The Android context
     * @param appKey from lanvatia developer center
     * @return true if success to delete save file, else false
     */
    public static boolean clearSavedSerialNumber(Context context, String appKey) {
        // Returns true when there is nothing to delete, including a null or blank appKey; false
        // only when File.delete fails.
        AILog.i(LOG_TAG, "clearSavedSerialNumber of appKey: " + appKey);
        File file = _getSerialNumberSaveFile(context, appKey);
        if  (null != file && file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * The appKey is trimmed first, so " abc " and "abc" share one file. The external files
     * directory is used when storage is mounted; otherwise, or when that directory is null, the
     * internal files directory is used.
     */
    private static File _getSerialNumberSaveFile(Context context, String appKey) {
        File file = null;
        if (null != appKey) {
            appKey = appKey.trim();
            if (!appKey.isEmpty()) {
                File _dir = null;
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    _dir = context.getExternalFilesDir(null);
                }
                if (null == _dir) {
                    _dir = context.getFilesDir();
                }
                if (null != _dir) {
                    // The trimmed key is embedded in the file name, giving one cache file per
                    // appKey.
                    String fileName = "lanvatia_serial_number_" + appKey + ".txt";
                    file = new File(_dir, fileName);
                }
            }
        }
        AILog.i(LOG_TAG, "serialNumber file: " + ((null != file) ? file.getAbsolutePath() : null));
        return file;
    }

    /**
     * Null when the file is missing or cannot be read; the caller also treats an empty string as
     * missing.
     */
    private static String _readSavedSerialNumber(Context context, String appKey) {
        File file = _getSerialNumberSaveFile(context, appKey);
        String serno = null;
        if (null != file && file.exists()) {
            try {
                serno = FUN.readStringFile(file);
            } catch (IOException ex) {
                AILog.e(LOG_TAG, "_readSavedSerialNumber fail: " + ex.getMessage());
            }
        }
        AILog.i(LOG_TAG, "saved serialNumber: " + serno);
        return serno;
    }

    /**
     * Follows the serial-number flow but with no cache and no LogUpper entries, and it sends the
     * same aiengine_opt request. The buffer is max(4096, input length) with no spare byte, so an
     * input of 4096 bytes or more fills it completely.
     */
    private static JSONObject _innerGetProvision(Context context, Engine engine, JSONObject input) {
        final byte END = 0;
        JSONObject output = new JSONObject();
        if (null == input) {
            AILog.e(LOG_TAG, "reProvision: error, the 'input' is null");
            try {
                output.put("error", "the 'input' is null");
            } catch (JSONException ignored) {
                return null;
            }
            return output;
        }

        String inputTxt = "";
        try {
            inputTxt = input.toString(2);
        } catch (JSONException ignored) {
            AILog.e(LOG_TAG, "reProvision: error, encode 'input' to string fail");
            try {
                output.put("error", "encode 'input' to string fail");
            } catch (JSONException ignored2) {
                return null;
            }
            return output;
        }
        byte[] inputTxtUtf8 = inputTxt.getBytes(FUN.UTF8_CHARSET);
        byte[] data = new byte[Math.max(4 * 1024, inputTxtUtf8.length)];
        Arrays.fill(data, END);
        System.arraycopy(inputTxtUtf8, 0, data, 0, inputTxtUtf8.length);

        long _cEngine = 0;
        if (null != engine) {
            _cEngine = engine.innerEgn().cEngine();
        }

        int size = AIEngine.aiengine_opt(_cEngine, AIEngine.AIENGINE_OPT_GET_SERIAL_NUMBER, data, data.length);
        if (size <= 0) {
            AILog.e(LOG_TAG, "reProvision: error, aiengine_opt() rc: " + size);
            try {
                output.put("error", "aiengine_opt() rc: " + size);
            } catch (JSONException ignored) {
                return null;
            }
            return output;
        }

        // Not cut at the first zero byte; String.trim strips characters at or below U+0020, which
        // includes trailing zero bytes.
        String outputTxt = new String(data, 0, Math.min(size, data.length), FUN.UTF8_CHARSET);
        outputTxt = outputTxt.trim();

        if (outputTxt.isEmpty()) {
            AILog.e(LOG_TAG, "reProvision: error, aiengine_opt() output empty");
            try {
                output.put("error", "aiengine_opt() output empty");
            } catch (JSONException ignored) {
                return null;
            }
            return output;
        }

        try {
            output = new JSONObject(outputTxt);
        } catch (JSONException ex) {
            AILog.e(LOG_TAG, "reProvision: error, aiengine_opt() output invalid json: " + outputTxt);
            // As in the serial-number path, output is still the empty object, so it carries only
            // the error field.
            try {
                output.put("error", "aiengine_opt() output invalid json");
            } catch (JSONException ignored) {
                return null;
            }
        }
        return output;
    }

    /**
     * Requires an engine, as getSerialNumber does, and passes its native handle on.
     */
    public static JSONObject getProvision(Context context, Engine engine, JSONObject input) {
        if (null == engine) {
            throw new NullPointerException("param 'engine' should not null");
        }
        return _innerGetProvision(context, engine, input);
    }

    @Deprecated
    public static JSONObject getProvision(Context context, JSONObject input) {
        // Without an engine, the native device-id read is primed before handle 0 is used.
        forceCommonSdkPreGetDeviceId(context); // 强制内核重置获取 deviceId
        return _innerGetProvision(context, null, input);
    }
    public static class OPT {
        /**
         * Requires an engine; a negative native return gives null, otherwise the first ret bytes
         * of the 64-byte buffer are decoded as UTF-8.
         */
        public static String getWifiMAC(Context context, Engine engine) {
            byte[] macInfo = new byte[64];
            if (null == engine) {
                throw new NullPointerException("param 'engine' should not null");
            }
            long _cEngine = engine.innerEgn().cEngine();
            int ret = AIEngine.aiengine_opt(_cEngine, AIEngine.AIENGINE_OPT_GET_MAC_ADDR, macInfo, macInfo.length);
            if (ret < 0) {
                return null;
            }
            return FUN.bytesToUTF8String(macInfo, ret);
        }
    }


    /**
     * Holds 60 until createEvalTunSet runs with cloud enabled; creating an engine without a cloud
     * config leaves it unchanged.
     */
    public static int tunServerTimeout = 60;

}
