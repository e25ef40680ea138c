/*
 * Drives the diary tab of MainActivity under Robolectric against the server that AppTest starts.
 * openDiary selects the third tab and waits for the fragment's list, and write taps a row and
 * saves text through its dialog. The tests check that a saved entry reaches its row only once the
 * main looper runs, that an entry with an emoji is refused and not stored, and that the search
 * page filters entries by keyword as it is typed. They also check that the month report opens only
 * after the server unlocks it, and that it then sums the month's hours by kind.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.study4dome2.utils.MyDateTimeHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The diary tab (☹♥, ♧♦), its search page and the month report (☀☹, ✘✔). */
public class DiaryTest extends AppTest {
    private MainActivity main;
    private threeFragment diary;
    private ListView list;

    /** Opens the diary tab and waits for the list, whose last row is today's. */
    private void openDiary() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(2).select();
        // waitFor idles the main looper between polls so the fragment's handler can fill the list;
        // the fragment is looked up on each poll because selecting the tab adds it through the
        // fragment manager.
        waitFor(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof threeFragment) {
                    diary = (threeFragment) f;
                }
            }
            return diary != null && diary.getView().<ListView>findViewById(R.id.diarylist).getCount() > 0; // set by the handler
        });
        list = diary.getView().findViewById(R.id.diarylist);
    }

    /**
     * Builds a fresh row view from the adapter, so it reads the adapter's current data rather than
     * whatever the ListView has laid out.
     */
    private String row(ListView listView, int i, int id) {
        return ((TextView) listView.getAdapter().getView(i, null, listView).findViewById(id)).getText().toString();
    }

    /** Taps the row, types the text in the diary dialog and presses 保存. */
    private AlertDialog write(int i, String text) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void todaysEntryIsSaved() throws Exception {
        openDiary();
        int last = list.getAdapter().getCount() - 1;
        assertEquals(MyDateTimeHelper.getToday(), row(list, last, R.id.date));
        assertEquals("新的一天，写下心中所想！", row(list, last, R.id.content));
        AlertDialog dialog = write(last, "今天读完了第一章");
        // joinThreads waits without running the main looper, so the save has finished but its
        // handler message is still queued.
        joinThreads(threeFragment.SaveDiaryThread.class); // saved and read back
        assertEquals("新的一天，写下心中所想！", row(list, last, R.id.content)); // the rows change on the main thread only
        // Running the looper delivers that message: the toast, the dismissed dialog and the new
        // row text all come from it.
        waitFor(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!dialog.isShowing());
        assertEquals("今天读完了第一章", row(list, last, R.id.content));
    }

    @Test
    public void emojiIsRefused() throws Exception {
        openDiary();
        AlertDialog dialog = write(0, "开心😀");
        waitFor(() -> "请删除非法字符！比如表情。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        // The server's diary list for the account still holds the default text, so the refused
        // entry was not stored.
        assertTrue(send("☹♥" + account + "☹♥").contains("新的一天，写下心中所想！"));
    }

    @Test
    public void searchListsDiariesWithKeyword() throws Exception {
        // Two dated entries are stored straight through the server before the tab loads them.
        assertEquals("9", send("♧♦{\"account\":\"" + account + "\",\"date\":\"2024-03-01\",\"content\":\"读书笔记一篇\"}♧♦"));
        assertEquals("9", send("♧♦{\"account\":\"" + account + "\",\"date\":\"2024-03-02\",\"content\":\"晨跑五公里\"}♧♦"));
        openDiary();
        diary.getView().findViewById(R.id.search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchPage search = Robolectric.buildActivity(SearchPage.class, intent).setup().get();
        ListView found = search.findViewById(R.id.resultlist);
        ((EditText) search.findViewById(R.id.keyword)).setText("读书");
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("2024-03-01", row(found, 0, R.id.date));
        assertEquals("读书笔记一篇", row(found, 0, R.id.content));
        ((EditText) search.findViewById(R.id.keyword)).setText("公里");
        assertEquals("2024-03-02", row(found, 0, R.id.date));
    }

    @Test
    public void reportIsLockedUntilUnlocked() throws Exception {
        openDiary();
        diary.getView().findViewById(R.id.report).performClick();
        assertEquals("B站最新视频投币评论后解锁该功能", ShadowToast.getTextOfLatestToast());
        // Without an unlock the click only shows the toast and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void monthReportShowsMonthsAndFigures() throws Exception {
        addItem("读书", "阅读", 30, 2);
        learn("读书", "阅读", 2);
        // One item of attribute 2 with 2 hours learned today, and the report unlocked for this
        // account on the server.
        server.unlockReport(account);
        openDiary();
        diary.getView().findViewById(R.id.report).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ListView months = report.findViewById(R.id.monthlist);
        waitFor(() -> months.getAdapter().getCount() == 1);
        // The report's row key is the first seven characters of today's date string.
        String month = MyDateTimeHelper.getToday().substring(0, 7);
        assertEquals(month, row(months, 0, R.id.date));
        assertEquals("2.0小时", row(months, 0, R.id.content));

        // The click passes a null view; the chosen month reaches the next activity as its date
        // extra.
        months.performItemClick(null, 0, 0);
        intent = shadowOf(report).getNextStartedActivity();
        assertEquals(month, intent.getStringExtra("date"));
        AnalyseMonthStudyActivity analyse = Robolectric.buildActivity(AnalyseMonthStudyActivity.class, intent).setup().get();
        TextView title = analyse.findViewById(R.id.title);
        waitFor(() -> title.getText().toString().endsWith("个小伙伴陪你进步"));
        assertTrue(title.getText().toString().startsWith(month + "有"));
        assertEquals("1天", ((TextView) analyse.findViewById(R.id.daynum)).getText().toString());
        assertEquals("2.0小时", ((TextView) analyse.findViewById(R.id.meanlearntime)).getText().toString());
        // The 2 hours fall under the kind of attribute 2, so the other kind shown stays at 0.0.
        assertEquals("2.0小时", ((TextView) analyse.findViewById(R.id.knowledgetime)).getText().toString());
        assertEquals("0.0小时", ((TextView) analyse.findViewById(R.id.techtime)).getText().toString());
    }
}
