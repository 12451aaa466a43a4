/*
 * Runs a cloud speech-evaluation session. start() checks the audio and credential parameters and
 * stamps a token id. Audio then passes through the VAD, an optional encoder and a tunnel session
 * to the server, and each reply is relayed to a CloudEvalCallback. Work alternates between the
 * shared work executor and a per-session HandlerThread, and hopping through the handler's single
 * queue fixes the order of auth, audio forwarding, stop and teardown. Results, errors and VAD or
 * sound-intensity events all go through callback(), which drops everything after a result flagged
 * last.
 */
package com.lanvatia.aiengine;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.lanvatia.AIEngine;
import com.lanvatia.aiengine.inner.AILog;
import com.lanvatia.aiengine.inner.AudioEnc;
import com.lanvatia.aiengine.inner.CommonSdk;
import com.lanvatia.aiengine.inner.ErrIdException;
import com.lanvatia.aiengine.inner.FUN;
import com.lanvatia.aiengine.tun.JsonUtil;
import com.lanvatia.aiengine.inner.SHA256;
import com.lanvatia.aiengine.inner.SharedExecutor;
import com.lanvatia.aiengine.inner.TokenUtil;
import com.lanvatia.aiengine.inner.Vad;
import com.lanvatia.aiengine.inner.VadCallback;
import com.lanvatia.aiengine.inner.VadContext;
import com.lanvatia.aiengine.tun.EvalMsg;
import com.lanvatia.aiengine.tun.EvalSession;
import com.lanvatia.aiengine.tun.EvalTun;
import com.lanvatia.aiengine.tun.EvalTunSet;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云采集 评测引擎
 */
class CloudEval {
    private static final String LOG_TAG = "lanvatia_CloudEval";

    /**
     * Takes the config JSON, the native SDK handle, the VAD and the tunnel set from the engine.
     * The tunnel set may be null, and that is only checked in start().
     */
    public CloudEval(Engine engine) {
        mEngineCfg = engine.cfgJson();

        mCommonSdk = engine.innerEgn();
        mVad = engine.innerVad();
        mVadCtx = new VadContext();
        mTunSet = engine.evalTunSet();
    }

