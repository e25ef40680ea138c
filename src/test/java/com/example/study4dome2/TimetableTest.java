package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 and 13: the timetable tab (☽☾, ✔✘, □○) and the study room it opens (■▒). */
public class TimetableTest extends AppTest {
    private MainActivity main;

    private twoFragment openTimetable() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(1).select();
        waitFor(() -> page(two_threefragment.class) != null);
        return page(twoFragment.class);
    }

    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static String cell(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
    }

    @Test
    public void tapPutsItemInCellAndLongPressClearsIt() throws Exception {
        addItem("读书", "阅读", 30, 2);
        learn("读书", "阅读", 2);
        twoFragment two = openTimetable();
        TextView week = two.getView().findViewById(R.id.weekcount);
        waitFor(() -> week.getText().toString().equals("2.0"));
        GridView morning = page(two_onefragment.class).getView().findViewById(R.id.gridview);
        GridView afternoon = page(two_twofragment.class).getView().findViewById(R.id.gridview);
        assertEquals(42, morning.getAdapter().getCount());
        assertEquals(42, afternoon.getAdapter().getCount());
        assertEquals("+", cell(afternoon, 3));

        afternoon.performItemClick(null, 3, 0);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("读书", choose.getListView().getAdapter().getItem(0));
        shadowOf(choose).clickOnItem(0);
        waitFor(() -> cell(afternoon, 3).equals("读书"));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(-16777216, ((ColorDrawable) afternoon.getAdapter().getView(3, null, afternoon).getBackground()).getColor());
        assertEquals("+", cell(morning, 3));
        assertEquals("读书", JSON.parseObject(send("☽☾" + account + "☽☾")).getJSONArray("titles").getString(45));

        afternoon.getOnItemLongClickListener().onItemLongClick(afternoon, null, 3, 0);
        waitFor(() -> cell(afternoon, 3).equals("+"));
    }

    @Test
    public void studyRoomShowsCountAndKeepsLastVisit() throws Exception {
        twoFragment two = openTimetable();
        two.getView().findViewById(R.id.classroom).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ClassRoomActivity.class.getName(), intent.getComponent().getClassName());
        ClassRoomActivity room = Robolectric.buildActivity(ClassRoomActivity.class, intent).setup().get();
        TextView count = room.findViewById(R.id.count);
        waitFor(() -> count.getText().toString().matches("[1-9][0-9]*人"));
        assertTrue(((TextView) room.findViewById(R.id.durationtext)).getText().toString().startsWith("您已经在自习室中学习了0小时"));
        assertEquals("", ((TextView) room.findViewById(R.id.lastintimetext)).getText().toString());

        room.findViewById(R.id.back).performClick();
        assertTrue(room.isFinishing());
        room.connectClassRoom.join(5000);
        assertFalse(room.connectClassRoom.isAlive());
        String in = prefs().getString("lastintime", "");
        assertEquals(room.startTime, in);

        ActivityController<ClassRoomActivity> again = Robolectric.buildActivity(ClassRoomActivity.class).setup();
        assertEquals("上次进入时间\n" + in, ((TextView) again.get().findViewById(R.id.lastintimetext)).getText().toString());
        assertEquals("上次离开时间\n" + prefs().getString("lastouttime", ""),
                ((TextView) again.get().findViewById(R.id.lastouttimetext)).getText().toString());
        again.get().findViewById(R.id.back).performClick();
        again.get().connectClassRoom.join(5000);
    }
}
