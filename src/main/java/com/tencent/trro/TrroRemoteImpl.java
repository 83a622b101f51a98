/*
 * Process-wide singleton that bridges SDK callers, render views and the ControlNative layer.
 * initWithJson must run first: it stores the context and a main-thread handler, prepares a working
 * directory, and copies the certificate. It then optionally creates the audio session and
 * initializes native code before registering eventForwarder. connect resolves each parameter to a
 * Surface; when none is ready, it posts creation of a render view whose surface callbacks later
 * perform the native connect. Two maps keyed by connFd separate view-backed from externally
 * supplied surfaces so disconnect and decoder switching can find them. Native events return
 * through EventForwarder, which relays them to the user listener, feeds the recorder and adjusts
 * view aspect ratios.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.google.gson.Gson;
import com.tencent.trro.api.ExperimentOptions;
import com.tencent.trro.api.GateWayList;
import com.tencent.trro.api.GwInfo;
import com.tencent.trro.api.TrroCloudDef;
import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroMediaState;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.api.TrroRemoteListener;
import com.tencent.trro.control.ControlNative;
import com.tencent.trro.control.TrroEventListener;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TrroRemoteImpl extends TrroRemote implements SurfaceListener, AudioFrameSink {
    /**
     * connFd to host TXCloudVideoView, filled only when no surface was ready at connect time; read
     * by event callbacks and by switchDecoder, written by connect and disconnect.
     */
    public final ConcurrentHashMap<Integer, TXCloudVideoView> videoViews = new ConcurrentHashMap<>();
    /**
     * connFd to a surface supplied as a Surface or SurfaceTexture without a video view, kept so
     * disconnectAll can reach those connections.
     */
    public final ConcurrentHashMap<Integer, Surface> remoteSurfaces = new ConcurrentHashMap<>();
    public final EventForwarder eventForwarder = new EventForwarder();
    public Context context;
    public Handler handler;
    public TrroRemoteListener listener;
    public final VideoRecorder recorder = new VideoRecorder();
    public final Gson gson = new Gson();
    /**
     * Exists only when the options enable audio; started after each connect and stopped and
     * cleared by disconnect of any connFd.
     */
    public AudioSession audioSession;
    /**
     * Overwritten by every connectInternal, so audio frames go to the most recently connected
     * gateway.
     */
    public String audioGwId;

    public static class RemoteHolder {
        /**
         * Holder idiom: the instance is created when RemoteHolder is first initialized, which the
         * JVM's class-initialization rules make happen once.
         */
        public static final TrroRemote instance = new TrroRemoteImpl();

        public static TrroRemote get() {
            return instance;
        }
    }

    public static TrroRemote getInstance() {
        return RemoteHolder.get();
    }

    public TrroRemoteImpl() {}

    @Override
    public void onConnectionReleased(int connFd) {
        if (videoViews.get(connFd) != null) {
            videoViews.get(connFd).removeVideoView();
        }
        ControlNative.nativeDisconnect(new int[]{connFd}, 1);
    }

    @Override
    public void onSurfaceUpdated(int connFd, Surface surface) {
        ControlNative.nativeResetWindows(connFd, surface);
    }

    @Override
    public void onAudioFrame(TrroCloudDef.TRROAudioFrame frame) {
        ControlNative.nativeSendExternalAudioData(audioGwId, frame.data, frame.channel, frame.sampleRate);
    }

    @Override
    public void onSurfaceAttached(String gwId, int streamId, int connFd, Surface surface, int width, int height) {
        ControlNative.nativeSetWindows(connFd, surface);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int ret = ControlNative.nativeConnect(gwId, "", 1, new int[] { streamId }, new int[] { connFd });
                if (ret < 0) {
                    TrroLog.error("RemoteImpl", "connect failed! ret = " + ret);
                    eventForwarder.onError(ErrorCode.CONNETCT_FAILED.getValue(),
                            "connect failed:streamId=" + streamId + ",connFd=" + connFd);
                } else {
                    TrroLog.debug("RemoteImpl", "connect success:" + connFd);
                }
            }
        }).start();
    }

    /**
     * Surface priority is an explicit Surface, then a new Surface wrapping the SurfaceTexture,
     * then the video view's own surface. With a surface, connection happens synchronously here;
     * otherwise a render view is created and the connection happens later in onSurfaceAttached.
     */
    public void connectInternal(final String gwId, TrroConnectParam param) {
        audioGwId = gwId;
        final SurfaceTexture surfaceTexture = param.getSurfaceTexture();
        final TXCloudVideoView videoView = param.getVideoView();
        final int connFd = param.getConnFd();
        final int streamId = param.getStreamId();
        Surface surface = null;

        if (param.getSurface() != null) {
            TrroLog.info("RemoteImpl", "connectInternal: Use the surface passed in by the customer");
            surface = param.getSurface();
        } else if (surfaceTexture != null) {
            TrroLog.info("RemoteImpl", "connectInternal: use surfaceTexture");
            surface = new Surface(surfaceTexture);
        } else if (videoView != null) {
            surface = videoView.getSurface();
        }

        if (surface != null) {
            ControlNative.nativeSetWindows(connFd, surface);

            // A surface taken from a video view is recorded in neither map here.
            if (!videoViews.containsKey(connFd) && (videoView == null)) {
                // The surface was passed in from outside, not taken from a video view
                TrroLog.info("RemoteImpl", "connectInternal mRemoteSurfaces: add surface:" + connFd);
                remoteSurfaces.put(connFd, surface);
            }

            // Connect to the remote stream
            int ret = ControlNative.nativeConnect(gwId, "", 1, new int[] { streamId },
                    new int[] { connFd });

            if (ret < 0) {
                TrroLog.error("RemoteImpl", "connect failed! ret = " + ret);
                eventForwarder.onError(ErrorCode.CONNETCT_FAILED.getValue(),
                        "connect failed:streamId=" + streamId + ",connFd=" + connFd);
            }
        } else {
            // Views must be built on the main thread; handler is set only by initWithJson, so
            // initialization has to come before connect.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (videoView.isUseTextureView()) {
                        TrroLog.info("RemoteImpl", "use TextureView");
                        BaseTextureView view = new TextureRemoteView(context, gwId, streamId, connFd, TrroRemoteImpl.this);
                        view.setFillMode(videoView.getFillMode());
                        videoView.addVideoView(view);
                    } else {
                        // Otherwise, create a SurfaceView based view

                        AspectSurfaceView view = new AspectSurfaceView(context, gwId, streamId, connFd, TrroRemoteImpl.this);
                        view.setFillMode(videoView.getFillMode());
                        videoView.addVideoView(view);
                    }
                }
            });

            // Registered immediately, before the posted view exists, so frame callbacks can
            // already resize the host.
            videoViews.put(connFd, videoView);
        }
    }

    @Override
    public int audioMute(String gwId, boolean mute) {
        return ControlNative.nativeAudioMute(gwId, mute);
    }

    @Override
    public void callExperimentApi(ExperimentOptions options) {
        // The flag is inverted: enableSoftwareDecoder true passes false as the first native
        // argument.
        ControlNative.nativeExperimentApi(!options.isEnableSoftwareDecoder(), options.isPrintDecodeTime());
    }

    @Override
    public void connect(String gwId, TrroConnectParam param) {
        List<TrroConnectParam> params = new ArrayList<>(1);
        params.add(param);
        connect(gwId, params);
    }

    @Override
    public void connect(String gwId, List<TrroConnectParam> params) {
        // Each element is connected before the next is checked, so for [p0, null] p0 is already
        // connected when the exception for index 1 is thrown.
        if (gwId == null || params == null || params.isEmpty()) {
            throw new IllegalArgumentException("connect fail! param invalid.");
        }
        for (int i = 0, size = params.size(); i < size; i++) {
            TrroConnectParam param = params.get(i);
            if (param == null) {
                throw new IllegalArgumentException("connect fail! param invalid," + i);
            }
            connectInternal(gwId, param);
        }
        // Audio starts once, after every parameter has been processed.
        if (audioSession != null) {
            audioSession.start();
        }
    }

    @Override
    public void destroy() {
        // The listener is cleared first, so EventForwarder drops events raised during native
        // teardown.
        listener = null;
        ControlNative.nativeDestroy();
    }

    @Override
    public int disconnect(int connFd) {
        TrroLog.info("RemoteImpl", "disconnect connFd: " + connFd);
        if (videoViews.get(connFd) != null) {
            videoViews.get(connFd).removeVideoView();
        }
        remoteSurfaces.remove(connFd);
        videoViews.remove(connFd);
        if (audioSession != null) {
            audioSession.stop();
            audioSession = null;
        }
        return ControlNative.nativeDisconnect(new int[]{connFd}, 1);
    }

    @Override
    public int disconnectAll() {
        TrroLog.info("RemoteImpl", "disconnectAll");
        listener = null;
        // These are live key views, not copies; ConcurrentHashMap iterators tolerate disconnect
        // removing entries during the loop without throwing.
        Set<Integer> viewKeys = videoViews.keySet();
        Set<Integer> surfaceKeys = remoteSurfaces.keySet();
        // Disconnect every connection that renders into a video view
        for (int connFd : viewKeys) {
            disconnect(connFd);
        }

        // Disconnect every connection that uses an external surface
        for (int connFd : surfaceKeys) {
            disconnect(connFd);
        }

        // Clearing again catches entries added while the loops ran, before the native layer drops
        // every remaining connection.
        videoViews.clear();
        remoteSurfaces.clear();
        return ControlNative.nativeDisconnectAll();
    }

    @Override
    public int externalAudioData(String gwId, byte[] data, int channel, int sampleRate) {
        return ControlNative.nativeSendExternalAudioData(audioGwId, data, channel, sampleRate);
    }

    @Override
    public GwInfo getGwInfo(String gwId) {
        String ret = ControlNative.nativeGetGwInfo(gwId);
        // A null or empty native reply yields null instead of a Gson parse.
        if (TextUtils.isEmpty(ret)) {
            return null;
        }
        return gson.fromJson(ret, GwInfo.class);
    }

    @Override
    public GateWayList getGwList() {
        String ret = ControlNative.nativeGetGwList();
        if (ret == null) {
            return null;
        }
        return gson.fromJson(ret, GateWayList.class);
    }

    @Override
    public int initWithJson(Context context, String json) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        // An empty json throws only after context and handler have been stored. A missing working
        // directory returns INIT_FALID before any native call.
        if (!TextUtils.isEmpty(json)) {
            String internalPath = prepareOutputDir(context);
            if (internalPath == null) {
                return ErrorCode.INIT_FALID.getValue();
            }

            TrroOptions options = gson.fromJson(json, TrroOptions.class);
            // Certificate and output paths are pointed at the working directory, and the options
            // are serialized again for native code.
            options.initCertificate(internalPath);
            options.initOutputPath(internalPath);

            // Copy the certificate file from the assets to the SDK working directory
            copyAssetToFile(context, internalPath, TrroOptions.getCertificateFileName());

            if (options.isAudioEnable()) {
                audioSession = new AudioSession(this);
                // Set audio output to local speaker by default
                audioSession.init(this.context, TrroCloudDef.TXAudioRoute.TXAudioRouteSpeakerphone);
            }

            int ret = ControlNative.nativeInitJson(gson.toJson(options), Build.HARDWARE, internalPath);
            // The event listener is registered only on a positive result, so with zero or negative
            // no callbacks arrive.
            if (ret > 0) {
                ControlNative.nativeSetListener(context, eventForwarder);
            }
            TrroLog.info("RemoteImpl",
                    "initWithJson: " + json + "，sdk version=" + TrroRemote.getSDKVersion() + "，android version=" + Build.VERSION.SDK_INT);
            return ret;
        }

        throw new IllegalArgumentException("json string should not be null");
    }

    @Override
    public int initWithOptions(Context context, TrroOptions options) {
        if (options != null) {
            // Serialized to json so both entry points share the initWithJson path.
            return initWithJson(context, gson.toJson(options));
        }

        throw new IllegalArgumentException("options should not be null");
    }

    @Override
    public int requestPermission(String gwId, int type) {
        return ControlNative.nativeRequestPermission(gwId, type);
    }

    @Override
    public int sendControlData(String gwId, String data, int type) {
        // Empty gateway or data returns an error code without calling native code.
        if (TextUtils.isEmpty(gwId) || TextUtils.isEmpty(data)) {
            return ErrorCode.INVALID_CONTORL_DATA_PARAM.getValue();
        }
        return ControlNative.nativeSendControlData(gwId, data, data.length(), type);
    }

    @Override
    public void setListener(TrroRemoteListener listener) {
        this.listener = listener;
    }

    @Override
    public void startRecord(int connFd, String path) {
        // An empty path falls back to the working directory from prepareOutputDir.
        if (TextUtils.isEmpty(path)) {
            TrroLog.error("RemoteImpl", "filePath is empty");
            path = prepareOutputDir(context);
        }
        recorder.startRecording(connFd, path);
    }

    @Override
    public void stopRecord(int connFd) {
        recorder.stopRecording(connFd);
    }

    @Override
    public void switchDecoder(boolean useSoftwareDecoder) {
        // Connections that use external surfaces are never rebuilt here; with no video views, even
        // the native switch is skipped.
        if (videoViews.isEmpty()) {
            TrroLog.error("RemoteImpl", "switchDecoder: no valid TXCloudVideoView");
            return;
        }
        ControlNative.nativeSwitchDecoder(useSoftwareDecoder);

        // Traverse all videoViews
        for (final int connFd : videoViews.keySet()) {
            final TXCloudVideoView videoView = videoViews.get(connFd);
            if (videoView == null) {
                continue;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Both views are read before removeVideoView; a texture view takes precedence.
                    // The replacement keeps the same gateway, stream and connFd, and its surface
                    // callbacks reconnect.
                    BaseTextureView textureView = videoView.getGLSurfaceView();
                    AspectSurfaceView surfaceView = videoView.getSurfaceView();

                    // Remove all
                    videoView.removeVideoView();

                    // Re-add new
                    if (textureView != null) {
                        BaseTextureView newTextureView = new TextureRemoteView(videoView.getViewContext(),
                                textureView.getGwId(), textureView.getStreamId(), connFd, TrroRemoteImpl.this);
                        newTextureView.setFillMode(videoView.getFillMode());
                        videoView.addVideoView(newTextureView);
                    } else if (surfaceView != null) {
                        AspectSurfaceView newSurfaceView = new AspectSurfaceView(videoView.getViewContext(),
                                surfaceView.getGwId(), surfaceView.getStreamId(), connFd, TrroRemoteImpl.this);
                        newSurfaceView.setFillMode(videoView.getFillMode());
                        videoView.addVideoView(newSurfaceView);
                    }
                }
            });
        }
    }

    /**
     * An existing file over 10 bytes counts as already copied; a 5-byte file is overwritten from
     * the asset in 1 KB chunks. Any IOException yields false.
     */
    public final boolean copyAssetToFile(Context context, String path, String name) {
        try {
            File file = new File(path + "/" + name);
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    return false;
                }
            } else if (file.length() > 10) {
                return true;
            }
            InputStream is = context.getAssets().open(name);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
            is.close();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public final boolean ensureDirectory(String path) {
        File file = new File(path);
        // mkdir creates only the last path component, so the parent must already exist.
        return file.exists() || file.mkdir();
    }

    /**
     * 初始化工作目录
     */
    public final String prepareOutputDir(Context context) {
        // Prefers "trro/" under the app's external files directory, falls back to the cache
        // directory, and returns null when neither can be created; the result ends with a slash.
        String dir = null;
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            dir = externalDir.getPath() + "/trro/";
        }

        if (dir == null || !ensureDirectory(dir)) {
            dir = context.getCacheDir().getPath() + "/trro/";

            if (!ensureDirectory(dir)) {
                return null;
            }
        }

        return dir;
    }

    /**
     * Each callback checks listener first, because destroy, disconnectAll or setListener(null) can
     * clear it at any time.
     */
    public class EventForwarder implements TrroEventListener {

        @Override
        public void onError(int errCode, String errMsg) {
            if (listener != null) {
                listener.onError(errCode, errMsg);
            }
        }

        @Override
        public void onReportData(String gwId, String reportData, int reportType) {
            if (listener != null) {
                listener.onReportData(gwId, reportData, reportType);
            }
        }

        @Override
        public void onState(String gwId, int streamId, int state, int substate) {
            if (listener != null) {
                listener.onState(gwId, streamId, state, substate);
            }
        }

        @Override
        public void onAudioMediaStateInfo(int voiceSendBytes, TrroMediaState state) {
            if (listener != null) {
                listener.onAudioMediaStateInfo(voiceSendBytes, state);
            }
        }

        @Override
        public void onAllLatencyCallback(String gwId, int address, long videoReceiveLatency, long videoDecodeLatency,
                                         long audioPlayLatency, int networkLatency) {
            if (listener != null) {
                listener.onAllLatencyCallback(gwId, address, videoReceiveLatency, videoDecodeLatency, audioPlayLatency,
                        networkLatency);
            }
        }

        @Override
        public void onFieldSideMediaState(String gwId, int streamId, int width, int height, int videoBitrate,
                                          int audioBitrate, int videoFPS) {
            if (listener != null) {
                listener.onFieldSideMediaState(gwId, streamId, width, height, videoBitrate, audioBitrate,
                        videoFPS);
            }
        }

        @Override
        public void onMediaState(int resolution, int quality, int bitrateKbps, int audioPlayFPS, long time,
                                 int videoFPS, long audioPlaySize, long speed, int videoDecodeBlock) {
            if (listener != null) {
                listener.onMediaState(resolution, quality, bitrateKbps, audioPlayFPS, time, videoFPS, audioPlaySize,
                        speed, videoDecodeBlock);
            }

        }

        @Override
        public void onVideoTimeReport(String gwId, int streamId, long videoTime) {
            if (listener != null) {
                listener.onVideoTimeReport(gwId, streamId, videoTime);
            }
        }

        @Override
        public void onRemoteFrameData(String gwId, int streamId, int connFd, byte[] nv12Data, int width, int height,
                                      long pts) {
            if (listener != null) {
                listener.onRemoteFrameData(gwId, streamId, connFd, nv12Data, width, height, pts);
            }
            // The user listener still gets the frame when no host view is registered; only the
            // aspect-ratio update is skipped.
            if (videoViews.get(connFd) == null) { // If no TXCloudVideoView is registered, do not handle it
                return;
            }

            // All callback frames are used to adjust the aspect ratio
            if (width > 0 && height > 0) {
                videoViews.get(connFd).setAspectRation(width, height);
            }
        }

        @Override
        public void onRemoteEncodedFrame(final String gwId, final int streamId, final int connFd, byte[] data,
                                         int dataLength, final int frameType, boolean isKeyFrame, final int encodedWidth, final int encodedHeight,
                                         long pts) {
            if (listener != null) {
                listener.onRemoteEncodedFrame(gwId, streamId, connFd, data, dataLength, frameType, isKeyFrame,
                        encodedWidth, encodedHeight, pts);
            }
            // The recorder is fed before the host view check, so connections with external
            // surfaces can still be recorded; each frame is wrapped only while that connFd is
            // recording.
            if (recorder.isRecording(connFd)) {
                FrameInfo.Frame frame = new FrameInfo.Frame.FrameBuilder()
                        .setData(data)
                        .setLength(dataLength)
                        .setHeight(encodedHeight)
                        .setWidth(encodedWidth)
                        .setKeyFrame(isKeyFrame)
                        .setTimestamp(pts)
                        .setFrameType(frameType)
                        .build();
                recorder.addFrame(connFd, frame);
            }

            if (videoViews.get(connFd) == null) { // If no TXCloudVideoView is registered, do not handle it
                return;
            }

            // All callback frames are used to adjust the aspect ratio
            if (encodedWidth > 0 && encodedHeight > 0) {
                videoViews.get(connFd).setAspectRation(encodedWidth, encodedHeight);
            }
        }

        @Override
        public void onSwitchDecoder(boolean enableSoft) {
            TrroLog.info("RemoteImpl", "onSwitchDecoder: " + enableSoft);
            // A native-side switch request goes through switchDecoder, which also calls
            // nativeSwitchDecoder and rebuilds the views.
            switchDecoder(enableSoft);
        }
    }
}