    /**
     * Throws synchronously only for a missing tunnel set, bad parameters or JSON errors. Auth and
     * encoder failures arrive later as ERROR results through the callback. The method mutates
     * param in place by adding app, tokenId and sdk, and it appends the new token id to sbTokenId
     * without clearing it.
     */
    public void start(@NonNull JSONObject param, @NonNull StringBuilder sbTokenId, CloudEvalCallback callback)
            throws ErrIdException {
        AILog.i(LOG_TAG, "CloudEval.start(): invoke");
        // Checked first, so a start without cloud configuration neither validates nor issues a
        // token.
        if (mTunSet == null) {
            int errId = 60013;
            String error = "no cloud configure";
            AILog.e(LOG_TAG, "CloudEval.start(): errId = " + errId + ", " + error);
            throw ErrIdException.e(errId, error);
        }

        validateStartParam(param);

        // Generated only after validation passes, so a rejected start never reports a token id.
        mTokenId = TokenUtil.generateTokenId();
        sbTokenId.append(mTokenId);

        mCallback = callback;

        // Decided before param is mutated. Only a wav audioType can lead to compression.
        final boolean audioCompress = needAudioCompress(param);

        final JSONObject tunParam;
        try {
            ensureStartParamApp(param);
            param.put("tokenId", mTokenId);
            final long commonSdkVersionNumber = SdkInfo.singleton().commonSdkVersionNumber;
            // The sdk block is added only when the version number is non-zero.
            if (commonSdkVersionNumber != 0)
                param.put("sdk", generateSdkJson(commonSdkVersionNumber));

            if (audioCompress) {
                // A deep copy made through a string round-trip. The tunnel is told "ogg", while
                // param, which is later handed to the VAD and the encoder, keeps the original
                // audio settings.
                tunParam = new JSONObject(param.toString());
                tunParam.getJSONObject("audio").put("audioType", "ogg");
            } else {
                tunParam = param;
            }
        } catch (JSONException e) {
            AILog.n(LOG_TAG, e.getMessage());
            int errId = 900015;
            String error = "json exception while CloudEval.start";
            AILog.e(LOG_TAG, "CloudEval.start(): errId=" + errId + ", " + error);
            throw ErrIdException.e(errId, error, e.getCause());
        }

        // A new handler thread for each session: stop() and innerClose() quit the previous one.
        if (evalHandler == null) {
            // A new thread is created only when no handler is live. A handler nulled by stop() or
            // innerClose() therefore leads to a fresh thread here.
            handlerThread = new HandlerThread("evalThread");
            // start这个方法必须得调用，否则下面的getLooper方法可能为空
            handlerThread.start();
            evalHandler = new Handler(handlerThread.getLooper());
        }

        // A fresh callback object for each start routes VAD events into this instance's handlers.
        mVadCtx.setCallback(new _VadCallback(this));

        // VAD start runs on the executor. Auth then runs on the handler thread, and session setup
        // returns to the executor.
        runInWorkExecutor(() -> {
            AILog.i(LOG_TAG, "CloudEval.workExecutor(): vad start execute" + ", param = " + param);
            mVad.vadStart(param, mVadCtx);

            runInHandler(() -> {
                AILog.i(LOG_TAG, "CloudEval.evalHandler(): eval auth execute");

                StringBuilder sbMsg = new StringBuilder();
                // Auth blocks the handler thread. Feed-forwarding and stop steps posted meanwhile
                // wait behind it, so the executor task that creates the session is always
                // submitted before theirs.
                final boolean authOK = auth(param, sbMsg);

                // innerClose() interrupts this looper thread. A close during auth therefore ends
                // here, with no session created and nothing reported.
                if (handlerThread.getLooper().getThread().isInterrupted()) {
                    return;
                }

                runInWorkExecutor(() -> {
                    if (!authOK) {
                        int errId = 60015;
                        String error = sbMsg.toString();
                        callback(createErrorResult(errId, error));
                        // An ERROR result is flagged last, so the callback is detached before the
                        // teardown.
                        innerClose();
                        return;
                    }

                    AILog.i(LOG_TAG, "CloudEval.workExecutor(): eval start execute" + ", tunParam = " + tunParam);
                    final EvalTun tun = Objects.requireNonNull(mTunSet.select(TUN_SELECT_CONDITION));
                    mTunSession = tun.newSession();
                    // The listeners are attached before the first send, so replies to Connect
                    // reach onEvalMsg and onEvalError.
                    mTunSession.msgLsn = this::onEvalMsg;
                    mTunSession.errorLsn = this::onEvalError;
                    // Connect precedes Start, and both carry tunParam with the possibly rewritten
                    // audioType.
                    mTunSession.send(new EvalMsg.Connect(tunParam));
                    mTunSession.send(new EvalMsg.Start(tunParam));

                    if (audioCompress) {
                        try {
                            // The encoder is created only after the session exists, so its output
                            // always has a session to be sent to.
                            mAudioEnc = new AudioEnc();
                            mAudioEnc.audioEncStart(Objects.requireNonNull(param.optJSONObject("audio")), this::audioEncCallback);
                        } catch (ErrIdException ex) {
                            AILog.e(LOG_TAG, "audioEncStart() fail: " + ex.getMessage());
                            callback(createErrorResult(ex.errId, ex.error));
                            innerClose();
                        }
                    }
                });
            });
        });
    }

