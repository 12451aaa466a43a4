/*
 * Each message is a small holder whose single final field is set once by its constructor: a JSON
 * object for Connect and Start, bytes for Feed and BinaryResult, a string for TextResult, and
 * nothing for Stop. Receivers tell the messages apart with instanceof, as the example and the
 * session tests do.
 */
package com.lanvatia.aiengine.tun;

import org.json.JSONObject;

/**
 * The messages a session takes (Connect, Start, Feed, Stop) and the results it passes on
 * (TextResult, BinaryResult).
 */
public class EvalMsg {
    public static class Connect extends EvalMsg {
        public final JSONObject json;

        public Connect(JSONObject json) {
            this.json = json;
        }
    }

    public static class Start extends EvalMsg {
        public final JSONObject json;

        public Start(JSONObject json) {
            this.json = json;
        }
    }

    public static class Feed extends EvalMsg {
        public final byte[] data;

        public Feed(byte[] data) {
            this.data = data;
        }

        /**
         * The array is stored as given, not copied, so later writes to it show in the message.
         */
        public static Feed of(byte[] data) {
            return new Feed(data);
        }
    }

    public static class Stop extends EvalMsg {
    }

    public static class TextResult extends EvalMsg {
        public final String text;

        public TextResult(String text) {
            this.text = text;
        }
    }

    public static class BinaryResult extends EvalMsg {
        public final byte[] data;

        public BinaryResult(byte[] data) {
            this.data = data;
        }
    }
}
