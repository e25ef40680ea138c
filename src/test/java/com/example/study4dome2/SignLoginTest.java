/*
 * Tests Login and Sign against the server. It covers a full registration opened from Login,
 * followed by a login that stores the account and password in preferences, and Sign's field checks
 * and duplicate-name refusal. It also covers Login's wrong-password and dropped-connection
 * handling and Sign's handling of a request that gets no reply. New account names are "n" plus the
 * last eight digits at most of System.nanoTime, so they are nine characters at most.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Registering through Sign (opened from Login) and logging in; Sign's input rules, Login's refusals. */
public class SignLoginTest extends AppTest {

    /**
     * setText runs Sign's text watchers, so field errors and the button state are updated as soon
     * as this returns.
     */
    private static void type(Sign sign, int id, String text) {
        ((EditText) sign.findViewById(id)).setText(text);
    }

    @Test
    public void registerThenLogIn() throws Exception {
        // Preferences are cleared, so the account and password checked at the end can only come
        // from this login.
        prefs().edit().clear().commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.sign).performClick();
        Intent toSign = shadowOf(login).getNextStartedActivity();
        Sign sign = Robolectric.buildActivity(Sign.class, toSign).setup().get();
        String acc = "n" + System.nanoTime() % 100000000L;
        type(sign, R.id.sign_account, acc);
        type(sign, R.id.sign_password, "abc123");
        type(sign, R.id.sign_password2, "abc123");
        Button signing = sign.findViewById(R.id.signing);
        assertTrue(signing.isEnabled());
        signing.performClick();
        waitFor(sign::isFinishing);
        // Sign finishes once the server accepts the name, leaving an alert that says registration
        // is complete.
        assertEquals("注册完成！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((EditText) login.findViewById(R.id.account)).setText(acc);
        ((EditText) login.findViewById(R.id.password)).setText("abc123");
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(acc, prefs().getString("account", null));
        assertEquals("abc123", prefs().getString("password", null));
    }

    @Test
    public void signInputRulesAndDuplicate() throws Exception {
        Sign sign = Robolectric.buildActivity(Sign.class).setup().get();
        EditText acc = sign.findViewById(R.id.sign_account), pwd2 = sign.findViewById(R.id.sign_password2);
        Button signing = sign.findViewById(R.id.signing);
        type(sign, R.id.sign_password, "abc123");
        type(sign, R.id.sign_password2, "abc124");
        assertEquals("和已输入密码不一致！", pwd2.getError().toString());
        // Each bad account gets its own error: five characters is too short, eleven too long, and
        // an upper-case letter is refused as a special symbol.
        String[][] bad = {{"abc12", "必须大于6个字符！"}, {"abcdef12345", "必须小于10个字符！"}, {"Abc123", "不能输入特殊符号！"}};
        for (String[] b : bad) {
            type(sign, R.id.sign_account, b[0]);
            assertEquals(b[1], acc.getError().toString());
        }
        // The test account is well formed but already registered, so the field shows no error and
        // the counter shows its length out of 10. The button stays off until the two passwords
        // match.
        type(sign, R.id.sign_account, account);
        assertEquals(account.length() + "/10", ((TextView) sign.findViewById(R.id.accwordcount)).getText().toString());
        assertNull(acc.getError());
        assertFalse(signing.isEnabled());
        type(sign, R.id.sign_password, "abc124");
        assertNull(pwd2.getError());
        assertTrue(signing.isEnabled());

        signing.performClick();
        // Only the server finds the duplicate, so the field error arrives after the reply,
        // together with an alert, and Sign stays open.
        waitFor(() -> acc.getError() != null);
        assertEquals("用户名已被注册", acc.getError().toString());
        assertEquals("用户名重复，请修改！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(sign.isFinishing());
    }

    @Test
    public void loginRefusalsAndLoadingText() throws Exception {
        prefs().edit().clear().commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText("wrong1");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> "账号或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(prefs().getString("account", null));

        // The test server is stopped and a ServerSocket bound to the same port accepts the login
        // without replying, while the dialog must show the loading text. SO_LINGER of 0 makes the
        // close send a reset, after which Login must show the network toast and hide the dialog.
        // The finally block restarts the server for later tests.
        server.stop(); // a listener that never answers, then drops the connection
        try (ServerSocket silent = new ServerSocket()) {
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress(ForInet.port));
            login.findViewById(R.id.login).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            try (Socket s = silent.accept()) {
                waitFor(() -> "登录中..".contentEquals(shadowOf(dialog).getMessage()));
                s.setSoLinger(true, 0);
            }
            waitFor(() -> "网络连接失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(dialog.isShowing());
        } finally {
            server.start();
        }
    }

    /**
     * The Listener holds the one registration request. After the connection is dropped, Sign must
     * finish, hide its progress dialog, show the server-error alert, and leave deaths empty.
     */
    @Test
    public void signReportsADroppedRequest() throws Exception {
        Sign sign = Robolectric.buildActivity(Sign.class).setup().get();
        type(sign, R.id.sign_account, "n" + System.nanoTime() % 100000000L);
        type(sign, R.id.sign_password, "abc123");
        type(sign, R.id.sign_password2, "abc123");
        AlertDialog progress;
        try (Listener nothing = new Listener(request -> null)) {
            sign.findViewById(R.id.signing).performClick();
            progress = ShadowAlertDialog.getLatestAlertDialog();
            waitFor(() -> nothing.held.size() == 1);
        } // the connection is dropped without a reply line
        waitFor(sign::isFinishing);
        assertFalse(progress.isShowing());
        assertEquals("连接服务器出错，请检查网络！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("[]", deaths.toString());
    }
}