    /**
     * The data array is captured by reference, not copied, so it must not be reused until the
     * queued task has run. The VAD passes the audio it keeps back through onVadResult.
     */
    public void feed(@NonNull byte[] data, int size) {
        AILog.i(LOG_TAG, "CloudEval.feed(): invoke");
        runInWorkExecutor(() -> {
            AILog.i(LOG_TAG, "CloudEval.workExecutor(): vad feed execute");
            mVad.vadFeed(data, size, mVadCtx);
        });
    }

    /**
     * Stop takes the same executor-handler-executor path as the other steps, so it follows auth
     * and any forwarding steps that were posted earlier.
     */
    public void stop() {
        AILog.i(LOG_TAG, "CloudEval.stop(): invoke");
        runInWorkExecutor(() -> {
            AILog.i(LOG_TAG, "CloudEval.workExecutor(): vad stop execute");
            mVad.vadStop(mVadCtx);

            runInHandler(() -> {
                AILog.i(LOG_TAG, "CloudEval.evalHandler(): eval stop - backpressure");

                runInWorkExecutor(() -> {
                    AILog.i(LOG_TAG, "CloudEval.workExecutor(): eval stop execute");
                    // The encoder is stopped before Stop is sent to the tunnel.
                    if (mAudioEnc != null) {
                        mAudioEnc.audioEncStop();
                    }
                    if (mTunSession != null) {
                        mTunSession.send(new EvalMsg.Stop());
                    }

                    if (null != evalHandler)
                        evalHandler.removeCallbacksAndMessages(null);
                    if (null != handlerThread)
                        handlerThread.quit();
                    // The session and callback are kept so the final result can still arrive. With
                    // evalHandler null, later runInHandler calls are dropped and innerClose()
                    // takes its direct branch.
                    evalHandler = null;
                });
            });
        });
    }

    /**
     * Only queues innerClose() on the executor, so it returns before any teardown has happened.
     */
    public void close() {
        AILog.i(LOG_TAG, "CloudEval.close(): invoke");
        runInWorkExecutor(this::innerClose);
    }

    /**
     * Reached from close(), from every error path and after the last result, always on the work
     * executor. Resetting the VAD comes first in both branches.
     */
    private void innerClose() {
        AILog.i(LOG_TAG, "CloudEval.workExecutor(): vad cancel execute");
        mVad.vadReset(mVadCtx);

        // The teardown goes to the front of the handler queue, ahead of any pending forwarding or
        // stop steps. The executor task it posts then removes whatever is still queued and quits
        // the thread.
        if (null != evalHandler) {
            runInHandler(() -> {
                AILog.i(LOG_TAG, "CloudEval.evalHandler(): eval cancel - backpressure");
                runInWorkExecutor(() -> {
                    AILog.i(LOG_TAG, "CloudEval.workExecutor(): eval cancel execute");
                    if (mAudioEnc != null) {
                        mAudioEnc.audioEncDelete();
                    }

                    if (mTunSession != null) {
                        mTunSession.close();
                    }

                    if (null != evalHandler)
                        evalHandler.removeCallbacksAndMessages(null);
                    handlerThread.quit();
                    evalHandler = null;
                    // With the callback cleared, callback() ignores any later result or VAD event.
                    mCallback = null;
                });
            }, true);

            // Sets the interrupt flag that start() checks after auth, so a session is not created
            // for a closed evaluation.
            if (null != handlerThread)
                handlerThread.getLooper().getThread().interrupt();
        } else {
            // stop() has already torn the handler down, so the final result releases here.
            if (mAudioEnc != null) {
                mAudioEnc.audioEncDelete();
            }
            if (mTunSession != null) {
                mTunSession.close();
            }
            mCallback = null;
        }
    }

