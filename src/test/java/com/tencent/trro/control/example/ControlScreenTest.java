/*
 * Starts TrroContorlActivity with intents built the way the entry form builds them, and checks
 * what the screen does against the process-wide TrroRemote instance. It checks connecting and
 * streaming once a surface exists, toasting of control data, the decoder switch label, early
 * finishing on bad extras, and refused permissions. start optionally pre-grants permissions and
 * builds the intent. createSurface waits for the screen to register its first view, fires that
 * view's surface callbacks and waits for one stream. Because the remote is a singleton, tearDown
 * disconnects everything after each test so that no connection or listener leaks into the next
 * one.
 */
package com.tencent.trro.control.example;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.Button;

import com.tencent.trro.AspectSurfaceView;
import com.tencent.trro.Events;
import com.tencent.trro.TrroRemoteImpl;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The control screen, started with the entry form's extras. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cast exposes TrroRemoteImpl fields such as videoViews and listener that the TrroRemote
     * interface does not show.
     */
    private final TrroRemoteImpl remote = (TrroRemoteImpl) TrroRemote.getInstance();

    @After
    public void tearDown() {
        remote.disconnectAll();
    }

    /**
     * The extras come as name, value pairs. An odd count reads past the array's end and throws.
     */
    private ActivityController<TrroContorlActivity> start(boolean granted, String... extras) {
        // When false, nothing is granted, so the screen must ask, as the last test checks.
        if (granted) {
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, READ_EXTERNAL_STORAGE);
        }
        Intent intent = new Intent(app, TrroContorlActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(TrroContorlActivity.class, intent).setup();
    }

    /**
     * Waits for the screen to connect its first view, creates that view's surface as the window
     * would, and waits for the stream.
     */
    private void createSurface(TrroContorlActivity activity, String gateway) {
        // Key 0 in videoViews appears once the screen has connected its first view.
        Events.await("connect", () -> remote.videoViews.containsKey(0));
        // Runs posted UI work so that txcvv_1 holds its surface view before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AspectSurfaceView view = ((TXCloudVideoView) activity.findViewById(R.id.txcvv_1)).getSurfaceView();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        // The gateway key is project and gateway joined by a slash, e.g. "p1/gw1".
        Events.await("stream on " + gateway, () -> remote.getGwInfo(gateway).streams == 1);
    }

    @Test
    public void connectsReportsAndDisconnectsOnClose() {
        ActivityController<TrroContorlActivity> controller = start(true, "device_id", "dev", "gateway_id", "gw1",
                "project_id", "p1", "password", "pw", "cloud_mode", "public");
        createSurface(controller.get(), "p1/gw1");

        remote.sendControlData("p1/gw1", "{\"gear\":\"D\"}", 1);
        // The screen shows incoming control data as a toast, and idling the looper lets that toast
        // post.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"gear\":\"D\"}", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        // Destroying the screen must drop the stream and clear the remote's listener.
        Events.await("disconnect", () -> remote.getGwInfo("p1/gw1").streams == 0);
        assertNull(remote.listener);
    }

    @Test
    public void switchDecoderButtonFlipsLabel() {
        TrroContorlActivity activity = start(true, "device_id", "dev", "gateway_id", "gw2",
                "project_id", "p1", "password", "pw", "cloud_mode", "public").get();
        createSurface(activity, "p1/gw2");
        Button button = activity.findViewById(R.id.switch_decoder_button);
        // Each click swaps the label, so two clicks check both directions.
        button.performClick();
        assertEquals("切换硬解码", button.getText().toString());
        button.performClick();
        assertEquals("切换软解码", button.getText().toString());
    }

    @Test
    public void closesWithoutDeviceIdOrWithBadServerUrl() {
        // Without device_id the screen finishes at once, before any connect.
        assertTrue(start(true, "gateway_id", "gw1").get().isFinishing());

        // In private mode the screen refuses these URL values, finishes and toasts.
        TrroContorlActivity activity = start(true, "device_id", "dev", "gateway_id", "gw1",
                "server_url", "localhost", "rtc_url", "localhost:8000", "cloud_mode", "private").get();
        assertTrue(activity.isFinishing());
        assertEquals("无效参数", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForPermissionsAndToastsWhenDenied() {
        TrroContorlActivity activity = start(false, "device_id", "dev", "gateway_id", "gw1",
                "project_id", "p1", "password", "pw", "cloud_mode", "public").get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The three permissions asked for are the same three that start grants up front.
        assertEquals(3, asked.length);
        // One denial among three is enough for the toast, and no view gets connected.
        activity.onRequestPermissionsResult(0x1000, asked, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("权限异常", ShadowToast.getTextOfLatestToast());
        assertFalse(remote.videoViews.containsKey(0));
    }
}
