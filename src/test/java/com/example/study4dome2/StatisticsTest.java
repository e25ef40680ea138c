/*
 * Drives the statistics screens with three items in two tags, learned today for 2, 1.5 and 1
 * hours. StaticShow is checked for totals, per-tag sums and means, and month and day rows. A tag
 * row and an item page each open StaticPage limited to that tag or title. A second test checks
 * that both screens set up quickly while a listener holds their requests, and that their worker
 * threads end with deaths empty. A third test checks MyDateTimeHelper's day and duration
 * arithmetic, including a day with a clock change.
 */
package com.example.study4dome2;

import static com.example.study4dome2.RecordStudyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.example.study4dome2.utils.MyDateTimeHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.YearMonth;
import java.util.TimeZone;

/** Totals, means per tag, per month and per day on StaticShow and StaticPage. */
public class StatisticsTest extends AppTest {

    @Test
    public void totalsAndMeansByTagMonthAndDay() throws Exception {
        addItem("读书", "阅读", 30, 2);
        addItem("小说", "阅读", 30, 2);
        addItem("跑步", "运动", 30, 1);
        learn("读书", "阅读", 2);
        learn("小说", "阅读", 1.5);
        learn("跑步", "运动", 1);
        String today = MyDateTimeHelper.getToday();
        String month = today.substring(0, 7);
        // Month means divide by the current month's calendar length, so 4.5 hours in a 30-day
        // month gives 0.15.
        int monthDays = YearMonth.now().lengthOfMonth();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.staticshow).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        StaticShow show = Robolectric.buildActivity(StaticShow.class, intent).setup().get();
        // start_date is filled only once the statistics have loaded, so waiting for today's date
        // comes before reading any other field.
        waitFor(() -> text(show, R.id.start_date).equals(today));
        assertEquals("1", text(show, R.id.passdays));
        assertEquals("3", text(show, R.id.itemsnumber));
        // The total is 2 + 1.5 + 1 = 4.5 hours, and with one pass day the mean keeps two decimals
        // as 4.50.
        assertEquals("4.5", text(show, R.id.timesnumber));
        assertEquals("4.50", text(show, R.id.meantimes));
        ListView tags = show.findViewById(R.id.list);
        // populateItems turns the adapter's rows into child views. Without it, getChildAt on this
        // unattached list returns null.
        shadowOf(tags).populateItems();
        assertEquals(2, tags.getChildCount());
        assertEquals("阅读", text(tags.getChildAt(0), R.id.tagtext));
        // Row 0 is 阅读, with 2 + 1.5 = 3.5 hours. Row 1 is 运动, whose sum shows one decimal as 1.0.
        assertEquals("3.50", text(tags.getChildAt(0), R.id.meantext));
        assertEquals("1.0", text(tags.getChildAt(1), R.id.sumtext));
        ListView months = show.findViewById(R.id.expandlist);
        shadowOf(months).populateItems();
        // Row 0 of the expandable list is the month group and row 1 is its only day; both hold all
        // 4.5 hours.
        assertEquals(month, text(months.getChildAt(0), R.id.year_month));
        assertEquals(String.format("%.2f", 4.5 / monthDays), text(months.getChildAt(0), R.id.mean));
        assertEquals("4.5", text(months.getChildAt(0), R.id.sum));
        assertEquals(today, text(months.getChildAt(1), R.id.year_month));
        assertEquals("4.5", text(months.getChildAt(1), R.id.sum));

        // A tag row opens that tag's records.
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        StaticPage byTag = Robolectric.buildActivity(StaticPage.class, shadowOf(show).getNextStartedActivity()).setup().get();
        assertEquals("阅读记录", text(byTag, R.id.itemtitle));
        ListView tagMonths = byTag.findViewById(R.id.singleexpandlist);
        waitFor(() -> tagMonths.getCount() == 2); // the month, opened to its day
        shadowOf(tagMonths).populateItems();
        // Only the tag's 3.5 hours count here, spread over the month, so a 31-day month gives 3.5
        // / 31 = 0.11.
        assertEquals(String.format("%.2f", 3.5 / monthDays), text(tagMonths.getChildAt(0), R.id.mean));
        assertEquals("3.5", text(tagMonths.getChildAt(0), R.id.sum));
        assertEquals(today, text(tagMonths.getChildAt(1), R.id.year_month));

