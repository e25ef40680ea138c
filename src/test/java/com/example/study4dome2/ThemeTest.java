/*
 * Checks how the screens apply the theme and orientation stored in prefs. The first test picks
 * list entry 12 in the drawer's theme dialog and sees suit 13 saved. It then checks that the
 * recreated MainActivity and a newly opened SettingActivity both use RedGradientTheme. The second
 * test writes each suit from 1 to 16 and four orientation values, reading back what a fresh Login
 * applies each time.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The theme chosen in the drawer applies to the screens; Tools' choice of the 16 themes and of the orientation. */
public class ThemeTest extends AppTest {
    private static int theme(Activity activity) {
        // The theme resource id is read by reflection through getThemeResId.
        return ReflectionHelpers.callInstanceMethod(activity, "getThemeResId");
    }

    @Test
    public void drawerThemeAppliesToScreens() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(R.style.BlackTheme, theme(main.get()));
        main.get().findViewById(R.id.theme).performClick();
        // Dialog items count from zero, so item 12 stores suit 13, which maps to RedGradientTheme
        // in the table below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(12);
        assertEquals(13, prefs().getInt("suit", 1));
        // Idling the main looper lets the queued recreate run before the theme is read again.
        shadowOf(Looper.getMainLooper()).idle(); // the recreate
        assertEquals(R.style.RedGradientTheme, theme(main.get()));
        main.get().findViewById(R.id.setting).performClick();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals(R.style.RedGradientTheme, theme(setting));
    }

    @Test
    public void suitAndOrientationChoice() {
        int[] styles = {R.style.BlackTheme, R.style.BlueTheme, R.style.YellowTheme, R.style.PinkTheme, R.style.RedTheme,
                R.style.PurpleTheme, R.style.GreenTheme, R.style.CyanTheme, R.style.BlackGradientTheme,
                R.style.BlueGradientTheme, R.style.YellowGradientTheme, R.style.PinkGradientTheme,
                R.style.RedGradientTheme, R.style.PurpleGradientTheme, R.style.GreenGradientTheme, R.style.CyanGradientTheme};
        for (int suit = 1; suit <= 16; suit++) {
            prefs().edit().putInt("suit", suit).commit();
            // Suits count from 1, so styles[suit - 1] is the expected style; suit 9, for example,
            // gives BlackGradientTheme.
            assertEquals("suit " + suit, styles[suit - 1], theme(Robolectric.buildActivity(Login.class).setup().get()));
        }
        // Each pair is a stored orientation value and what Login should request for it; 2 maps to
        // unspecified.
        int[][] orientations = {{-1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}, {0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {1, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}, {2, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED}};
        for (int[] o : orientations) {
            prefs().edit().putInt("orientation", o[0]).commit();
            assertEquals("orientation " + o[0], o[1], Robolectric.buildActivity(Login.class).setup().get().getRequestedOrientation());
        }
    }
}
