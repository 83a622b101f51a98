/*
 * Each test starts with initWithOptions for device id dev and the Events listener. tearDown
 * disconnects every stream, which also clears the listener. The tests cover gateway info,
 * connecting into a Surface, a SurfaceTexture or a video view, bad parameters, disconnecting,
 * frame sizes reaching the view, control data, permission and mute calls, and rebuilding a view
 * after a decoder switch. Gateways p1/gw1 and p1/gw2 are listed, and p1/unknown gives the failure
 * cases.
 */
package com.tencent.trro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tencent.trro.api.GateWayList;
import com.tencent.trro.api.GwInfo;
import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The SDK's jobs through TrroRemote.getInstance(), against the stand-in of the native library. */
@RunWith(RobolectricTestRunner.class)
public class TrroRemoteTest {
    private final TrroRemoteImpl remote = (TrroRemoteImpl) TrroRemote.getInstance();
    private final Events events = new Events();
    private Application app;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        // In this setup a successful init returns 1.
        assertEquals(1, remote.initWithOptions(app, new TrroOptions.Builder().deviceId("dev").build()));
        remote.setListener(events);
    }

    @After
    public void tearDown() {
        remote.disconnectAll();
    }

    static Surface surface() {
        // Each call builds a new Surface on its own SurfaceTexture.
        return new Surface(new SurfaceTexture(0));
    }

    /**
     * Connects a video view as the control screen does, creates its surface as the window would,
     * and waits for the connect.
     */
    static AspectSurfaceView connectView(TrroRemote remote, TXCloudVideoView view, int connFd) {
        // Reading the count first lets the wait below detect this connect, which completes on
        // another thread.
        int streams = remote.getGwInfo("p1/gw1").streams;
        remote.connect("p1/gw1", new TrroConnectParam.Builder().connFd(connFd).streamId(1).videoView(view).build());
        // Runs the work queued on the main looper, so the view's surface view exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AspectSurfaceView surfaceView = view.getSurfaceView();
        // The fake holder keeps the callbacks registered on it. Calling surfaceCreated on each one
        // supplies the surface the view needs for the stream.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        Events.await("connect on its own thread", () -> remote.getGwInfo("p1/gw1").streams == streams + 1);
        return surfaceView;
    }

    @Test
    public void initPreparesFolderAndRegistersNativeListener() {
        // init has created the trro folder under external files.
        assertTrue(new File(app.getExternalFilesDir(null), "trro").isDirectory());
        // A successful send returns 0, and onReportData reports the same gateway, data and length
        // 7.
        assertEquals(0, remote.sendControlData("p1/gw1", "{\"speed\":1}", 7));
        assertEquals("p1/gw1:{\"speed\":1}:7", events.reports.get(0));

        // Null options and empty JSON throw. Options built without a device id return the
        // INVALID_PARAM code instead.
        assertThrows(IllegalArgumentException.class, () -> remote.initWithOptions(app, null));
        assertThrows(IllegalArgumentException.class, () -> remote.initWithJson(app, ""));
        assertEquals(ErrorCode.INVALID_PARAM.getValue(), remote.initWithOptions(app, new TrroOptions.Builder().build()));

        // A context whose external files dir is null makes prepareOutputDir use cacheDir/trro/
        // instead. It creates that folder and returns the path with a trailing slash.
        Context noExternal = new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        String dir = remote.prepareOutputDir(noExternal);
        assertEquals(app.getCacheDir().getPath() + "/trro/", dir);
        assertTrue(new File(dir).isDirectory());
    }

    @Test
    public void gatewayListAndInfo() {
        remote.connect("p1/gw2", new TrroConnectParam.Builder().connFd(5).surface(surface()).build());
        GateWayList list = remote.getGwList();
        // p1/gw1 is listed first, and p1/gw2 shows the one stream just connected to it.
        assertEquals(2, list.gwList.size());
        assertEquals("p1/gw1", list.gwList.get(0).gwId);
        assertEquals(1, list.gwList.get(1).streams);
        GwInfo info = remote.getGwInfo("p1/gw2");
        assertEquals("p1/gw2", info.gwId);
        assertEquals(1, info.streams);
        // An unknown gateway gives null, not an empty GwInfo.
        assertNull(remote.getGwInfo("p1/unknown"));
    }

    @Test
    public void connectIntoSurfaceAndSurfaceTexture() {
        remote.connect("p1/gw1", new TrroConnectParam.Builder().connFd(3).streamId(0).surface(surface()).build());
        remote.connect("p1/gw1", new TrroConnectParam.Builder().connFd(4).streamId(2)
                .previewTexture(new SurfaceTexture(0)).build());
        // Both state entries, status 1 for streams 0 and 2, exist as soon as connect returns,
        // before any frame is awaited.
        assertTrue(events.states.contains("p1/gw1#0=1"));
        assertTrue(events.states.contains("p1/gw1#2=1"));
        // The Surface connect and the SurfaceTexture connect each add one entry to remoteSurfaces.
        assertEquals(2, remote.remoteSurfaces.size());
        // Waits for encoded frames on both fds and at least one onRemoteFrameData call.
        Events.await("frames of both", () -> events.encodedFds.contains(3) && events.encodedFds.contains(4)
                && events.frameData.get() > 0);
        Events.await("media state", () -> events.mediaStates.get() > 0);
    }

    @Test
    public void badConnectsFail() {
        remote.connect("p1/unknown", new TrroConnectParam.Builder().connFd(6).surface(surface()).build());
        // A connect to an unknown gateway does not throw; it reports CONNETCT_FAILED through
        // onError.
        assertEquals(ErrorCode.CONNETCT_FAILED.getValue(), (int) events.errors.get(0));
        // A null param and a null gateway id are rejected with exceptions instead.
        assertThrows(IllegalArgumentException.class, () -> remote.connect("p1/gw1", (TrroConnectParam) null));
        assertThrows(IllegalArgumentException.class, () -> remote.connect(null, new TrroConnectParam.Builder().build()));
    }

    @Test
    public void disconnectOneThenAll() {
        remote.connect("p1/gw2", new TrroConnectParam.Builder().connFd(1).streamId(0).surface(surface()).build());
        remote.connect("p1/gw2", new TrroConnectParam.Builder().connFd(2).streamId(1).surface(surface()).build());
        connectView(remote, new TXCloudVideoView(app), 7);
        // p1/gw2 holds the two Surface streams, while the view connect counts against p1/gw1.
        assertEquals(2, remote.getGwInfo("p1/gw2").streams);

        // disconnect by fd returns 0, reports status 0 for stream 0 on p1/gw2 and leaves that
        // gateway one stream.
        assertEquals(0, remote.disconnect(1));
        assertTrue(events.states.contains("p1/gw2#0=0"));
        assertEquals(1, remote.getGwInfo("p1/gw2").streams);

        // disconnectAll empties the view and surface maps, clears the listener and brings every
        // gateway's stream count to zero.
        remote.disconnectAll();
        assertTrue(remote.videoViews.isEmpty());
        assertTrue(remote.remoteSurfaces.isEmpty());
        assertNull(remote.listener);
        assertEquals(0, remote.getGwInfo("p1/gw2").streams);
        assertEquals(0, remote.getGwInfo("p1/gw1").streams);
    }

    @Test
    public void frameSizeReachesVideoViewWithoutListener() {
        // With no listener set, the view must still receive the 640 by 360 frame size as its
        // aspect ratio.
        remote.setListener(null);
        AspectSurfaceView view = connectView(remote, new TXCloudVideoView(app), 8);
        Events.await("aspect ratio", () -> view.ratioWidth == 640 && view.ratioHeight == 360);
    }

    @Test
    public void controlDataPermissionAndMute() {
        assertEquals(ErrorCode.INVALID_CONTORL_DATA_PARAM.getValue(), remote.sendControlData("p1/gw1", "", 1));
        assertEquals(ErrorCode.INVALID_CONTORL_DATA_PARAM.getValue(), remote.sendControlData("", "x", 1));
        assertTrue(remote.sendControlData("p1/unknown", "x", 1) < 0);
        assertTrue(events.reports.isEmpty());
        assertEquals(0, remote.requestPermission("p1/gw1", TrroOptions.TrroPermission.kPermissionMaster));
        assertTrue(remote.requestPermission("p1/unknown", 1) < 0);
        assertTrue(remote.audioMute("p1/unknown", true) < 0);
    }

    @Test
    public void switchDecoderRebuildsView() {
        TXCloudVideoView videoView = new TXCloudVideoView(app);
        // The fill mode is set before connect so the test can check that the rebuilt view keeps
        // it.
        videoView.setFillMode(2);
        AspectSurfaceView old = connectView(remote, videoView, 9);
        remote.switchDecoder(true);
        // The rebuild runs on the main looper. After it, the view's only child is a new surface
        // view with the old gateway, stream, fd and fill mode.
        shadowOf(Looper.getMainLooper()).idle();
        AspectSurfaceView rebuilt = videoView.getSurfaceView();
        assertNotSame(old, rebuilt);
        assertEquals(1, videoView.getChildCount());
        assertEquals("p1/gw1", rebuilt.getGwId());
        assertEquals(1, rebuilt.getStreamId());
        assertEquals(9, rebuilt.connFd);
        assertEquals(2, rebuilt.fillMode);
        // videoViews is keyed by connFd and still maps fd 9 to the same TXCloudVideoView after the
        // rebuild.
        assertSame(videoView, remote.videoViews.get(9));
        assertFalse(remote.videoViews.isEmpty());
    }
}
