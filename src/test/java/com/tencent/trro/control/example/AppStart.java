/*
 * Drives the app through Robolectric on the main looper, step by step, with every input taken from
 * a start.* system property. When a property is absent, the form keeps whatever it already shows.
 * run advances the looper's clock and real time in matching 50 ms steps, so both delayed posts and
 * background threads get to progress. The run stops early, with a printed reason, if pressing
 * enter starts no activity. Otherwise it waits, for each of the two video views, for a render view
 * to appear before faking that view's surface.
 */
package com.tencent.trro.control.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.trro.AspectSurfaceView;
import com.tencent.trro.AudioTest;
import com.tencent.trro.BaseTextureView;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start in its host, Robolectric (not a test; the plain test run leaves it out): launches
 * the manifest's launcher activity, types the values given as start.* properties into the form,
 * chooses its view and sets its switches as they say, presses enter, starts the control screen
 * with the intent it asked for, grants the permissions it asks for, creates its video views'
 * surfaces as the window system would, lets it run while the stand-in streams, then closes it.
 * With audio on, the microphone gets a source as a device's would be. The log goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The property key is "start." plus the name, e.g. "start.deviceId". A missing property leaves
     * the field as the form loaded it.
     */
    private static void type(Activity activity, int id, String property) {
        String value = System.getProperty("start." + property);
        if (value != null) {
            ((EditText) activity.findViewById(id)).setText(value);
        }
    }

    /**
     * Boolean.parseBoolean unchecks the switch for any value other than "true" in any case.
     */
    private static void setSwitch(Activity activity, int id, String property) {
        String value = System.getProperty("start." + property);
        if (value != null) {
            ((CompoundButton) activity.findViewById(id)).setChecked(Boolean.parseBoolean(value));
        }
    }

    /**
     * Runs whole 50 ms steps until the duration is covered, so 120 ms becomes three steps (150 ms)
     * and zero runs none. Each step idles the looper's clock by 50 ms and then sleeps 50 ms of
     * real time.
     */
    private static void run(Duration duration) throws InterruptedException {
        for (long ms = 0; ms < duration.toMillis(); ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        // Sends Robolectric's captured android.util.Log output to stdout.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is found through the package manager from the manifest, not named
        // in this code.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and becoming visible.
        Activity entry = Robolectric.buildActivity(launcher, launch).setup().get();
        if ("private".equals(System.getProperty("start.mode"))) {
            // Menu item 1 switches the form to its private layout, as EntryScreenTest also checks.
            entry.onOptionsItemSelected(shadowOf(entry).getOptionsMenu().getItem(1));
        }
        System.out.println("Entry screen: " + ((TextView) entry.findViewById(R.id.videocall_title)).getText());
        type(entry, R.id.et_input_deviceid, "deviceId");
        type(entry, R.id.et_input_gateway, "gatewayId");
        type(entry, R.id.et_input_project_id, "projectId");
        type(entry, R.id.et_input_password, "password");
        type(entry, R.id.et_input_server_url, "serverUrl");
        type(entry, R.id.et_input_rtc_url, "rtcUrl");
        String view = System.getProperty("start.view");
        if (view != null) {
            // "dual" picks the dual view button, and any other value picks the single one.
            entry.findViewById("dual".equals(view) ? R.id.dual_view_rb : R.id.single_view_rb).performClick();
        }
        setSwitch(entry, R.id.audio_switch, "audio");
        setSwitch(entry, R.id.hardware_encoder_switch, "hardwareDecoder");
        // The switch is read after the properties are applied, so a state the form loaded from its
        // saved settings also counts.
        if (((CompoundButton) entry.findViewById(R.id.audio_switch)).isChecked()) {
            AudioTest.giveMicrophoneASource();
        }
        entry.findViewById(R.id.btn_enter_room).performClick();
        // No started activity means the form refused the input, and its latest toast usually says
        // why.
        Intent next = shadowOf(entry).getNextStartedActivity();
        if (next == null) {
            System.out.println("Entry screen stays: " + ShadowToast.getTextOfLatestToast());
            return;
        }

        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> control = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
        Activity screen = control.get();
        // Grants in the shadow application, then delivers the result the way the system would, all
        // granted.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Waits up to 100 steps of 50 ms (5 s) per view. It stops early when the screen finishes,
        // the view is not visible, or either render view appears.
        for (int id : new int[] {R.id.txcvv_1, R.id.txcvv_2}) {
            TXCloudVideoView videoView = screen.findViewById(id);
            for (int wait = 0; !screen.isFinishing() && videoView.getVisibility() == TXCloudVideoView.VISIBLE
                    && videoView.getSurfaceView() == null && videoView.getGLSurfaceView() == null && wait < 100; wait++) {
                run(Duration.ofMillis(50));
            }
            AspectSurfaceView surfaceView = videoView.getSurfaceView();
            BaseTextureView textureView = videoView.getGLSurfaceView();
            if (surfaceView != null) {
                // The window system never creates surfaces under Robolectric, so surfaceCreated is
                // called on the fake holder's callbacks by hand.
                for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(surfaceView.getHolder());
                }
            } else if (textureView != null) {
                // A texture view gets its surface sized to its holder's current layout.
                textureView.onSurfaceTextureAvailable(new SurfaceTexture(0), videoView.getWidth(), videoView.getHeight());
            }
        }
        // start.seconds sets how long the screen runs, 3 seconds by default.
        run(Duration.ofSeconds(Long.getLong("start.seconds", 3)));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        control.pause().stop().destroy();
        // Gives shutdown work posted by destroy 300 ms to run before the process ends.
        run(Duration.ofMillis(300));
        System.out.println("Control screen closed");
    }
}
