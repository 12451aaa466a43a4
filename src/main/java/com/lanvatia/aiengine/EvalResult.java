package com.lanvatia.aiengine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One result of an evaluation: the server's text or binary result, an error, or a VAD or sound
 * intensity event. The last result of an evaluation has isLast() true.
 */
public class EvalResult {
    public enum Type {
        UNKNOWN,
        RESULT,
        ERROR,
        BIN,
        VAD,
        SOUND_INTENSITY
    }

    private String tokenId;
    /**
     * Stays UNKNOWN until setType. text, data and recFilePath stay null unless set.
     */
    private Type type = Type.UNKNOWN;
    private String text;
    private byte[] data;
    private String recFilePath;
    private boolean last = false;

    public String getTokenId() {
        return tokenId;
    }

    void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public Type getType() {
        return type;
    }

    void setType(Type type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }

    /**
     * Sets the text to {"errId": errId, "error": error}, the form of the server's errors.
     */
    void setTextAsError(int errId, String error) {
        JSONObject json = new JSONObject();
        // put with an int or a String value does not throw, so the catch only meets the checked
        // exception. A null error leaves out the "error" key, because JSONObject.put removes a key
        // that is given null.
        try {
            json.put("errId", errId);
            json.put("error", error);
        } catch (JSONException ignored) {
        }
        this.text = json.toString();
    }

    public byte[] getData() {
        return data;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    public String getRecFilePath() {
        return recFilePath;
    }

    void setRecFilePath(String recFilePath) {
        this.recFilePath = recFilePath;
    }

    public boolean isLast() {
        return last;
    }

    /**
     * Set only on the final result; Eval ends the evaluation on it.
     */
    void setIsLast(boolean last) {
        this.last = last;
    }
}
