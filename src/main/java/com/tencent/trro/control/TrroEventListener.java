/*
 * Each method is one kind of event. Most carry the gateway id, and often a stream id, that name
 * the event's source; onError, onAudioMediaStateInfo, onMediaState and onSwitchDecoder carry
 * neither.
 */
package com.tencent.trro.control;

import com.tencent.trro.api.TrroMediaState;

/**
 * Events that the native library raises; ControlNative.nativeSetListener registers it.
 */
public interface TrroEventListener {
    void onError(int errCode, String errMsg);

    void onReportData(String gwId, String reportData, int reportType);

    void onState(String gwId, int streamId, int state, int substate);

    void onAudioMediaStateInfo(int voiceSendBytes, TrroMediaState state);

    void onAllLatencyCallback(String gwId, int address, long videoReceiveLatency, long videoDecodeLatency,
                              long audioPlayLatency, int networkLatency);

    void onFieldSideMediaState(String gwId, int streamId, int width, int height, int videoBitrate,
                               int audioBitrate, int videoFPS);

    void onMediaState(int resolution, int quality, int bitrateKbps, int audioPlayFPS, long time,
                      int videoFPS, long audioPlaySize, long speed, int videoDecodeBlock);

    void onVideoTimeReport(String gwId, int streamId, long videoTime);

    /**
     * Delivers a decoded frame as NV12 bytes of the given width and height, with its pts.
     */
    void onRemoteFrameData(String gwId, int streamId, int connFd, byte[] nv12Data, int width, int height,
                           long pts);

    /**
     * Only the first dataLength bytes of data count; Mp4Muxer, for example, wraps data from 0 to
     * the frame's length, not the whole array.
     */
    void onRemoteEncodedFrame(String gwId, int streamId, int connFd, byte[] data, int dataLength,
                              int frameType, boolean isKeyFrame, int encodedWidth, int encodedHeight, long pts);

    /**
     * enableSoft says which decoder mode the switch selects; TrroRemoteTest shows a switch
     * rebuilding a connected video view.
     */
    void onSwitchDecoder(boolean enableSoft);
}