    /**
     * Each chunk that the VAD keeps goes through the handler and then the executor, so it cannot
     * reach the tunnel before the session exists. It is dropped once evalHandler is null. The
     * chunk goes to the encoder when compressing and is otherwise sent to the tunnel as is.
     */
    private void onVadResult(byte[] data, int size) {
        AILog.i(LOG_TAG, "CloudEval.onVadResult(): onVadResult invoke");
        runInHandler(() -> {
            AILog.i(LOG_TAG, "CloudEval.evalHandler(): eval onVadResult - backpressure");
            runInWorkExecutor(() -> {
                AILog.i(LOG_TAG, "CloudEval.workExecutor(): eval onVadResult execute"
                        + ", run feed, mAudioEnc = " + mAudioEnc);
                if (mAudioEnc != null) {
                    mAudioEnc.audioEncFeed(data, size);
                } else if(mTunSession != null) {
                    mTunSession.send(EvalMsg.Feed.of(data));
                }
            });
        });
    }

    private void onSoundIntensity(float vol) {
        if (mCallback == null) {
            return;
        }

        // Locale.US keeps the decimal point a dot. A volume of 0.5 gives {"sound_intensity":
        // 0.500000}.
        final EvalResult result = new EvalResult();
        result.setTokenId(mTokenId);
        result.setType(EvalResult.Type.SOUND_INTENSITY);
        result.setText(String.format(Locale.US, "{\"sound_intensity\": %f}", vol));
        callback(result);
    }

    private void onVadStateAndSoundIntensity(int state, float vol) {
        if (mCallback == null) {
            return;
        }

        final EvalResult result = new EvalResult();
        result.setTokenId(mTokenId);
        result.setType(EvalResult.Type.VAD);
        // For example, state 1 with volume 0.25 gives {"vad_status": 1, "sound_intensity":
        // 0.250000}.
        result.setText(String.format(Locale.US,
                "{\"vad_status\": %d, \"sound_intensity\": %f}",
                state, vol));
        callback(result);
    }

    /**
     * Joins the encoder's header and body into one Feed message. For example, headLen 4 and
     * bodyLen 10 give a 14-byte array, with the header at indexes 0 to 3 and the body at 4 to 13.
     */
    private void audioEncCallback(byte[] body, int bodyLen, byte[] head, int headLen) {
        AILog.i(LOG_TAG, "CloudEval.encCallback(): encCallback invoke");

        // An empty encoder output sends nothing.
        if (bodyLen <= 0 && headLen <= 0) {
            return;
        }

        final byte[] bytes = new byte[headLen + bodyLen];

        if (head != null && head.length > 0 && headLen > 0) {
            System.arraycopy(head, 0, bytes, 0, headLen);
        }

        if (body != null && body.length > 0 && bodyLen > 0) {
            System.arraycopy(body, 0, bytes, headLen, bodyLen);
        }

        if (mTunSession != null) {
            mTunSession.send(EvalMsg.Feed.of(bytes));
        }
    }

    /**
     * The error is reported and the session torn down on the executor, in that order, so the
     * callback sees the error before it is detached.
     */
    private void onEvalError(EvalSession evalSession, com.lanvatia.aiengine.tun.Error error) {
        int errId = error.getErrId();
        String errMsg = error.getErrMsg();
        AILog.e(LOG_TAG, "CloudEval.onError(): errId = " + errId + ", " + errMsg);
        runInWorkExecutor(() -> {
            callback(createErrorResult(errId, errMsg));
            innerClose();
        });
    }

    /**
     * Text becomes JSON results and binary becomes BIN results, and any other message type becomes
     * an ERROR. A result flagged last closes the whole evaluation after it has been delivered.
     */
    private void onEvalMsg(EvalSession evalSession, EvalMsg evalMsg) {
        EvalResult result;

        if (evalMsg instanceof EvalMsg.TextResult) {
            result = toJson((EvalMsg.TextResult) evalMsg);
        } else if (evalMsg instanceof EvalMsg.BinaryResult) {
            result = toBin((EvalMsg.BinaryResult) evalMsg);
        } else {
            AILog.e(LOG_TAG, "CloudEval.onEvalMsg(): received invalid evalMsg class-type, evalMsg: " + evalMsg);
            int errId = 900001;
            String errMsg = "CloudEval: received invalid evalMsg class-type";
            result = createErrorResult(errId, errMsg);
        }

        runInWorkExecutor(() -> {
            callback(result);

            if (result.isLast()) {
                innerClose();
            }
        });
    }

