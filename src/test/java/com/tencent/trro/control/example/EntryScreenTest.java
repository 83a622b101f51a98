/*
 * Tests VideoCallingEnterActivity as the launcher opens it. It covers the public and private forms
 * chosen from the options menu, input checks that block the next screen, the intent built for
 * TrroContorlActivity, and settings that are saved so a newly built entry activity shows them
 * again. JUnit makes a new instance per test, so each test gets its own activity from the field
 * initialisers. A second activity built within the same test reads back what the first one saved.
 * Refusals are read from the latest toast, and success is read from the next started activity.
 */
package com.tencent.trro.control.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The entry form, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {
    private final ActivityController<VideoCallingEnterActivity> controller =
            Robolectric.buildActivity(VideoCallingEnterActivity.class).setup();
    /**
     * The controller has already run setup(), so the form is laid out and its options menu exists.
     */
    private final VideoCallingEnterActivity activity = controller.get();

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Only VISIBLE counts as shown, so both GONE and INVISIBLE read as hidden.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void menuSwitchesBetweenPublicAndPrivateForm() {
        // The public form is the default, with project and password rows shown and both URL rows
        // hidden.
        assertEquals("TRRO控制端示例（Public）", ((TextView) activity.findViewById(R.id.videocall_title)).getText().toString());
        assertTrue(shown(R.id.ll_project_info) && shown(R.id.ll_password_info));
        assertFalse(shown(R.id.ll_url_info) || shown(R.id.ll_rtc_url_info));
        // Item 0 is the public form and item 1 the private form.
        assertEquals(2, shadowOf(activity).getOptionsMenu().size());

        MenuItem privateItem = shadowOf(activity).getOptionsMenu().getItem(1);
        activity.onOptionsItemSelected(privateItem);
        assertEquals("TRRO控制端示例（Private）", ((TextView) activity.findViewById(R.id.videocall_title)).getText().toString());
        assertFalse(shown(R.id.ll_project_info) || shown(R.id.ll_password_info));
        assertTrue(shown(R.id.ll_url_info) && shown(R.id.ll_rtc_url_info));

        // Private mode asks for the URLs, public mode for project id and password.
        type(R.id.et_input_deviceid, "dev");
        // With device and gateway filled, the remaining checks depend on the mode.
        type(R.id.et_input_gateway, "gw1");
        activity.findViewById(R.id.btn_enter_room).performClick();
        assertEquals("服务器URL和RTC服务器URL不能为空", ShadowToast.getTextOfLatestToast());
        // Switching back to public swaps the check, so the same click is refused for missing
        // project id and password.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(0));
        activity.findViewById(R.id.btn_enter_room).performClick();
        assertEquals("project id或password不能为空", ShadowToast.getTextOfLatestToast());
        // Neither refusal started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyIdsStartNothing() {
        // A device id of only spaces counts as empty, so the input is trimmed before it is
        // checked.
        type(R.id.et_input_deviceid, "  ");
        activity.findViewById(R.id.btn_enter_room).performClick();
        assertEquals("设备ID不能为空", ShadowToast.getTextOfLatestToast());
        // The device id is checked before the gateway id, so the gateway message appears only once
        // a device id is given.
        type(R.id.et_input_deviceid, "dev");
        activity.findViewById(R.id.btn_enter_room).performClick();
        assertEquals("连接的网关ID不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void filledFormIsSavedAndStartsControlScreen() {
        // The spaces around " dev " are trimmed before the value goes into the intent.
        type(R.id.et_input_deviceid, " dev ");
        type(R.id.et_input_gateway, "gw1");
        type(R.id.et_input_project_id, "p1");
        type(R.id.et_input_password, "pw");
        activity.findViewById(R.id.btn_enter_room).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrroContorlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dev", intent.getStringExtra("device_id"));
        assertEquals("gw1", intent.getStringExtra("gateway_id"));
        assertEquals("p1", intent.getStringExtra("project_id"));
        assertEquals("pw", intent.getStringExtra("password"));
        // In public mode server_url is still passed, as an empty string rather than left out.
        assertEquals("", intent.getStringExtra("server_url"));
        assertEquals("public", intent.getStringExtra("cloud_mode"));

        // A new entry activity shows the saved device id and project id again.
        VideoCallingEnterActivity again = Robolectric.buildActivity(VideoCallingEnterActivity.class).setup().get();
        assertEquals("dev", ((EditText) again.findViewById(R.id.et_input_deviceid)).getText().toString());
        assertEquals("p1", ((EditText) again.findViewById(R.id.et_input_project_id)).getText().toString());
    }

    @Test
    public void viewChoiceAndSwitchesAreSavedAtOnce() {
        // The defaults are single view with the hardware encoder switch on.
        assertTrue(((RadioButton) activity.findViewById(R.id.single_view_rb)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.hardware_encoder_switch)).isChecked());
        activity.findViewById(R.id.dual_view_rb).performClick();
        ((Switch) activity.findViewById(R.id.audio_switch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.hardware_encoder_switch)).setChecked(false);
        // The view choice is stored in TrroSP as soon as it is clicked, without pressing enter.
        assertTrue(TrroSP.getDualViewEnable(activity));

        VideoCallingEnterActivity again = Robolectric.buildActivity(VideoCallingEnterActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.dual_view_rb)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.audio_switch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.hardware_encoder_switch)).isChecked());
    }

    @Test
    public void backIconCloses() {
        // A click on the main layout leaves the screen open, while the back icon finishes it.
        activity.findViewById(R.id.rl_entrance_main).performClick();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
