/*
 * Checks MainActivity's frame: the tab bar has four tabs, the first page shown is oneFragment, and
 * the drawer's nickname fills in with the account once the info request answers. Selecting the
 * third tab adds threeFragment and hides the first page rather than removing it, so the manager
 * holds two fragments. The drawer's userinfo and setting views each start their own activity.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The main screen's four pages switched by the tabs, and the drawer with the name, UserInfo and settings. */
public class MainScreenTest extends AppTest {
    @Test
    public void pagesAndDrawer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tab = main.findViewById(R.id.tab);
        assertEquals(4, tab.getTabCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.pages) instanceof oneFragment);
        waitFor(() -> account.equals(((TextView) main.findViewById(R.id.nickname)).getText().toString()));

        tab.getTabAt(2).select();
        // Idling lets the tab's fragment transaction commit before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> pages = main.getSupportFragmentManager().getFragments();
        assertEquals(2, pages.size());
        assertTrue(pages.get(0).isHidden());
        assertTrue(pages.get(1) instanceof threeFragment && pages.get(1).isVisible());

        main.findViewById(R.id.userinfo).performClick();
        assertEquals(UserInfo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