    /**
     * Starts from a non-last UNKNOWN result, and every branch below replaces the type. Only an
     * errId or a non-zero eof in the server JSON marks the result last.
     */
    private EvalResult toJson(EvalMsg.TextResult textResult) {
        final EvalResult result = new EvalResult();
        result.setTokenId(mTokenId);
        result.setType(EvalResult.Type.UNKNOWN);
        result.setIsLast(false);
        result.setText(null);
        result.setData(null);
        result.setRecFilePath(null);

        final String text = textResult.text;
        // An empty reply is reported as a non-last RESULT with empty text.
        if (null == text || text.isEmpty()) {
            AILog.e(LOG_TAG, "CloudEval.toJson(): result is null or empty");
            result.setType(EvalResult.Type.RESULT);
            result.setText("");
            return result;
        }

        result.setText(text);
        try {
            final JSONObject jsonObject = new JSONObject(textResult.text);
            final int errId = jsonObject.optInt("errId", 0);
            // A non-zero server errId ends the session as an ERROR result. The text stays the
            // server's raw JSON rather than a generated error text.
            if (errId != 0) {
                final String msg = jsonObject.optString("error");
                AILog.e(LOG_TAG, "CloudEval.toJson(): error"
                        + ", id = " + errId
                        + ", msg = " + msg);
                result.setIsLast(true);
                result.setType(EvalResult.Type.ERROR);
                return result;
            }

            final int eof = JsonUtil.getAndCheckInt(jsonObject, "eof", 0); // eof字段缺失时按 0 处理
            result.setIsLast(eof != 0);
        } catch (JSONException e) {
            // Unparseable text is still passed on as a non-last RESULT with the raw text.
            AILog.e(LOG_TAG, "CloudEval.toJson(): not valid json: " + text);
            result.setType(EvalResult.Type.RESULT);
            return result;
        }

        result.setType(EvalResult.Type.RESULT);
        return result;
    }

    /**
     * A binary reply is always treated as the final result. The bytes are copied, and a null
     * payload becomes an empty array.
     */
    private EvalResult toBin(EvalMsg.BinaryResult binaryResult) {
        final byte[] data = binaryResult.data;
        final int size = null != data ? data.length : 0;

        final EvalResult result = new EvalResult();
        result.setTokenId(mTokenId);
        result.setIsLast(true);
        result.setType(EvalResult.Type.BIN);
        result.setText(null);
        result.setData(null != data && size > 0 ? Arrays.copyOf(data, size) : new byte[0]);
        result.setRecFilePath(null);
        return result;
    }

    /**
     * Always last, so delivering it detaches the callback.
     */
    private EvalResult createErrorResult(int errId, String errMsg) {
        final EvalResult result = new EvalResult();
        result.setTokenId(mTokenId);
        result.setType(EvalResult.Type.ERROR);
        result.setIsLast(true);
        result.setTextAsError(errId, errMsg);
        return result;
    }