        // An item's page opens that item's records.
        Intent item = new Intent(RuntimeEnvironment.getApplication(), SingleSubjectPage.class)
                .putExtra("account", account).putExtra("title", "跑步");
        // SingleSubjectPage is built directly from an intent carrying only the account and title
        // extras.
        SingleSubjectPage page = Robolectric.buildActivity(SingleSubjectPage.class, item).setup().get();
        waitFor(() -> text(page, R.id.itemtitle).equals("跑步"));
        RecordStudyTest.click(page, R.id.tostatic);
        StaticPage byTitle = Robolectric.buildActivity(StaticPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertEquals("跑步记录", text(byTitle, R.id.itemtitle));
        ListView titleMonths = byTitle.findViewById(R.id.singleexpandlist);
        waitFor(() -> titleMonths.getCount() == 2);
        shadowOf(titleMonths).populateItems();
        // Only 跑步's single hour counts, in both the month row and the day row.
        assertEquals("1.0", text(titleMonths.getChildAt(0), R.id.sum));
        assertEquals("1.0", text(titleMonths.getChildAt(1), R.id.sum));
    }

    @Test
    public void statisticsDoNotWaitForTheServer() throws Exception {
        Intent show = new Intent(RuntimeEnvironment.getApplication(), StaticShow.class).putExtra("account", account);
        Intent page = new Intent(RuntimeEnvironment.getApplication(), StaticPage.class).putExtra("account", account)
                .putExtra("type", "itemtag").putExtra("itemtag", "阅读");
        // The handler answers nothing, and each setup must finish in under half of HOLD_MILLIS.
        // This shows neither screen waits on its main thread for a reply. held must then contain
        // both screens' requests.
        try (Listener nothing = new Listener(request -> null)) {
            assertTrue(millis(() -> Robolectric.buildActivity(StaticShow.class, show).setup()) < HOLD_MILLIS / 2);
            assertTrue(millis(() -> Robolectric.buildActivity(StaticPage.class, page).setup()) < HOLD_MILLIS / 2);
            waitFor(() -> nothing.held.size() == 2);
        }
        // Both screens' worker threads are joined after the listener closes, so deaths is checked
        // only once they have ended.
        joinThreads(StaticShow.GetRecordInfoThread.class);
        joinThreads(StaticPage.GetItemRecordInfoThread.class);
        assertEquals("[]", deaths.toString());
    }

    @Test
    public void dayCounts() {
        assertEquals(2, MyDateTimeHelper.getDayCount("2024-01-01", "2024-01-03"));
        // 2024 is a leap year, so one year from 2024-01-01 is 366 days.
        assertEquals(366, MyDateTimeHelper.getDayCount("2024-01-01", "2025-01-01"));
        assertEquals(29, MyDateTimeHelper.getDaysOfMonth("2024-02"));
        assertEquals(28, MyDateTimeHelper.getDaysOfMonth("2023-02"));
        assertEquals(31, MyDateTimeHelper.getDaysOfMonth("2024-12"));
        // Seconds are dropped: 2 h 45 min 30 s shows as 2小时45分钟. From 23:30:00 to 00:30:59 two
        // days later is 25 hours and 0 minutes.
        assertEquals("2小时45分钟", MyDateTimeHelper.getHoursAndTime("2024-01-01 08:00:00", "2024-01-01 10:45:30"));
        assertEquals("25小时0分钟", MyDateTimeHelper.getHoursAndTime("2024-01-01 23:30:00", "2024-01-03 00:30:59"));
        // Where clocks go forward, that day has 23 hours; it still counts as a whole day.
        TimeZone zone = MyDateTimeHelper.simpleDateFormat.getTimeZone();
        // The shared formatter's zone is changed for this check and restored in finally, so later
        // tests see the original zone.
        MyDateTimeHelper.simpleDateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(2, MyDateTimeHelper.getDayCount("2024-03-09", "2024-03-11"));
        } finally {
            MyDateTimeHelper.simpleDateFormat.setTimeZone(zone);
        }
    }
}
