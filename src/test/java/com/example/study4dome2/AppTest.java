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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import server.StudyServer;

/** Starts the stand-in server once, and gives each test a fresh account saved as Login saves it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one server serves every test in the run; the first test creates it.
     */
    static StudyServer server;
    /** What ended an app thread; on a device each of these ends the whole app. */
    static final List<Throwable> deaths = new CopyOnWriteArrayList<>();
    String account;

    @Before
    public void registerAndLogIn() throws Exception {
        if (server == null) {
            server = new StudyServer(ForInet.port);
        }
        server.start(); // a no-op while it runs
        // Cleared per test; the default handler below catches threads that have no handler of
        // their own, so a test can assert that none of the app's threads died.
        deaths.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            deaths.add(e);
        });
        // A fresh account per test keeps one test's data out of another; the modulo keeps the
        // number below 10^9.
        account = "t" + System.nanoTime() % 1000000000L;
        // The server answers 1 to a registration framed as 【※account▼password【※.
        assertEquals("1", send("【※" + account + "▼pass123【※"));
        // commit, not apply, so the values are written before the test builds an activity.
        prefs().edit().putString("account", account).putString("password", "pass123").commit();
    }

    /** One request line to the server, as the app's threads send it; returns the unframed reply. */
    static String send(String request) throws Exception {
        try (Socket socket = new Socket(ForInet.usedip, ForInet.port)) {
            // Autoflush is on, so println reaches the server before the read below blocks.
            new PrintStream(socket.getOutputStream(), true, "utf-8").println(request);
            // No read timeout is set, so a server that never answers blocks this call.
            return ForInet.getRealMsg(new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8")).readLine());
        }
    }

    /** Adds an item through the server as AddItemPage does (add mode). */
    void addItem(String title, String tag, int hours, int attribute) throws Exception {
        try (Socket socket = new Socket(ForInet.usedip, ForInet.port)) {
            PrintStream ps = new PrintStream(socket.getOutputStream(), true, "utf-8");
            // Two lines on one connection: first mode 0 and the account, then the item's fields,
            // each framed by ☽♀.
            ps.println("☽♀0▼" + account + "☽♀");
            String today = com.example.study4dome2.utils.MyDateTimeHelper.getToday();
            ps.println("☽♀" + title + "▼" + today + "▼" + today + "▼" + tag + "▼" + hours + "▼-16777216▼" + attribute + "▼1☽♀");
            // 9 is the success reply, as for learn and diary saves.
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
        // 250 rounds of 20 ms give about 5 seconds before the last check fails the test.
        for (int i = 0; i < 250; i++) {
            // Runs the messages that background threads posted to the main looper, so their
            // results land before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step on the main thread; returns how many milliseconds it kept that thread. */
    static long millis(Step step) throws Exception {
        long start = System.nanoTime();
        step.run();
        // Nanoseconds to whole milliseconds, truncated: 2,500,000 ns gives 2.
        return (System.nanoTime() - start) / 1000000;
    }

    /** Waits for the app's threads of that class to end, without running the main looper. */
    static void joinThreads(Class<?> type) throws InterruptedException {
        // Only threads alive at this moment are joined; one started later is missed.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread)) {
                // Waits at most 5 seconds per thread, and nothing is reported for one still
                // running.
                thread.join(5000);
            }
        }
    }

    /** How long a Listener keeps a connection the app leaves open; a step waiting on one takes as long. */
    static final int HOLD_MILLIS = 30000;

    /**
     * Takes the server's port: answers each request line with what the function gives (no reply
     * for null), then holds the connection until the app closes it, or until close() or
     * HOLD_MILLIS drop it. close() starts the server again.
     */
    static class Listener implements AutoCloseable {
        /**
         * Created unbound, so SO_REUSEADDR can be set before bind and the port the server has just
         * released can be taken.
         */
        final ServerSocket port = new ServerSocket();
        final List<Socket> held = new CopyOnWriteArrayList<>();
        final Thread acceptor;
        /** The connections the app closed itself. */
        final AtomicInteger closedByApp = new AtomicInteger();

        Listener(Function<String, String> answer) throws IOException {
            // The server must let go of the port first; close() starts it again.
            server.stop();
            port.setReuseAddress(true);
            port.bind(new InetSocketAddress(ForInet.port));
            acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = port.accept();
                        // Kept so close() can drop the connections the app leaves open.
                        held.add(s);
                        // One thread per connection, so a held connection does not block the next
                        // accept.
                        new Thread(() -> serve(s, answer)).start();
                    }
                } catch (IOException closed) {
                    // close() ends the listener
                }
            });
            acceptor.start();
        }

        private void serve(Socket s, Function<String, String> answer) {
            try (Socket socket = s) {
                // Bounds both reads below: after 30 s of silence the read throws and the
                // connection is dropped without being counted.
                socket.setSoTimeout(HOLD_MILLIS);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
                // readLine gives null if the app closes before a full line, and the function then
                // receives null.
                String reply = answer.apply(in.readLine());
                if (reply != null) {
                    socket.getOutputStream().write((reply + "\n").getBytes("utf-8"));
                }
                // Reads to end of stream, so only a close by the app reaches the count.
                while (in.read() != -1) {
                    // the rest of what the app sends, up to its close
                }
                closedByApp.incrementAndGet();
            } catch (IOException dropped) {
                // dropped here: by close() or after HOLD_MILLIS
            }
        }

        @Override
        public void close() throws IOException {
            // Closing these makes the reads in serve throw, so those threads end uncounted.
            for (Socket s : held) {
                s.close();
            }
            // Makes accept() throw, which ends the acceptor loop.
            port.close();
            try { // the port is free only once accept() has returned
                acceptor.join(5000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            server.start();
        }
    }
}