    /**
     * Joins three fields with '|' and passes them to the native engine, which writes its answer
     * back into the same buffer. Success requires a positive return code and a first field of "0".
     * Otherwise sbMsg receives the reason.
     */
    private boolean auth(@NonNull JSONObject param, @NonNull StringBuilder sbMsg) {
        final int AIENGINE_OPT_AUTH = -999;

        final String serialNumber = "";
        final String provideType = param.optString("coreProvideType");
        final JSONObject request = param.optJSONObject("request");
        final String coreType = null != request ? request.optString("coreType") : "";
        final String dataString = String.format("%s|%s|%s", serialNumber, provideType, coreType);
        AILog.i(LOG_TAG, "CloudEval.auth(): dataString = " + dataString);

        final byte[] dataBytes = dataString.getBytes(FUN.UTF8_CHARSET);

        // 注：output-buffer 的长度必须保持一定的富余，否则无法返回正确的结果
        final byte[] data = Arrays.copyOf(dataBytes, dataBytes.length + 256);

        // Because data was copied and padded, the call writes into that buffer and not into
        // dataBytes.
        final int ret = AIEngine.aiengine_opt(mCommonSdk.cEngine(), AIENGINE_OPT_AUTH, data, data.length);
        if (ret > 0) {
            // Reads back the buffer the native call wrote into.
            final String resultString = FUN.bytesToUTF8String(data);
            final String[] result = resultString.split("\\|"); // for example: 0|3301|
            // The result is rejected when the first '|'-separated field, trimmed, is anything
            // other than "0".
            if ("0".equals(result[0].trim())) {
                return true;
            }
            final String msg = "aiengine_opt() auth output: " + resultString;
            AILog.e(LOG_TAG, "CloudEval.auth() fail: " + msg);
            sbMsg.append(msg);
            return false;
        }

        final String msg = "aiengine_opt() auth return " + ret;
        sbMsg.append(msg);
        AILog.e(LOG_TAG, "CloudEval.auth() fail: " + msg);

        return false;
    }

    /**
     * Checks run in this order and stop at the first failure. An appKey must be in the engine
     * config. The audio object must contain an audioType, a channel of 1 and a sampleBytes of 1 or
     * 2.
     */
    private void validateStartParam(JSONObject param) throws ErrIdException {
        String appKey = JsonUtil.getAndCheckStr(mEngineCfg, "appKey");
        if (appKey == null || appKey.isEmpty()) {
            int errId = 900016;
            String error = "create-param no 'appKey'";
            AILog.e(LOG_TAG, "CloudEval.validateStartParam(): errId = " + errId + ", " + error);
            throw ErrIdException.e(errId, error);
        }

        final JSONObject audioJson = param.optJSONObject("audio");
        if (audioJson == null) {
            int errId = 60003;
            String error = "param no 'audio'";
            AILog.e(LOG_TAG, "CloudEval.validateStartParam(): errId=" + errId + ", " + error);
            throw ErrIdException.e(errId, error);
        }

        final String audioType = JsonUtil.getAndCheckStr(audioJson, "audioType");
        if (audioType == null) {
            int errId = 60003;
            String error = "param no 'audioType'";
            AILog.e(LOG_TAG, "CloudEval.validateStartParam(): errId=" + errId + ", " + error);
            throw ErrIdException.e(errId, error);
        }

        int channel = JsonUtil.getAndCheckInt(audioJson, "channel");
        if (channel != 1) {
            int errId = 60005;
            String error = "param no 'channel' or 'channel' error";
            AILog.e(LOG_TAG, "CloudEval.validateStartParam(): errId=" + errId + ", " + error);
            throw ErrIdException.e(errId, error);
        }

        int sampleBytes = JsonUtil.getAndCheckInt(audioJson, "sampleBytes");
        if (sampleBytes != 1 && sampleBytes != 2) {
            int errId = 60006;
            String error = "param no 'sampleBytes' or 'sampleBytes' error";
            AILog.e(LOG_TAG, "CloudEval.validateStartParam(): errId=" + errId + ", " + error);
            throw ErrIdException.e(errId, error);
        }

        // The sample rate is checked only for wav, where it must be 8000 or 16000.
        if ("wav".equals(audioType)) {
            int sampleRate = JsonUtil.getAndCheckInt(audioJson, "sampleRate");
            if (sampleRate != 8000 && sampleRate != 16000) {
                int errId = 60004;
                String error = "param no 'sampleRate' or 'sampleRate' error";
                AILog.e(LOG_TAG, "CloudEval.validateStartParam(): errId=" + errId + ", " + error);
                throw ErrIdException.e(errId, error);
            }
        }
    }

