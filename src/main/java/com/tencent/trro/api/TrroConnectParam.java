/*
 * Carries the parameters for opening a video connection: a connection descriptor, a stream id and
 * render targets (a Surface, a SurfaceTexture or a TXCloudVideoView). The Builder writes directly
 * into one instance and build returns it. Fields left unset stay 0 or null, and later builder
 * calls still change the returned object.
 */
package com.tencent.trro.api;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.trro.rtmp.ui.TXCloudVideoView;

public class TrroConnectParam {

    private int connFd;
    private int streamId;

    private Surface surface;

    private SurfaceTexture surfaceTexture;

    public TXCloudVideoView getVideoView() {
        return videoView;
    }

    private TXCloudVideoView videoView;

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getConnFd() {
        return connFd;
    }

    public int getStreamId() {
        return streamId;
    }

    public static class Builder {
        private final TrroConnectParam streamParam;

        public Builder() {
            streamParam = new TrroConnectParam();
        }

        public Builder connFd(int connFd) {
            streamParam.connFd = connFd;
            return this;
        }

        public Builder surface(Surface surface) {
            streamParam.surface = surface;
            return this;
        }

        public Builder streamId(int streamId) {
            streamParam.streamId = streamId;
            return this;
        }

        public Builder previewTexture(SurfaceTexture texture) {
            streamParam.surfaceTexture = texture;
            return this;
        }

        public Builder videoView(TXCloudVideoView videoView) {
            streamParam.videoView = videoView;
            return this;
        }

        /**
         * Performs no validation, so nothing checks that a descriptor or render target was set.
         */
        public TrroConnectParam build() {
            return streamParam;
        }

    }
}
