/*
 * Login screen. A tap on login shows a dialog the user cannot cancel, then starts
 * LoadingTextThread and a LoginThread that sends the trimmed account and password over a socket.
 * Both threads report back through one MyHandler built on the main thread. The handler dismisses
 * the dialog on a reply or a network failure. On success it saves account and password into the
 * study4login preferences, which MainActivity reads to skip this screen, then opens MainActivity
 * and finishes. The sign button only opens Sign.
 */
package com.example.study4dome2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.study4dome2.Thread.LoadingTextThread;
import com.example.study4dome2.utils.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;

//登录界面
public class Login extends AppCompatActivity implements View.OnClickListener {
    /**
     * Message codes shared by LoginThread, LoadingTextThread and MyHandler. LOGIN carries the
     * server reply, NONET carries nothing, and LOADING carries an Integer counter.
     */
    public static final int LOGIN = 1, NONET = 2, LOADING = 3;
    private EditText account, password;
    private Button login, sign;
    private AlertDialog dialog;
    /**
     * Created during field initialisation on the main thread, so the no-argument Handler
     * constructor binds it to the main looper. Its weak reference lets a late reply arrive after
     * the activity is gone without touching the activity.
     */
    private MyHandler handler = new MyHandler(this);
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preferences file the other screens open. The theme is applied before setContentView
        // so the layout inflates with it.
        sharedPreferences = getSharedPreferences("study4login", Context.MODE_PRIVATE);
        Tools.setTheme(this, sharedPreferences);
        setContentView(R.layout.activity_login);
        Tools.setOrientation(this, sharedPreferences);

        account = findViewById(R.id.account);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login);
        sign = findViewById(R.id.sign);
        login.setOnClickListener(this);
        sign.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                //等待服务器返回时显示动态的提示文字
                dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("登录中").setCancelable(false).create();
                // Kept in a field because the handler dismisses it and rewrites its text later.
                // Because it cannot be cancelled, only a LOGIN or NONET message closes it.
                dialog.show();
                new LoadingTextThread(dialog, handler).start();
                // Both inputs are trimmed, so surrounding spaces reach neither the server nor the
                // saved preferences.
                new LoginThread(account.getText().toString().trim(), password.getText().toString().trim()).start();
                break;
            case R.id.sign:
                startActivity(new Intent(this, Sign.class));
                break;
        }
    }

    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    class LoginThread extends Thread {
        private String acc, pas;

        public LoginThread(String acc, String pas) {
            this.acc = acc;
            this.pas = pas;
        }

        @Override
        public void run() {
            // Runs off the main thread. The message is filled in the try or catch and sent only
            // after the socket has been closed.
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            Message message = new Message();
            try {
                // A connect that takes longer than ForInet.delayMilli milliseconds throws a
                // SocketTimeoutException, which is an IOException, so it ends as NONET.
                socket.connect(isa, ForInet.delayMilli);
                // Autoflush on println pushes the request out at once, and UTF-8 on both streams
                // keeps non-ASCII text intact.
                PrintStream ps = new PrintStream(socket.getOutputStream(), true, "utf-8");
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
                // The request is one line: login marker, account, separator, password, then the
                // marker again. The reply is read as one line.
                ps.println(ForInet.loginProtocol + acc + ForInet.interProtocol + pas + ForInet.loginProtocol);
                message.what = LOGIN;
                // Account and password travel with the reply so the handler saves exactly what was
                // sent.
                message.obj = new String[]{ForInet.getRealMsg(br.readLine()), acc, pas};
            } catch (IOException e) {
                e.printStackTrace();
                message.what = NONET;
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            handler.sendMessage(message);
        }
    }

    public static class MyHandler extends Handler {
        WeakReference<Login> weakReference;

        public MyHandler(Login activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected, and the message is then dropped.
            Login activity = weakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case LOGIN:
                    activity.dialog.dismiss();
                    String[] result = (String[]) msg.obj;
                    // A reply matching neither protocol string only closes the dialog, with no
                    // toast.
                    if (result[0].equals(ForInet.loginSuccessProtocol)) {
                        activity.sharedPreferences.edit().putString("account", result[1]).putString("password", result[2]).commit();
                        activity.startActivity(new Intent(activity, MainActivity.class));
                        activity.finish();
                    } else if (result[0].equals(ForInet.loginWrongProtocol)) {
                        activity.showMsg("账号或密码错误！");
                    }
                    break;
                case NONET:
                    activity.dialog.dismiss();
                    activity.showMsg("网络连接失败，请检查网络！");
                    break;
                case LOADING:
                    //由LoadingTextThread在后台线程直接调用，所以把改动文字交给主线程
                    String dots = "...".substring(0, (Integer) msg.obj % 4);
                    post(() -> activity.dialog.setMessage("登录中" + dots));
                    break;
            }
        }
    }
}