    /**
     * Sets param's "app" either to a freshly signed object or to the caller's own signed one. It
     * throws when neither a secretKey nor a usable caller signature exists.
     */
    private void ensureStartParamApp(JSONObject param) throws ErrIdException, JSONException {
        JSONObject appJson = param.optJSONObject("app");
        final String secretKey = JsonUtil.getAndCheckStr(mEngineCfg, "secretKey");
        final String appKey = mEngineCfg.optString("appKey");
        if (secretKey != null && !secretKey.isEmpty()) {
            // 优先使用create-param中的secretKey
            appJson = generateAppJson(appJson, appKey, secretKey);
        } else if (appJson == null) {
            // 兼容逻辑: 如果出现既没有app也没有secretKey的情况，报错提示
            int errId = 900017;
            String error = "param no 'app' or create-param no 'secretKey'";
            AILog.e(LOG_TAG, "CloudEval.ensureStartParamApp(): errId = " + errId + ", " + error);
            throw ErrIdException.e(errId, error);
        } else {
            // A caller-supplied app must have a non-empty alg and sig. Its applicationId is always
            // overwritten with the engine's appKey.
            String alg = JsonUtil.getAndCheckStr(appJson, "alg");
            String sig = JsonUtil.getAndCheckStr(appJson, "sig");
            if (alg == null || sig == null || alg.isEmpty() || sig.isEmpty()) {
                int errId = 900017;
                String error = "param 'app' error or create-param no 'secretKey'";
                AILog.e(LOG_TAG, "CloudEval.ensureStartParamApp(): errId = " + errId + ", " + error);
                throw ErrIdException.e(errId, error);
            } else {
                appJson.put("applicationId", appKey);
            }
        }
        param.put("app", appJson);
    }

    /**
     * Signs appKey, then the millisecond timestamp, then secretKey with SHA-256. For example,
     * appKey "k", time "123" and secretKey "s" sign "k123s". Only userId is carried over from the
     * caller's app.
     */
    private JSONObject generateAppJson(JSONObject appJson, String appKey, String secretKey)
            throws JSONException {
        final JSONObject generateJson = new JSONObject();
        final long timeMillis = System.currentTimeMillis();
        final String timeStr = String.valueOf(timeMillis);
        generateJson.put("applicationId", appKey);
        generateJson.put("alg", "sha256");
        generateJson.put("sig", SHA256.encrypt(appKey + timeStr + secretKey, "UTF-8"));
        generateJson.put("timestamp", timeStr);
        final Object userId = null != appJson ? appJson.opt("userId") : null;
        if (null != userId) generateJson.put("userId", userId);
        return generateJson;
    }

