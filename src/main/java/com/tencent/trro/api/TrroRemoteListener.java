/*
 * Callback interface that the SDK user implements and registers through TrroRemote.setListener. It
 * receives connection state, media statistics, decoded NV12 or encoded remote frames, report data,
 * errors and latency figures, each tagged with a device id, a stream id or both.
 */
package com.tencent.trro.api;

/**
 * 主要状态监听
 *
 */
public interface TrroRemoteListener {


    void onState(String deviceID, int dwStreamID, int status, int error);
    /**
     * 音视频状态监听
     *
     * @param dwStreamID  流的ID
     */
    void onMediaState(int dwStreamID, int width, int height, int bps, long fps,
                      int codec, long userData, long timestamp, int status);

    void onFieldSideMediaState(String deviceId, int dwStreamID, int width, int height, int bps,
                               int fps, int codec);

    void onReportData(String deviceId, String data, int len);

    void onError(int domain, String message);

    //音频信息，没有为null
    void onAudioMediaStateInfo(int dwStreamID, TrroMediaState mediaState);

    /**
     * Raw remote frame in NV12, with the picture's width and height.
     */
    void onRemoteFrameData(String deviceId, int dwStreamID, int connFd, byte[] nv12Data, int width, int height, long pts);

    /**
     * Delivers a frame that is still encoded: dataLen gives the count of valid bytes in buffer,
     * and isKeyFrame flags key frames.
     */
    void onRemoteEncodedFrame(String deviceId, int dwStreamID, int connFd, byte[] buffer, int dataLen, int frameType, boolean isKeyFrame,
                              int encodedWidth, int encodedHeight, long pts);

    void onAllLatencyCallback(String deviceId, int dwStreamID, long decodSum, long decodAvg, long pts, int ms_average);

    void onVideoTimeReport(String deviceId, int dwStreamID, long timestamp);
}
