/*
 * windowPermissionCheck drives the overlay-permission helper through denied and granted states
 * using Robolectric's settings shadow. logLevels checks that TrroLog drops messages below its
 * level and drops everything while disabled. joinThread checks that ThreadJoiner returns true for
 * a thread that finishes, and false when the waiting thread is interrupted. In that second case
 * the join must return promptly and leave the interrupt flag set.
 */
package com.tencent.trro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.tencent.trro.control.example.WindowPermissionCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The helpers that callers use beside the SDK's main API. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void windowPermissionCheck() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> results = new ArrayList<>();
        WindowPermissionCheck.OnWindowPermissionListener listener = new WindowPermissionCheck.OnWindowPermissionListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        };
        ShadowSettings.setCanDrawOverlays(false);
        // With overlays denied, checkPermission returns false and opens the overlay settings
        // screen for this package with request code 0.
        assertFalse(WindowPermissionCheck.checkPermission(activity));
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.intent.getDataString());
        assertEquals(0, opened.requestCode);
        // The result for request code 0 while overlays are still denied reports failure.
        WindowPermissionCheck.onActivityResult(activity, 0, Activity.RESULT_OK, null, listener);

        ShadowSettings.setCanDrawOverlays(true);
        // Between them these two calls add exactly one entry, success, once overlays are allowed,
        // so the list ends as failure then success.
        WindowPermissionCheck.onActivityResult(activity, 1, Activity.RESULT_OK, null, listener);
        WindowPermissionCheck.onActivityResult(activity, 0, Activity.RESULT_CANCELED, null, listener);
        assertEquals(List.of("failure", "success"), results);
        assertTrue(WindowPermissionCheck.checkPermission(activity));
        // With the permission granted, checkPermission starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void logLevels() {
        try {
            // At level 2 debug is dropped and info and error are kept. The finally block restores
            // level 1 and enabled even if a call throws, so later tests are not affected.
            TrroLog.level = 2;
            TrroLog.debug("T", "dropped");
            TrroLog.info("T", "kept");
            TrroLog.error("T", "failed");
            // With logging disabled even error is dropped, which leaves two entries: kept at INFO,
            // then failed at ERROR.
            TrroLog.enabled = false;
            TrroLog.error("T", "disabled");
        } finally {
            TrroLog.level = 1;
            TrroLog.enabled = true;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(2, logs.size());
        assertEquals("kept", logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals(Log.ERROR, logs.get(1).type);
    }

    @Test
    public void joinThread() throws Exception {
        Thread quick = new Thread(() -> { });
        quick.start();
        // A thread that ends at once joins well within 5000 ms, so the result is true.
        assertTrue(ThreadJoiner.joinThread(quick, 5000));

        Thread slow = new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
        });
        slow.start();
        Thread waiter = Thread.currentThread();
        // Interrupts the wait once 900 of its 1000 ms have passed on the clock that it reads.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            // The shadow clock moves forward without any real waiting, and the interrupt follows
            // immediately.
            ShadowSystemClock.advanceBy(900, TimeUnit.MILLISECONDS);
            waiter.interrupt();
        }).start();
        long start = System.nanoTime();
        // slow is still sleeping, so the join reports false.
        assertFalse(ThreadJoiner.joinThread(slow, 1000));
        long waitedMs = (System.nanoTime() - start) / 1_000_000;
        // Thread.interrupted both reads and clears the flag. This proves joinThread restored the
        // flag after catching the interrupt, and it leaves the test thread uninterrupted
        // afterwards.
        assertTrue(Thread.interrupted());
        // nanoTime measures real time, which the shadow clock does not affect, so less than 900 ms
        // shows the join returned on the interrupt rather than waiting.
        assertTrue("waited " + waitedMs, waitedMs < 900);
        // Ends slow's three-second sleep so the thread does not outlive the test.
        slow.interrupt();
    }
}