    @NonNull
    private JSONObject generateSdkJson(long commonSdkVersionNumber) throws JSONException {
        JSONObject generateJson = new JSONObject();
        // The version is zero-padded upper-case hex, so 16909060 becomes "0x01020304".
        generateJson.put("version", String.format("0x%08X", commonSdkVersionNumber));
        generateJson.put("source", "1");
        generateJson.put("protocol", "1");
        generateJson.put("os", "android");
        generateJson.put("os_version", FUN.getOsVersion());
        // Uses the device's first supported ABI, or an empty string if the list is empty.
        generateJson.put("arch", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        generateJson.put("product", Build.MODEL);
        generateJson.put("version_wrap", SdkInfo.singleton().version + "-tun");
        return generateJson;
    }

    /**
     * Both a missing compress key and any value other than "raw" mean compression. Some results:
     * wav with no compress gives true, wav with "raw" gives false, and a non-wav type gives false.
     */
    private static boolean needAudioCompress(JSONObject param) {
        final JSONObject audioJson = param.optJSONObject("audio");
        final String audioType = JsonUtil.getAndCheckStr(Objects.requireNonNull(audioJson), "audioType");
        AILog.i(LOG_TAG, "CloudEval.needAudioCompress(): the audioType is " + audioType);
        if (!"wav".equals(audioType)) {
            return false; // 只有 wav 需要压缩
        }

        final String compress = JsonUtil.getAndCheckStr(audioJson, "compress");
        AILog.i(LOG_TAG, "CloudEval.needAudioCompress(): audio.compress is " + compress);
        return !"raw".equals(compress); // 未设置 compress 时也压缩
    }

    /**
     * After a last result the callback is dropped, so a sound-intensity event or a second final
     * result after the end is never delivered.
     */
    private void callback(EvalResult evalResult) {
        if (mCallback == null) {
            return;
        }

        mCallback.onResult(evalResult);

        if (evalResult.isLast()) {
            mCallback = null;
        }
    }

    private void runInWorkExecutor(@NonNull Runnable runnable) {
        SharedExecutor.workExecutor.execute(runnable);
    }

    private void runInHandler(@NonNull Runnable runnable) {
        runInHandler(runnable, false);
    }

    /**
     * Does nothing when no handler is live. Steps posted after stop() or a teardown are silently
     * discarded. atFront lets a teardown overtake queued steps.
     */
    private void runInHandler(@NonNull Runnable runnable, boolean atFront) {
        if (null != evalHandler) {
            if (atFront) {
                evalHandler.postAtFrontOfQueue(runnable);
            } else {
                evalHandler.post(runnable);
            }
        }
    }

    /**
     * A static nested class that holds an explicit reference and forwards each VAD event to the
     * matching private method.
     */
    private static class _VadCallback implements VadCallback {
        private final CloudEval mCloudEval;

        _VadCallback(@NonNull CloudEval cloudEval) {
            mCloudEval = cloudEval;
        }

        @Override
        public void onVadResult(byte[] data, int size) {
            mCloudEval.onVadResult(data, size);
        }

        @Override
        public void onSoundIntensity(float vol) {
            mCloudEval.onSoundIntensity(vol);
        }

        @Override
        public void onVadStateAndSoundIntensity(int state, float vol) {
            mCloudEval.onVadStateAndSoundIntensity(state, vol);
        }
    }

    /**
     * Provides the native engine handle used by auth().
     */
    private final CommonSdk mCommonSdk;
    private final Vad mVad; // 从 Engine 取出来用的，在 Engine 中已独立管理生命周期，我们只需要转交调用
    private final VadContext mVadCtx;
    /**
     * Non-null only when compressing, and that is what makes onVadResult use the encoder path.
     */
    private AudioEnc mAudioEnc;

    private final JSONObject mEngineCfg;
    /**
     * Null when the engine has no cloud configuration, and start() then throws.
     */
    private final EvalTunSet mTunSet;
    /**
     * Replaced on each start and stamped on every result built afterwards.
     */
    private String mTokenId = null;
    /**
     * Cleared after a last result or a teardown. callback() uses it as the gate for all reporting.
     */
    private CloudEvalCallback mCallback;

    /**
     * Assigned only after auth succeeds, so code running before that finds it null and skips the
     * tunnel.
     */
    private EvalSession mTunSession = null;

    /**
     * Paired with evalHandler. Both are created in start(), and the thread is quit by stop() or
     * the teardown.
     */
    private HandlerThread handlerThread = null;
    private Handler evalHandler = null;

    //默认选择websocket
    private static final Properties TUN_SELECT_CONDITION = new Properties();
    static {
        // The selection criteria passed to EvalTunSet.select() in start(), and how they are
        // applied is up to the tunnel set.
        TUN_SELECT_CONDITION.setProperty("mode", "ordinal");
        TUN_SELECT_CONDITION.setProperty("tunids", "websocket, http");
        TUN_SELECT_CONDITION.setProperty("defaultTunid", "websocket");
        TUN_SELECT_CONDITION.setProperty("healthMin", "60, 10, 60, 30");
    }
}
