/*
 * Tests MainActivity's timetable tab and the ClassRoomActivity it opens. openMain builds
 * MainActivity and joins the threads its first page and drawer start, so their requests finish
 * before a test counts requests. openTimetable then selects tab 1, and page searches one level of
 * child fragment managers for the tab's three grid pages. The tests cover filling and clearing a
 * grid cell, the room's count and saved visit times, setup without waiting on the server,
 * pull-to-refresh only at the grid top, list changes on the main thread, a late reply after
 * removal, and a bad line from the room.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.RequestInfoThread;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The timetable tab (☽☾, ✔✘, □○) and the study room it opens (■▒). */
public class TimetableTest extends AppTest {
    private MainActivity main;

    /** Opens the main screen and waits for what its first page and drawer ask the server. */
    private void openMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        joinThreads(oneFragment.RequestTitlesandAlreadyThread.class);
        joinThreads(RequestInfoThread.class);
    }

    private twoFragment openTimetable() throws Exception {
        openMain();
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(1).select();
        // two_threefragment is the last of the three grid pages, so waiting for it means the tab's
        // child pages are attached. The returned twoFragment hosts them.
        waitFor(() -> page(two_threefragment.class) != null);
        return page(twoFragment.class);
    }

    /**
     * Returns the first fragment of the given type among the top-level fragments and their direct
     * children, or null; deeper levels are not searched.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            for (Fragment child : f.getChildFragmentManager().getFragments()) { // the timetable's pages
                if (type.isInstance(child)) {
                    return type.cast(child);
                }
            }
        }
        return null;
    }

    private static String cell(GridView grid, int position) {
        // A fresh cell view is built from the adapter, so it reflects current data even when the
        // grid has no laid-out children.
        return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
    }

    @Test
    public void tapPutsItemInCellAndLongPressClearsIt() throws Exception {
        addItem("读书", "阅读", 30, 2);
        learn("读书", "阅读", 2);
        twoFragment two = openTimetable();
        TextView week = two.getView().findViewById(R.id.weekcount);
        // weekcount shows the 2 hours learned, formatted as 2.0.
        waitFor(() -> week.getText().toString().equals("2.0"));
        GridView morning = page(two_onefragment.class).getView().findViewById(R.id.gridview);
        GridView afternoon = page(two_twofragment.class).getView().findViewById(R.id.gridview);
        // Each page has 42 cells, but the grid fills only after its data arrives, hence the wait
        // before counting.
        waitFor(() -> morning.getAdapter().getCount() == 42);
        assertEquals(42, afternoon.getAdapter().getCount());
        // Afternoon cell 3 starts empty and shows +.
        assertEquals("+", cell(afternoon, 3));

        afternoon.performItemClick(null, 3, 0);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("读书", choose.getListView().getAdapter().getItem(0));
        shadowOf(choose).clickOnItem(0);
        waitFor(() -> cell(afternoon, 3).equals("读书"));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(-16777216, ((ColorDrawable) afternoon.getAdapter().getView(3, null, afternoon).getBackground()).getColor());
        // Morning cell 3 stays + after afternoon cell 3 is filled, so the pages keep separate
        // cells.
        assertEquals("+", cell(morning, 3));
        // The saved table holds 读书 at titles index 45. That is 42 + 3, afternoon cell 3 placed
        // after the morning page's 42 cells.
        assertEquals("读书", JSON.parseObject(send("☽☾" + account + "☽☾")).getJSONArray("titles").getString(45));

        // The long-press listener is called directly with a null view, and the cell should return
        // to +.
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
        // The count must be a positive whole number followed by 人, so 0人 or an empty label keeps
        // the wait going.
        waitFor(() -> count.getText().toString().matches("[1-9][0-9]*人"));
        assertTrue(((TextView) room.findViewById(R.id.durationtext)).getText().toString().startsWith("您已经在自习室中学习了0小时"));
        // On a first visit the last-entry label is empty.
        assertEquals("", ((TextView) room.findViewById(R.id.lastintimetext)).getText().toString());

        room.findViewById(R.id.back).performClick();
        assertTrue(room.isFinishing());
        // Back finishes the room, and its connection thread gets 5 s to end before it must be
        // dead.
        room.connectClassRoom.join(5000);
        assertFalse(room.connectClassRoom.isAlive());
        String in = prefs().getString("lastintime", "");
        // Leaving saves this visit's startTime as lastintime.
        assertEquals(room.startTime, in);

        // A second ClassRoomActivity, built without an intent, shows both saved times, each below
        // a heading line.
        ActivityController<ClassRoomActivity> again = Robolectric.buildActivity(ClassRoomActivity.class).setup();
        assertEquals("上次进入时间\n" + in, ((TextView) again.get().findViewById(R.id.lastintimetext)).getText().toString());
        assertEquals("上次离开时间\n" + prefs().getString("lastouttime", ""),
                ((TextView) again.get().findViewById(R.id.lastouttimetext)).getText().toString());
        again.get().findViewById(R.id.back).performClick();
        // Leaving again and joining the thread keeps its connection from outliving the test.
        again.get().connectClassRoom.join(5000);
    }

    @Test
    public void timetableDoesNotWaitForTheServer() throws Exception {
        openMain();
        try (Listener nothing = new Listener(request -> null)) {
            // Selecting the tab and draining the main looper must take under half of HOLD_MILLIS
            // while every request is held unanswered.
            assertTrue(millis(() -> {
                ((TabLayout) main.findViewById(R.id.tab)).getTabAt(1).select();
                shadowOf(Looper.getMainLooper()).idle();
            }) < HOLD_MILLIS / 2);
            waitFor(() -> nothing.held.size() == 4); // the titles three times, the timetable
        }
        joinThreads(twoFragment.RequestTitlesThread.class);
        joinThreads(twoFragment.GetClassTableDataThread.class);
        SwipeRefreshLayout refresh = page(twoFragment.class).getView().findViewById(R.id.swipefresh);
        // deaths is checked only after the threads are joined and the refresh spinner has stopped.
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("[]", deaths.toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // cells (800 - 500) / 6 = 50 px high
    public void pullToRefreshOnlyAtTheTopOfTheGrid() throws Exception {
        twoFragment two = openTimetable();
        SwipeRefreshLayout refresh = two.getView().findViewById(R.id.swipefresh);
        for (Class<? extends Fragment> type : Arrays.asList(two_onefragment.class, two_twofragment.class, two_threefragment.class)) {
            GridView grid = page(type).getView().findViewById(R.id.gridview);
            waitFor(() -> grid.getAdapter().getCount() == 42);
            // Seven columns hold 42 cells in 6 rows of 50 px, and the grid is given a 120 px
            // viewport. Scrolling 101 px and then back 1 px passes exactly two rows, so position 2
            // × 7 = 14 sits first at top 0.
            grid.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 360, 120);
            grid.scrollListBy(101);
            grid.scrollListBy(-1); // stopped with the third row exactly at the top edge
            assertEquals(14, grid.getFirstVisiblePosition());
            assertEquals(0, grid.getChildAt(0).getTop());
            // While the grid is scrolled down, refresh must be disabled on every page, so a pull
            // scrolls the grid instead of refreshing.
            assertFalse(type.getSimpleName(), refresh.isEnabled());
            // Scrolling 100 px back reaches the top row, which must re-enable the pull.
            grid.scrollListBy(-100);
            assertTrue(refresh.isEnabled());
        }
    }

    @Test
    public void timetableClosesItsConnectionsAndChangesListsOnTheMainThread() throws Exception {
        addItem("读书", "阅读", 30, 2);
        // The titles reply gains 写字 by text replacement, so the listener's answer differs from
        // what the server stored. The table reply is the server's own.
        String titles = send("□○" + account + "□○").replace("读书", "读书▼写字"), table = send("☽☾" + account + "☽☾");
        openMain();
        CountDownLatch answer = new CountDownLatch(1);
        // Every request waits up to 5 s on the latch, then gets the titles or the table depending
        // on its prefix.
        try (Listener answering = new Listener(request -> {
            try {
                answer.await(5, TimeUnit.SECONDS); // held until the tab has asked
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return request.startsWith("□○") ? "□○" + titles + "□○" : "☽☾" + table + "☽☾";
        })) {
            ((TabLayout) main.findViewById(R.id.tab)).getTabAt(1).select();
            waitFor(() -> answering.held.size() == 4); // the tab asks for the titles three times and for the timetable
            answer.countDown();
            joinThreads(twoFragment.RequestTitlesThread.class);
            joinThreads(twoFragment.GetClassTableDataThread.class);
            // title is the fragment's own list, read by reflection, so later changes to it show
            // through this same reference.
            List<String> title = ReflectionHelpers.getField(page(twoFragment.class), "title");
            assertEquals(Arrays.asList(), title); // not yet: the lists change on the main thread
            // All four connections must be closed by the app before the lists are checked.
            waitFor(() -> answering.closedByApp.get() == 4);
            waitFor(() -> title.equals(Arrays.asList("读书", "写字")));
        }
    }

    @Test
    public void weekCountArrivingAfterLeavingIsDropped() throws Exception {
        twoFragment two = openTimetable();
        // The titles reply gains a weekcount of 35.0, a value carried only by this answer.
        String titles = JSONObject.parseObject(send("□○" + account + "□○")).fluentPut("weekcount", 35.0).toJSONString(),
                table = send("☽☾" + account + "☽☾");
        try (Listener answering = new Listener(request -> request.startsWith("□○") ? "□○" + titles + "□○" : "☽☾" + table + "☽☾")) {
            // Calling onRefresh directly does what a pull does and starts the title and timetable
            // threads joined below.
            two.refreshListener.onRefresh(); // a pull
            joinThreads(twoFragment.RequestTitlesThread.class);
            joinThreads(twoFragment.GetClassTableDataThread.class);
        }
        // The fragment is removed at once, and idling then delivers whatever the threads posted.
        // deaths must stay empty, so a reply reaching a removed fragment must not fail.
        main.getSupportFragmentManager().beginTransaction().remove(two).commitNow(); // the user has left
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", deaths.toString());
    }

    @Test
    public void studyRoomSurvivesABadLineAndHangsUpOnLeaving() throws Exception {
        try (Listener room = new Listener(request -> "")) { // a blank line, not a count
            Robolectric.buildActivity(ClassRoomActivity.class).setup();
            // closedByApp reaching 1 shows the room hung up after the blank line.
            waitFor(() -> room.closedByApp.get() == 1);
        }
        assertEquals("[]", deaths.toString());
        try (Listener room = new Listener(request -> "3")) { // one count, then nothing for a while
            ActivityController<ClassRoomActivity> controller = Robolectric.buildActivity(ClassRoomActivity.class).setup();
            TextView count = controller.get().findViewById(R.id.count);
            waitFor(() -> count.getText().toString().equals("3人"));
            // Pausing, stopping and destroying the room must close its connection while it still
            // waits for a next line.
            controller.pause().stop().destroy();
            waitFor(() -> room.closedByApp.get() == 1);
        }
    }
}
