package com.tencent.trro.api;

/**
 * Audio types shared by the SDK and its callers.
 */
public class TrroCloudDef {

    /**
     * One buffer of 16-bit PCM audio.
     */
    public static class TRROAudioFrame {
        public byte[] data;
        public int channel;
        public int sampleRate;
    }

    /**
     * Where local playback is routed.
     */
    public enum TXAudioRoute {
        TXAudioRouteSpeakerphone
    }
}
