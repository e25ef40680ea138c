/*
 * Checks launch timing with cleared preferences. At 400 ms the launcher has started nothing. By
 * 500 ms it has started MainActivity and is finishing, and MainActivity then sends the user to
 * Login and finishes too.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The launcher leads to MainActivity after 500 ms, and on to Login with no saved account. */
public class StartTest extends AppTest {
    @Test
    public void welcomeOpensMainThenLoginWithoutAccount() {
        // Clearing and committing prefs first leaves no saved account, so MainActivity takes the
        // Login branch.
        prefs().edit().clear().commit();
        WelcomePage welcome = Robolectric.buildActivity(WelcomePage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        // The extra 100 ms brings the clock to exactly 500 ms, the first point at which the start
        // is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
