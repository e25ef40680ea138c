/*
 * Drives the ranks tab of MainActivity, the user card dialog, the RankPage period lists, the House
 * sign picker and SendSignActivity's honour list under Robolectric, against the test server
 * reached through send and raw sockets. The helpers build on each other: other makes a second user
 * with hours and a portrait, ranksTab selects the tab and waits for its list, row finds a row by
 * nickname, and card opens a row's card and waits for the downloaded portrait. Several tests
 * install a Listener whose handler returns null, check that the screens return within half of
 * HOLD_MILLIS and stop their spinners, and end by asserting that deaths stays "[]".
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.RequestInfoThread;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.Socket;

import javax.imageio.ImageIO;

/** The ranks and the user card, the medals and the honour list. */
public class RanksTest extends AppTest {

    /** Registers a second user with hours on one item and a 7x5 portrait; returns its account. */
    String other(double hours) throws Exception {
        // The account field is swapped for the new user so addItem and learn act on it, then
        // restored before returning. The new name keeps every character of the current one after
        // the first and puts "u" in front, so "n1234" becomes "u1234".
        String me = account;
        account = "u" + me.substring(1);
        // The server must answer "1" to this registration; the password is always pass123.
        assertEquals("1", send("【※" + account + "▼pass123【※"));
        addItem("读书", "阅读", 100, 2);
        learn("读书", "阅读", hours);
        // A 7x5 image with every pixel zero is encoded as PNG in memory; its width of 7 is what
        // card waits for to know this portrait was the one downloaded.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // The portrait goes up on a raw socket in three parts: a UTF-8 header line carrying the
        // account and the PNG's byte count, the account again through writeUTF, then the raw
        // bytes. The PrintStream flushes on println, so the header reaches the socket before the
        // binary parts written on the same stream.
        try (Socket socket = new Socket(ForInet.usedip, ForInet.port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            new PrintStream(out, true, "utf-8").println("▲▼" + account + "▼" + png.size() + "▲▼");
            out.writeUTF(account);
            out.write(png.toByteArray());
            out.flush();
        }
        String o = account;
        account = me;
        return o;
    }

    /**
     * Index 3 is the fourth tab. Idling the main looper lets the tab change attach the fragment;
     * the fourFragment is then found among the attached fragments and the call waits until its
     * list has at least one row. It fails with an AssertionError if no such fragment is attached.
     */
    static fourFragment ranksTab(MainActivity main) throws Exception {
        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof fourFragment) {
                ListView list = f.getView().findViewById(R.id.ranklist);
                waitFor(() -> list.getCount() > 0);
                return (fourFragment) f;
            }
        }
        throw new AssertionError("no ranks tab");
    }

    /**
     * Rows are built fresh from the adapter instead of read from the ListView's children, so they
     * are found even before layout. The nickname must match exactly, and the first match wins.
     */
    static View row(ListView list, String nickname) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.nickname).equals(nickname)) {
                return row;
            }
        }
        throw new AssertionError("no row " + nickname);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the user's row and returns the user card once the downloaded 7x5 portrait shows in it. */
    static View card(ListView list, String nickname) throws Exception {
        for (int i = 0; ; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.nickname).equals(nickname)) {
                // The dialog shown before the click is kept so the wait ends only when a new
                // dialog appears, not on one left from an earlier step.
                Dialog before = ShadowDialog.getLatestDialog();
                list.performItemClick(row, i, 0);
                waitFor(() -> ShadowDialog.getLatestDialog() != before);
                // The card's root is reached through its portrait view; its userid field must read
                // "ID: " followed by the row's account.
                View card = ShadowDialog.getLatestDialog().findViewById(R.id.portrait).getRootView();
                assertEquals("ID: " + text(row, R.id.account), text(card, R.id.userid));
                ImageView portrait = card.findViewById(R.id.portrait);
                // A placeholder drawable does not end the wait: only a bitmap 7 pixels wide, the
                // size other uploaded, does.
                waitFor(() -> portrait.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 7);
                return card;
            }
        }
    }

    /**
     * The current user has 2 hours and the other user 3, so the other ranks higher, which shows as
     * a smaller rank number. The header repeats the current user's number, nickname and "2.0"
     * hours; the other's card shows 3.0 hours, the degree for that level, the introduction set
     * below as its aim, and the item's tag as the first grid entry.
     */
    @Test
    public void ranksShowUsersByHoursAndOpenTheUserCard() throws Exception {
        addItem("跑步", "运动", 50, 1);
        learn("跑步", "运动", 2);
        String other = other(3);
        // The server answers "5" once the other user's introduction column is set; the card later
        // shows that text in its aim field.
        assertEquals("5", send("§∑{\"account\":\"" + other + "\",\"column\":\"introduction\",\"info\":\"每天读书\"}§∑"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View four = ranksTab(main).getView();
        ListView list = four.findViewById(R.id.ranklist);
        View mine = row(list, account), theirs = row(list, other);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.myself).getVisibility());
        assertEquals(View.INVISIBLE, theirs.findViewById(R.id.myself).getVisibility());
        assertTrue(Integer.parseInt(text(theirs, R.id.number)) < Integer.parseInt(text(mine, R.id.number)));
        assertEquals(text(mine, R.id.number), text(four, R.id.number));
        assertEquals(account, text(four, R.id.nickname));
        assertEquals("2.0", text(four, R.id.times));
        View card = card(list, other);
        assertEquals(other, text(card, R.id.nickname));
        assertEquals("3.0", text(card, R.id.times));
        assertEquals("潜力股", text(card, R.id.degree));
        assertEquals("每天读书", text(card, R.id.aim));
        GridView tags = card.findViewById(R.id.itemsgrid);
        assertEquals("阅读", text(tags.getAdapter().getView(0, null, tags), R.id.tag));

        // The buttons are clicked in the order all, month, year, so intent ends up holding the
        // year one. Each click must show a progress dialog and start RankPage with the matching
        // type extra; getNextStartedActivity consumes each intent, so each round sees its own.
        String[] types = {"year", "month", "all"};
        int[] buttons = {R.id.yearRank, R.id.monthRank, R.id.allRank};
        Intent intent = null;
        for (int i = 2; i >= 0; i--) {
            four.findViewById(buttons[i]).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            intent = shadowOf(main).getNextStartedActivity();
            assertEquals(RankPage.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getStringExtra("type"));
        }
        // The progress dialog left by the last, year, click; it must be gone once the main
        // activity receives RankPage's result.
        Dialog progress = ShadowDialog.getLatestDialog();
        RankPage rank = Robolectric.buildActivity(RankPage.class, intent).setup().get();
        ListView ranks = rank.findViewById(R.id.ranklist);
        waitFor(() -> ranks.getCount() > 0);
        View top = rank.getWindow().getDecorView();
        assertEquals("年榜", text(top, R.id.title));
        // The page header shows the current user's own rank number, which must equal the one in
        // that user's row of the year list.
        assertEquals(text(row(ranks, account), R.id.number), text(top, R.id.number));
        assertEquals("3.0", text(row(ranks, other), R.id.times));
        assertEquals(other, text(card(ranks, other), R.id.nickname));

        // Back finishes RankPage with the result code fourFragment.PORTRAIT; handing that result
        // to the main activity must dismiss the progress dialog kept above.
        rank.findViewById(R.id.back).performClick();
        assertTrue(rank.isFinishing());
        assertEquals(fourFragment.PORTRAIT, shadowOf(rank).getResultCode());
        shadowOf(main).receiveResult(intent, shadowOf(rank).getResultCode(), null);
        assertFalse(progress.isShowing());
    }

    /**
     * The other user turns off item and aim display on the server, which must reply "success",
     * while rank stays on. The card then hides both the tags grid and its title, and the aim field
     * shows the lock text in place of an introduction.
     */
    @Test
    public void userCardHidesWhatTheUserLocked() throws Exception {
        String other = other(1);
        assertEquals("success", send("☆☆{\"account\":\"" + other + "\",\"showitem\":0,\"showaim\":0,\"showrank\":1}☆☆"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = card(ranksTab(main).getView().findViewById(R.id.ranklist), other);
        assertEquals(View.GONE, card.findViewById(R.id.itemsgrid).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.showitemtitle).getVisibility());
        assertEquals("已锁定！", text(card, R.id.aim));
    }

    /**
     * The sendsign button only shows a toast. The tips dialog lists 38 medals; index 9, the tenth
     * entry, is the gold-font medal with its 120-hour condition. In House the first sign starts
     * selected, and tapping the second moves the mark to it after the server's success toast.
     */
    @Test
    public void houseWearsAnOwnedSignThatShowsInTheRanks() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View four = ranksTab(main).getView();
        four.findViewById(R.id.sendsign).performClick();
        assertEquals("功能还在制作中！", ShadowToast.getTextOfLatestToast());
        four.findViewById(R.id.tips).performClick();
        ListView signs = ShadowDialog.getLatestDialog().findViewById(R.id.signlist);
        assertEquals(38, signs.getAdapter().getCount());
        View gold = signs.getAdapter().getView(9, null, signs);
        assertEquals("勋章：金色字体", text(gold, R.id.name));
        assertEquals("换取条件：学习加练习小时数大于等于120小时。", text(gold, R.id.desc));

        four.findViewById(R.id.house).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(House.class.getName(), intent.getComponent().getClassName());
        House house = Robolectric.buildActivity(House.class, intent).setup().get();
        GridView grid = house.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 2); // a new user owns 1 and 5; 6..9 need 30+ hours, more than the 12-hour day cap allows in a test
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.selected).getVisibility());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        waitFor(() -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> grid.getAdapter().getView(1, null, grid).findViewById(R.id.selected).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.selected).getVisibility());

        // Back from House gives result code 2 with a result intent; handing both to the main
        // activity makes the tab show the chosen greyfont sign in the header and in the user's own
        // row.
        house.findViewById(R.id.back).performClick();
        assertEquals(2, shadowOf(house).getResultCode());
        shadowOf(main).receiveResult(intent, 2, shadowOf(house).getResultIntent());
        ImageView vip = four.findViewById(R.id.vip);
        waitFor(() -> vip.getDrawable() != null);
        ListView list = four.findViewById(R.id.ranklist);
        assertEquals(R.drawable.greyfont, shadowOf(vip.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.greyfont, shadowOf(((ImageView) row(list, account).findViewById(R.id.vip)).getDrawable()).getCreatedFromResId());
    }

    /**
     * The user learns 2 hours, then a request carrying the account and 5 must return "1";
     * SendSignActivity then lists the user with the total hours and the greyfont picture.
     */
    @Test
    public void honourListShowsLeadersAndSignWearers() throws Exception {
        addItem("跑步", "运动", 50, 1);
        learn("跑步", "运动", 2);
        assertEquals("1", send("○○" + account + "▼5○○"));
        SendSignActivity page = Robolectric.buildActivity(SendSignActivity.class).setup().get();
        ListView list = page.findViewById(R.id.honorlist);
        waitFor(() -> list.getCount() > 0);
        View mine = row(list, account);
        assertEquals("累计学习2.0小时", text(mine, R.id.desc));
        assertEquals(R.drawable.greyfont, shadowOf(((ImageView) mine.findViewById(R.id.pic)).getDrawable()).getCreatedFromResId());
        for (String period : new String[]{"year", "month"}) { // the leader is the top of that period's ranks
            // The server is asked directly for each period's ranks, and the page's leader fields
            // must match entry 0 of usernicknames and times; year and month read different view
            // ids and prefixes.
            JSONObject ranks = JSONObject.parseObject(send("☆•" + period + "▼" + account + "☆•"));
            View v = page.getWindow().getDecorView();
            assertEquals(ranks.getJSONArray("usernicknames").getString(0), text(v, period.equals("year") ? R.id.yearnickname : R.id.monthnickname));
            assertEquals((period.equals("year") ? "本年学习" : "本月学习") + ranks.getJSONArray("times").getString(0) + "小时",
                    text(v, period.equals("year") ? R.id.yeardesc : R.id.monthdesc));
        }
    }

    /** The main screen on its ranks tab, once the first page and the drawer have their answers. */
    static fourFragment settledRanksTab() throws Exception {
        // The first tab's title request thread and the drawer's info request thread are joined, so
        // their replies are in before a test puts a Listener in the server's place.
        fourFragment four = ranksTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        joinThreads(oneFragment.RequestTitlesandAlreadyThread.class);
        joinThreads(RequestInfoThread.class);
        return four;
    }

    @Test
    public void ranksReloadOnTheMainThreadAndStopWhenUnanswered() throws Exception {
        fourFragment four = settledRanksTab();
        ListView list = four.getView().findViewById(R.id.ranklist);
        SwipeRefreshLayout refresh = four.getView().findViewById(R.id.refresh);
        // The fragment's private refreshListener is called directly, after setRefreshing(true), as
        // a swipe would do.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(four, "refreshListener");
        int users = list.getCount();
        other(1);
        refresh.setRefreshing(true);
        pull.onRefresh();
        // Once the fetch thread has ended, the ListView's count must already equal its adapter's
        // count; that holds only if the rows were swapped on the main thread with the adapter
        // notified. The new user then adds exactly one row and the spinner stops.
        joinThreads(fourFragment.GetRankListDataThread.class);
        assertEquals(list.getCount(), list.getAdapter().getCount()); // rows change on the main thread, with the list told
        waitFor(() -> list.getCount() == users + 1 && !refresh.isRefreshing());

        // With a Listener that answers nothing, exactly one refresh request is held; after it
        // closes, the spinner must still stop and deaths must stay empty.
        try (Listener nothing = new Listener(request -> null)) {
            refresh.setRefreshing(true);
            pull.onRefresh();
            waitFor(() -> nothing.held.size() == 1);
        }
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("[]", deaths.toString());
    }

    /**
     * The card request is answered by a Listener that wraps the reply fetched beforehand and
     * returns null for every other request. The click must return within half of HOLD_MILLIS, and
     * two requests are held before the card opens with the right nickname. With no answers at all
     * the click again returns fast, and a failure toast follows.
     */
    @Test
    public void userCardDoesNotWaitForTheServer() throws Exception {
        String other = other(1);
        ListView list = settledRanksTab().getView().findViewById(R.id.ranklist);
        int i = 0;
        // The position is needed as well as the row, because performItemClick takes both.
        while (!text(list.getAdapter().getView(i, null, list), R.id.nickname).equals(other)) {
            i++;
        }
        View row = list.getAdapter().getView(i, null, list);
        int at = i;
        // The real reply to the card's request is fetched first through send, so the Listener can
        // hand it back.
        String info = send("▽▽" + text(row, R.id.account) + "▽▽");
        try (Listener slow = new Listener(request -> request.startsWith("▽▽") ? "▽▽" + info + "▽▽" : null)) {
            assertTrue(millis(() -> list.performItemClick(row, at, 0)) < HOLD_MILLIS / 2); // the portrait does not come
            waitFor(() -> slow.held.size() == 2);
        }
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(other, text(ShadowDialog.getLatestDialog().findViewById(R.id.portrait).getRootView(), R.id.nickname));
        ShadowDialog.getLatestDialog().dismiss();

        try (Listener nothing = new Listener(request -> null)) {
            assertTrue(millis(() -> list.performItemClick(row, at, 0)) < HOLD_MILLIS / 2);
            waitFor(() -> nothing.held.size() == 1);
        }
        waitFor(() -> "请求信息失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", deaths.toString());
    }

    /**
     * House's setup, a tap on a sign, and the main activity's handling of House's result (code 2,
     * change extra 1) must each return within half of HOLD_MILLIS while nothing is answered; three
     * requests end up held. The threads these steps start are joined and the looper drained, so
     * any failure is recorded before deaths is checked.
     */
    @Test
    public void houseAndItsReturnDoNotWaitForTheServer() throws Exception {
        fourFragment four = settledRanksTab();
        four.getView().findViewById(R.id.house).performClick();
        Intent intent = shadowOf(four.getActivity()).getNextStartedActivity();
        House house = Robolectric.buildActivity(House.class, intent).setup().get();
        GridView grid = house.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        try (Listener nothing = new Listener(request -> null)) {
            assertTrue(millis(() -> Robolectric.buildActivity(House.class, intent).setup()) < HOLD_MILLIS / 2);
            assertTrue(millis(() -> grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0)) < HOLD_MILLIS / 2);
            assertTrue(millis(() -> shadowOf(four.getActivity()).receiveResult(intent, 2, new Intent().putExtra("change", 1))) < HOLD_MILLIS / 2);
            waitFor(() -> nothing.held.size() == 3);
        }
        joinThreads(House.GetUserSignsThread.class);
        joinThreads(fourFragment.GetRankListDataThread.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", deaths.toString());
    }
}
