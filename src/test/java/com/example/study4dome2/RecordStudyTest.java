/*
 * Exercises SingleSubjectPage: recording an hour of learning and of practice, a long-press timed
 * session counted in 12-minute steps, undo, the 12-hour daily cap, and how the page behaves when
 * the server does not answer. A page is opened either from the main screen's item list or by an
 * intent carrying account and title. The click helper waits out the page's double-click guard,
 * timeSession makes the session dialog's Chronometer tick, and text reads a TextView from either
 * an activity or a view.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;

/** Learn, practice, the timed session and undo on SingleSubjectPage, opened from the items list. */
public class RecordStudyTest extends AppTest {

    /**
     * The item's goal is 30 hours. One learn hour gives "1.0/30" and 3%, since 1/30 is 3.3%. A
     * practice hour then brings the total to 2.0 and the progress bar to 2, and the second record
     * reads as practice with +1.0.
     */
    @Test
    public void learnPracticeTimedSessionAndUndo() throws Exception {
        addItem("读书", "阅读", 30, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView items = main.findViewById(R.id.itemlist);
        shadowOf(items).populateItems();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SingleSubjectPage page = Robolectric.buildActivity(SingleSubjectPage.class, intent).setup().get();
        ListView records = page.findViewById(R.id.learndetail);
        waitFor(() -> text(page, R.id.itemtitle).equals("读书"));
        assertEquals("标签：阅读", text(page, R.id.showtag));
        assertEquals(0, records.getAdapter().getCount());

        click(page, R.id.learndone);
        waitFor(() -> records.getAdapter().getCount() == 1 && text(page, R.id.learndone).equals("X1.0"));
        assertEquals("修炼成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("1.0小时", text(page, R.id.haslearn));
        assertEquals("1.0/30", text(page, R.id.tasknumberrate));
        assertEquals("3%", text(page, R.id.percentage));
        assertEquals("1▼1", prefs().getString("alreadys", ""));
        // A record plays the bingbing sound through the page's soundPool; undo plays dudu.
        assertEquals(true, shadowOf(page.soundPool).wasResourcePlayed(R.raw.bingbing));

        click(page, R.id.practicedone);
        waitFor(() -> records.getAdapter().getCount() == 2 && text(page, R.id.practicedone).equals("X1.0"));
        assertEquals("1.0小时", text(page, R.id.haspractice));
        assertEquals("2.0/30", text(page, R.id.tasknumberrate));
        assertEquals(2, ((ProgressBar) page.findViewById(R.id.percentageprogressbar)).getProgress());
        shadowOf(records).populateItems();
        assertEquals("练习", text(records.getChildAt(1), R.id.type));
        assertEquals("+1.0", text(records.getChildAt(1), R.id.hour));

        // Long press: the timed session; 25 minutes give two full 12-minute steps, 0.4 h.
        Button end = timeSession(page, Duration.ofMinutes(25));
        assertEquals("已修炼0.4小时", end.getText().toString());
        end.performClick();
        // The 0.4 h session is added as a third record, bringing learning from 1.0 to 1.4.
        waitFor(() -> records.getAdapter().getCount() == 3 && text(page, R.id.learndone).equals("X1.4"));
        assertEquals("1.4小时", text(page, R.id.haslearn));

        // Undo removes the newest record, the 0.4 h session, so learning drops back to 1.0 and two
        // records remain.
        click(page, R.id.wrongclick);
        waitFor(() -> records.getAdapter().getCount() == 2 && text(page, R.id.learndone).equals("X1.0"));
        assertEquals("回退成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("1.0小时", text(page, R.id.haslearn));
        assertEquals(true, shadowOf(page.soundPool).wasResourcePlayed(R.raw.dudu));
    }

    /**
     * The other item already has 11.5 hours today, so one more learn hour would reach 12.5 and
     * must be refused with the cap toast, leaving 0.0 hours and no records. On the fresh item,
     * undo reports that there is nothing to delete, and a 719-second session, one second short of
     * 12 minutes, is refused as too short.
     */
    @Test
    public void dayCapAndUndoWithNothingToUndo() throws Exception {
        addItem("跑步", "运动", 30, 1);
        addItem("写字", "书法", 30, 3);
        learn("跑步", "运动", 11.5);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleSubjectPage.class)
                .putExtra("account", account).putExtra("title", "写字");
        SingleSubjectPage page = Robolectric.buildActivity(SingleSubjectPage.class, intent).setup().get();
        waitFor(() -> text(page, R.id.itemtitle).equals("写字"));
        click(page, R.id.wrongclick);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已经没有记录可以删除了！", ShadowToast.getTextOfLatestToast());

        Button end = timeSession(page, Duration.ofSeconds(719));
        end.performClick();
        assertEquals("时长不足12分钟，未达到记录标准。", ShadowToast.getTextOfLatestToast());

        click(page, R.id.learndone);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("每天最多只能学习12小时哦！", ShadowToast.getTextOfLatestToast());
        assertEquals("0.0小时", text(page, R.id.haslearn));
        assertEquals(0, ((ListView) page.findViewById(R.id.learndetail)).getAdapter().getCount());
    }

    /**
     * Under a Listener that answers nothing, setup must return within half of HOLD_MILLIS, and two
     * requests are held. Once they fail, the connection toast shows, the edit button starts no
     * activity, and deaths stays empty.
     */
    @Test
    public void pageNeitherWaitsForNorBreaksWithoutTheServer() throws Exception {
        addItem("读书", "阅读", 30, 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleSubjectPage.class)
                .putExtra("account", account).putExtra("title", "读书");
        ActivityController<SingleSubjectPage> page = Robolectric.buildActivity(SingleSubjectPage.class, intent);
        try (Listener nothing = new Listener(request -> null)) {
            assertTrue(millis(page::setup) < HOLD_MILLIS / 2);
            waitFor(() -> nothing.held.size() == 2);
        }
        waitFor(() -> "连接服务器失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        click(page.get(), R.id.edit); // the item's details never came
        assertNull(shadowOf(page.get()).getNextStartedActivity());
        assertEquals("[]", deaths.toString());
    }

    /**
     * A real press held past the long-press timeout must open the session dialog, and the release
     * must not also count as a tap. After the record thread ends, the server's reply for the item
     * must have an empty dates field.
     */
    @Test
    public void longPressStartsTheSessionWithoutATap() throws Exception {
        addItem("读书", "阅读", 30, 2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleSubjectPage.class)
                .putExtra("account", account).putExtra("title", "读书");
        SingleSubjectPage page = Robolectric.buildActivity(SingleSubjectPage.class, intent).setup().get();
        waitFor(() -> text(page, R.id.tasknumberrate).equals("0.0/30"));
        View learn = page.findViewById(R.id.learndone);
        Thread.sleep(400); // past the double-click guard, as a user's press is
        long down = SystemClock.uptimeMillis();
        // Both events share the same down time, so the view treats them as one gesture; the looper
        // is then advanced 100 ms past the long-press timeout.
        learn.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the timed session
        learn.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        joinThreads(SingleSubjectPage.GiveLearnandPractice.class);
        assertEquals("", JSONObject.parseObject(send("▶♠" + account + "▼读书▶♠")).getString("dates"));
    }

    /** Long-presses the learn button and lets the session's Chronometer run; returns its end button. */
    static Button timeSession(SingleSubjectPage page, Duration duration) {
        page.findViewById(R.id.learndone).performLongClick();
        // The session dialog is taken as the latest one shown after the long click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric leaves windows at visibility GONE, where a Chronometer does not tick; a shown
        // dialog on a device is visible, so tell its views so. The ticks then follow the clock.
        dialog.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return dialog.findViewById(R.id.end);
    }

    /** A tap a user makes, past the page's 400 ms double-click guard. */
    static void click(SingleSubjectPage page, int id) throws InterruptedException {
        Thread.sleep(400);
        page.findViewById(id).performClick();
    }

    /**
     * The parent may be an Activity or a View; any other type fails the cast.
     */
    static String text(Object parent, int id) {
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
