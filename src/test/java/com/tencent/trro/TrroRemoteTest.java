package com.tencent.trro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrroRemoteTest {
    private final TrroRemote remote = TrroRemote.getInstance();
    private final Events events = new Events();

    @Before
    public void init() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1, remote.initWithOptions(app, new TrroOptions.Builder().deviceId("dev").build()));
        remote.setListener(events);
    }

    @After
    public void tearDown() {
        remote.disconnectAll();
    }

    @Test
    public void connectIntoSurface() {
        remote.connect("p1/gw1", new TrroConnectParam.Builder().connFd(3).streamId(0)
                .surface(new Surface(new SurfaceTexture(0))).build());
        assertTrue(events.states.contains("p1/gw1#0=1"));
        Events.await("frames", () -> events.encodedFds.contains(3) && events.frameData.get() > 0);
    }
}
