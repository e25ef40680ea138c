package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import server.StudyServer;

/** Starts the stand-in server once, and gives each test a fresh account saved as Login saves it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static StudyServer server;
    String account;

    @Before
    public void registerAndLogIn() throws Exception {
        if (server == null) {
            server = new StudyServer(ForInet.port);
            server.start();
        }
        account = "t" + System.nanoTime() % 1000000000L;
        assertEquals("1", send("【※" + account + "▼pass123【※"));
        prefs().edit().putString("account", account).putString("password", "pass123").commit();
    }

    /** One request line to the server, as the app's threads send it; returns the unframed reply. */
    static String send(String request) throws Exception {
        try (Socket socket = new Socket(ForInet.usedip, ForInet.port)) {
            new PrintStream(socket.getOutputStream(), true, "utf-8").println(request);
            return ForInet.getRealMsg(new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8")).readLine());
        }
    }

    /** Adds an item through the server as AddItemPage does (add mode). */
    void addItem(String title, String tag, int hours, int attribute) throws Exception {
        try (Socket socket = new Socket(ForInet.usedip, ForInet.port)) {
            PrintStream ps = new PrintStream(socket.getOutputStream(), true, "utf-8");
            ps.println("☽♀0▼" + account + "☽♀");
            String today = com.example.study4dome2.utils.MyDateTimeHelper.getToday();
            ps.println("☽♀" + title + "▼" + today + "▼" + today + "▼" + tag + "▼" + hours + "▼-16777216▼" + attribute + "▼1☽♀");
            assertEquals("9", ForInet.getRealMsg(new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8")).readLine()));
        }
    }

    /** Records hours of learning on an item as SingleSubjectPage does. */
    void learn(String title, String tag, double hours) throws Exception {
        assertEquals("9", send("☆◇" + account + "▼" + title + "▼0▼0▼学习▼" + tag + "▼" + hours + "☆◇"));
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("study4login", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, giving background threads time to answer. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
