/*
 * Exercises oneFragment and the pages it opens under Robolectric: items and learning hours are
 * stored through the server with AppTest's helpers, then the tests read the list, today's and the
 * month's figures, the chart dialog and the treasures list by building rows from the adapters.
 * Helpers open AddItemPage from the intent the previous activity started, pick dates through the
 * date dialog and capture the toast that a click shows. The last tests put a Listener in the
 * server's place that never answers or answers an unknown code, to check that the screens open
 * without blocking, report failures by toast and leave no thread dead of an uncaught exception.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** oneFragment: the list, add and edit, delete, share by kind, treasures. */
public class ItemsTest extends AppTest {
    /**
     * Kept as the controller so tests can pause and resume the activity, after which the list
     * shows the server's current items.
     */
    ActivityController<MainActivity> main;

    MainActivity openMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The progress bar going to GONE marks the end of the first load.
        waitFor(() -> main.get().findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return main.get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.itemlist);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.title));
        }
        return titles;
    }

    /** Opens AddItemPage the way the given activity started it. */
    static AddItemPage openPage(Activity from) {
        // getNextStartedActivity consumes the intent, so each call needs a new start; the edit
        // test peeks first to keep a copy.
        return Robolectric.buildActivity(AddItemPage.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Picks a date in the open date dialog and confirms it. */
    static void pickDate(AddItemPage page, int button, LocalDate date) {
        page.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The date dialog's first child is its DatePicker; months are zero-based there, so a
        // LocalDate month of 3 is passed as 2.
        DatePicker picker = (DatePicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the confirm button posted before the page is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view and returns the toast it shows. */
    static String click(View view) {
        // Resetting first makes a click that shows no toast return null instead of an older toast.
        ShadowToast.reset();
        view.performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listShowsTodaysMarksAndHours() throws Exception {
        addItem("英语", "语言", 30, 2);
        addItem("跑步", "运动", 30, 1);
        learn("跑步", "运动", 1.5);
        MainActivity a = openMain();
        assertEquals(Arrays.asList("英语", "跑步"), rows(a));
        ListView list = a.findViewById(R.id.itemlist);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2", text(row, R.id.numbercount));
        assertEquals(R.drawable.haslearn, shadowOf(((ImageView) row.findViewById(R.id.alreadyicon)).getDrawable()).getCreatedFromResId());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.notlearn2, shadowOf(((ImageView) row.findViewById(R.id.alreadyicon)).getDrawable()).getCreatedFromResId());
        // Today's figures come from the single learned item: 1.5 hours over one item, and the mean
        // 1.5 / 1 shown as 1.50.
        assertEquals("1.5", text(a, R.id.todaylearnedtimes));
        assertEquals("1", text(a, R.id.todaylearneditem));
        assertEquals("1.50", text(a, R.id.meantimes));
        String month = LocalDate.now().toString().substring(5, 7);
        assertEquals(month + "月总：1.5小时", text(a, R.id.learnedtimessum));
        // The month mean divides the month's hours by today's day of month, e.g. 1.5 / 10 on the
        // tenth gives 0.15.
        assertEquals(month + "月平均：" + String.format("%.2f", 1.5 / LocalDate.now().getDayOfMonth()) + "小时", text(a, R.id.learnedtimesmean));
        // The stored pair is today's learned item count and the item count: 1 of 2 here, 0 of 1
        // after the delete test.
        assertEquals("1▼2", prefs().getString("alreadys", ""));
    }

    @Test
    public void addThenEditItem() throws Exception {
        MainActivity a = openMain();
        a.findViewById(R.id.additem).performClick();
        AddItemPage page = openPage(a);
        ((EditText) page.findViewById(R.id.title)).setText("数学");
        pickDate(page, R.id.end_date, LocalDate.now().plusDays(59));
        // An end 59 days after today counts as 60 days, so the start day is included, and 60 falls
        // in the B band checked at the end of addItemChecksAndGrades.
        assertEquals("60天", text(page, R.id.daycount));
        assertEquals("B级任务", text(page, R.id.task_degree));
        page.findViewById(R.id.summit).performClick();
        waitFor(page::isFinishing);
        assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
        main.pause().resume();
        waitFor(() -> rows(a).equals(Arrays.asList("数学")));
        assertEquals("60", send("◑◐" + account + "▼数学◑◐").split("▼")[4]);

        // A tap on the row opens the item; its edit icon opens AddItemPage filled in.
        ListView list = a.findViewById(R.id.itemlist);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SingleSubjectPage single = Robolectric.buildActivity(SingleSubjectPage.class, shadowOf(a).getNextStartedActivity()).setup().get();
        waitFor(() -> text(single, R.id.itemtitle).equals("数学"));
        single.findViewById(R.id.edit).performClick();
        // Peeking leaves the intent in the queue for openPage and keeps a copy to hand back with
        // the result.
        Intent editIntent = shadowOf(single).peekNextStartedActivity();
        AddItemPage edit = openPage(single);
        EditText title = edit.findViewById(R.id.title);
        assertEquals("数学", title.getText().toString());
        assertEquals(LocalDate.now().plusDays(59).toString(), text(edit, R.id.end_date));
        assertEquals("B级任务", text(edit, R.id.task_degree));
        title.setText("高数");
        edit.findViewById(R.id.summit).performClick();
        waitFor(edit::isFinishing);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("高数", shadowOf(edit).getResultIntent().getStringExtra("title"));
        // Delivers the edit page's result to the item page as the system would.
        shadowOf(single).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        main.pause().resume();
        waitFor(() -> rows(a).equals(Arrays.asList("高数")));
    }

    @Test
    public void addItemChecksAndGrades() throws Exception {
        addItem("英语", "语言", 30, 2);
        MainActivity a = openMain();
        a.findViewById(R.id.additem).performClick();
        AddItemPage page = openPage(a);
        EditText title = page.findViewById(R.id.title);
        EditText tag = page.findViewById(R.id.itemtag);
        View summit = page.findViewById(R.id.summit);
        // No end date chosen yet, then an end before the start, a blank title, a blank tag, a "/".
        title.setText("英语");
        assertEquals("请补充信息，完善功法！", click(summit));
        pickDate(page, R.id.end_date, LocalDate.now().minusDays(1));
        // An end before the start is refused with a toast and the end date goes back to "?".
        assertEquals("天数不能为负，请重新选择结束日期！", ShadowToast.getTextOfLatestToast());
        assertEquals("?", text(page, R.id.end_date));
        pickDate(page, R.id.end_date, LocalDate.now());
        title.setText("  ");
        assertEquals("请补充信息，完善功法！", click(summit));
        title.setText("英语");
        tag.setText(" ");
        assertEquals("请补充信息，完善功法！", click(summit));
        tag.setText("语言");
        title.setText("a/b");
        click(summit);
        assertTrue(ShadowToast.showedToast("检查是否包含非法字符"));
        title.setText("12345678901");
        // Eleven characters are cut back to ten, with a toast, as soon as they are set and before
        // any submit.
        assertEquals("标题不得超过10字", ShadowToast.getTextOfLatestToast());
        assertEquals("1234567890", title.getText().toString());
        // A title another item has is refused by the server, and the page stays.
        title.setText("英语");
        click(summit);
        waitFor(() -> "学习项目已存在，请修改名称！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());

        // Each value is checked against its grade: the bands start at 10, 20, 40, 60, 90, 120, 150
        // and 200, inclusive, so 9 has none and 199 is still SS.
        int[] steps = {9, 10, 20, 40, 60, 90, 120, 150, 199, 200};
        String[] grades = {"无等级", "E级", "D级", "C级", "B级", "A级", "S级", "SS级", "SS级", "SSS级"};
        for (int i = 0; i < steps.length; i++) {
            page.setTask_degree(steps[i]);
            assertEquals(grades[i] + "任务", text(page, R.id.task_degree));
        }
    }

    @Test
    public void longPressDeletesItem() throws Exception {
        addItem("英语", "语言", 30, 2);
        addItem("跑步", "运动", 30, 1);
        MainActivity a = openMain();
        ListView list = a.findViewById(R.id.itemlist);
        // The long-click listener is called directly for row 0, the first item.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("英语", text(shadowOf(dialog).getView(), R.id.title));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's message starts the delete
        joinThreads(oneFragment.DeleteItemThread.class);
        joinThreads(oneFragment.RequestTitlesandAlreadyThread.class);
        // Checked after both threads have ended but before the looper has run.
        assertEquals(list.getCount(), list.getAdapter().getCount()); // rows change on the main thread, with the list told
        waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()) && rows(a).equals(Arrays.asList("跑步")));
        assertEquals("0▼1", prefs().getString("alreadys", ""));
    }

    @Test
    public void chartShowsShareByKind() throws Exception {
        addItem("跑步", "运动", 30, 1);
        addItem("英语", "语言", 30, 2);
        addItem("编程", "技术", 30, 3);
        MainActivity a = openMain();
        // With no hours logged every kind shows 0.0 and 0%.
        assertEquals("健康(0.0)：0% \n\n技术(0.0)：0% \n\n知识(0.0)：0%", chart(a));
        learn("跑步", "运动", 1);
        learn("英语", "语言", 1);
        learn("编程", "技术", 2);
        // Four hours in all: 1 / 4 gives 25.0% and 2 / 4 gives 50.0%; attribute 1 adds to the
        // first label, 3 to the second and 2 to the third.
        assertEquals("健康(1.0)：25.0% \n\n技术(2.0)：50.0% \n\n知识(1.0)：25.0%", chart(a));
    }

    /** Taps the chart icon and returns the text of the dialog it opens. */
    static String chart(Activity a) throws InterruptedException {
        // The dialog opens after a background answer, so the wait compares against the dialog that
        // was latest before the click.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.chart).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.text);
    }

    @Test
    public void treasuresListCompletedItemsByKind() throws Exception {
        addItem("编程", "技术", 1, 3);
        addItem("英语", "语言", 30, 2);
        // One hour reaches 编程's one-hour target, so it leaves the main list and appears among the
        // treasures.
        learn("编程", "技术", 1);
        MainActivity a = openMain();
        assertEquals(Arrays.asList("英语"), rows(a));
        a.findViewById(R.id.treasures).performClick();
        Treasures treasures = Robolectric.buildActivity(Treasures.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ExpandableListView list = treasures.findViewById(R.id.treasureexpandlist);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Three groups, one per kind; only group 2, the attribute 3 kind, has a child, since 英语
        // has no hours.
        waitFor(() -> adapter.getGroupCount() == 3);
        assertEquals(0, adapter.getChildrenCount(1));
        View group = adapter.getGroupView(2, false, null, list);
        assertEquals("技术", text(group, R.id.year_month));
        assertEquals("1.0", text(group, R.id.sum));
        assertEquals("1.00", text(group, R.id.mean));
        assertEquals(1, adapter.getChildrenCount(2));
        View child = adapter.getChildView(2, 0, true, null, list);
        assertEquals("编程", text(child, R.id.day));
        // One hour is below the first band at 10, so the child shows no grade.
        assertEquals("无等级", text(child, R.id.sum));
        assertEquals(LocalDate.now().toString(), text(child, R.id.daytime));

        assertTrue(list.expandGroup(2));
        // Position 3 in the flat list: collapsed groups 0 and 1 at 0 and 1, group 2 at 2, its only
        // child at 3.
        list.performItemClick(child, 3, 0);
        Intent open = shadowOf(treasures).getNextStartedActivity();
        assertEquals(SingleSubjectPage.class.getName(), open.getComponent().getClassName());
        assertEquals("编程", open.getStringExtra("title"));
    }

    @Test
    public void listAndChartDoNotWaitForTheServer() throws Exception {
        addItem("英语", "语言", 30, 2);
        try (Listener nothing = new Listener(request -> null)) {
            // Building the activity must return well inside the hold time, so no request waits for
            // its reply on the main thread.
            assertTrue(millis(() -> main = Robolectric.buildActivity(MainActivity.class).setup()) < HOLD_MILLIS / 2);
            assertTrue(millis(() -> main.get().findViewById(R.id.chart).performClick()) < HOLD_MILLIS / 2);
            waitFor(() -> nothing.held.size() == 4); // titles twice, the drawer's info, the rates
        }
        // Closing the Listener drops the held connections; the failed reads end in the no-network
        // toast, and deaths staying empty shows no app thread died of an uncaught exception.
        waitFor(() -> "无网络！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", deaths.toString());
    }

    @Test
    public void unknownReplyCodeIsAFailure() throws Exception {
        MainActivity a = openMain();
        a.findViewById(R.id.additem).performClick();
        AddItemPage page = openPage(a);
        ((EditText) page.findViewById(R.id.title)).setText("数学");
        pickDate(page, R.id.end_date, LocalDate.now());
        // Every request is answered with a framed code the add page does not accept.
        try (Listener coded = new Listener(request -> "☽♀12☽♀")) {
            page.findViewById(R.id.summit).performClick();
            waitFor(() -> "添加失败！".equals(ShadowToast.getTextOfLatestToast()));
        }
        // After the failure the page stays open for another try.
        assertFalse(page.isFinishing());
    }

    @Test
    public void treasuresOpenWithoutAnAnswer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Treasures.class).putExtra("account", account);
        ActivityController<Treasures> treasures = Robolectric.buildActivity(Treasures.class, intent);
        try (Listener nothing = new Listener(request -> null)) {
            // setup must return in under half the hold time while both requests go unanswered.
            assertTrue(millis(treasures::setup) < HOLD_MILLIS / 2);
            waitFor(() -> nothing.held.size() == 2);
        }
        // After close drops the connections, the data thread is waited for so the list is in its
        // final state.
        joinThreads(Treasures.GetTreasuresDataThread.class);
        ExpandableListView list = treasures.get().findViewById(R.id.treasureexpandlist);
        shadowOf(list).populateItems(); // lays out the groups there are
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        assertEquals("[]", deaths.toString());
    }
}
