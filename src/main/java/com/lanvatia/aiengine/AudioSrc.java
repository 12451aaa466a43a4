package com.lanvatia.aiengine;

/**
 * Where the audio of an evaluation comes from.
 */
public abstract class AudioSrc {
    /**
     * The caller feeds the audio with Engine.feed.
     */
    public static class OuterFeed extends AudioSrc {
        /**
         * Has no fields; only the subclass tells where the audio comes from.
         */
        public OuterFeed() {
        }
    }

    /**
     * The library records the audio itself from the microphone.
     */
    public static class InnerRecorder extends AudioSrc {
        public InnerRecorder() {
        }
    }
}
