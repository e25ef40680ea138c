/*
 * Checks SettingActivity, opened from the main screen's setting button. Its three switches are
 * read from and saved to the server, the orientation choice is saved to preferences, and its
 * result tells the main activity how many pages to show. kept reads the stored switches back from
 * the server with a direct request. The second test checks that a screen which never received the
 * stored values leaves them unchanged on exit.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The drawer's settings: the three switches kept by the server, the orientation, the page count. */
public class SettingTest extends AppTest {
    /**
     * Wraps the checked exception from send so the helper can be called without a throws clause;
     * the reply is parsed as JSON.
     */
    private JSONObject kept() {
        try {
            return JSONObject.parseObject(send("□□" + account + "□□"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void switchesOrientationAndPages() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.setting).performClick();
        Intent toSetting = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, toSetting).setup();
        SettingActivity setting = controller.get();
        Switch showitem = setting.findViewById(R.id.showitem), showaim = setting.findViewById(R.id.showaim),
                showrank = setting.findViewById(R.id.showrank);
        // For a new user all three switches start on and the orientation group starts on vertical.
        waitFor(() -> showitem.isChecked() && showaim.isChecked() && showrank.isChecked());
        assertEquals(R.id.vertical, ((RadioGroup) setting.findViewById(R.id.landscopemode)).getCheckedRadioButtonId());

        // Item and rank are turned off, aim stays on, and the left orientation is picked; back
        // then finishes with code 2 and a pagenumber extra of 3.
        showitem.setChecked(false);
        showrank.setChecked(false);
        ((RadioGroup) setting.findViewById(R.id.landscopemode)).check(R.id.left);
        setting.findViewById(R.id.back).performClick();
        assertTrue(setting.isFinishing());
        assertEquals("屏幕设置在重新启动Study后生效！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(setting).getResultCode());
        Intent result = shadowOf(setting).getResultIntent();
        assertEquals(3, result.getIntExtra("pagenumber", 0));
        // The saves are awaited after the activity is destroyed: the orientation preference must
        // become -1 for the left choice, and the server must store 0, 1, 0.
        controller.pause().stop().destroy();
        waitFor(() -> prefs().getInt("orientation", 0) == -1);
        waitFor(() -> "设置成功！".equals(ShadowToast.getTextOfLatestToast())); // the ☆☆ reply
        JSONObject kept = kept();
        assertEquals(0, kept.getIntValue("showitem"));
        assertEquals(1, kept.getIntValue("showaim"));
        assertEquals(0, kept.getIntValue("showrank"));

        // Handing the result to the main activity must leave 3 tabs and a landscape orientation
        // request.
        shadowOf(main.get()).receiveResult(toSetting, 2, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((TabLayout) main.get().findViewById(R.id.tab)).getTabCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.get().getRequestedOrientation());

        // A fresh SettingActivity must read back the saved switch states and the left orientation.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, toSetting).setup().get();
        waitFor(() -> ((Switch) again.findViewById(R.id.showaim)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.showitem)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.showaim)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.showrank)).isChecked());
        assertEquals(R.id.left, ((RadioGroup) again.findViewById(R.id.landscopemode)).getCheckedRadioButtonId());
    }

    /**
     * The Listener answers nothing, so the settings read fails. After that thread ends and destroy
     * runs the save thread, all three switches on the server must still be 1.
     */
    @Test
    public void settingsNotReadAreNotOverwritten() throws Exception {
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class);
        try (Listener nothing = new Listener(request -> null)) {
            assertTrue(millis(setting::setup) < HOLD_MILLIS / 2);
            waitFor(() -> nothing.held.size() == 1);
        }
        joinThreads(SettingActivity.RequestSettingThread.class);
        setting.pause().stop().destroy();
        joinThreads(SettingActivity.SetPropertyThread.class);
        JSONObject kept = kept();
        assertEquals(1, kept.getIntValue("showitem"));
        assertEquals(1, kept.getIntValue("showaim"));
        assertEquals(1, kept.getIntValue("showrank"));
    }
}
