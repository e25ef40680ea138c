/*
 * Settings screen with three switches and an orientation choice. The switches are loaded from a
 * server through a socket, and the orientation comes from the "study4login" SharedPreferences.
 * RequestSettingThread fetches the switch values and posts message 1; MyHandler sets the switches
 * and marks loaded. Leaving by the back button or the back key maps the radio choice to -1/0/1,
 * shows a restart notice if it changed, and returns result code 2 with a page number. onDestroy
 * then starts SetPropertyThread. That thread stores the orientation locally and, only if the
 * server values were loaded, uploads the switches.
 */
package com.example.study4dome2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;

//这是设置活动
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Editor from the same preferences; SetPropertyThread uses it to store the orientation.
     */
    SharedPreferences.Editor editor;
    private ImageView back;
    private Switch showitem;
    private Switch showaim;
    private Switch showrank;
    private RadioGroup landscapemode;
    SharedPreferences sharedPreferences;
    MyHandler handler = new MyHandler(this);

    String account;

    /**
     * firstorientation keeps the orientation stored when the screen opened; on leaving it is
     * compared with the current choice to decide whether to show the restart notice.
     */
    int firstshowrank = 0, firstorientation = 0;
    /**
     * Set by the handler only after a successful fetch; SetPropertyThread checks it before
     * uploading.
     */
    boolean loaded = false;//读到了服务器上的设置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("study4login", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        Tools.setTheme(this, sharedPreferences);

        setContentView(R.layout.activity_setting);

        Tools.setOrientation(this, sharedPreferences);

        back = findViewById(R.id.back);
        showitem = findViewById(R.id.showitem);
        showaim = findViewById(R.id.showaim);
        showrank = findViewById(R.id.showrank);
        landscapemode = findViewById(R.id.landscopemode);

        // Stored values map -1 to left, 0 to vertical and 1 to right; a missing key reads as 0.
        // Any other stored value leaves no button checked.
        firstorientation = sharedPreferences.getInt("orientation", 0);
        if (firstorientation == -1) {
            landscapemode.check(R.id.left);
        } else if (firstorientation == 0) {
            landscapemode.check(R.id.vertical);
        } else if (firstorientation == 1) {
            landscapemode.check(R.id.right);
        }

        // Empty string when no account is stored; it is sent to the server as is.
        account = sharedPreferences.getString("account", "");

        new RequestSettingThread().start(); //开关由handler设置

        back.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            boolean showrank = this.showrank.isChecked();

            // Maps the checked button back to a number: left gives -1, right gives 1, and vertical
            // or no selection gives 0. For example, choosing right when 0 was stored gives 1 != 0,
            // so the notice shows.
            int i = 0;
            if (landscapemode.getCheckedRadioButtonId() == R.id.left) {
                i = -1;
            } else if (landscapemode.getCheckedRadioButtonId() == R.id.right) {
                i = 1;
            }

            Log.d("看看屏幕横竖：", "" + i);
            if (i != firstorientation) {
                showMsg("屏幕设置在重新启动Study后生效！");
            }

            Intent intent = new Intent();
            // The caller gets result code 2 with pagenumber 4 when the rank switch is on, and 3
            // when it is off.
            intent.putExtra("pagenumber", showrank ? 4 : 3);
            setResult(2, intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same exit logic as the back button. Returning true consumes the back key so it is
        // handled only here; other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean showrank = this.showrank.isChecked();

            int i = 0;
            if (landscapemode.getCheckedRadioButtonId() == R.id.left) {
                i = -1;
            } else if (landscapemode.getCheckedRadioButtonId() == R.id.right) {
                i = 1;
            }

            if (i != firstorientation) {
                showMsg("重新启动Study后生效！");
            }

            Intent intent = new Intent();
            intent.putExtra("pagenumber", showrank ? 4 : 3);
            setResult(2, intent);
            finish();

            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saving is tied to destruction, so leaving by the button, by the back key or by any other
        // route all start the upload.
        new SetPropertyThread().start();
    }

    /**
     * A non-static inner class. Besides the activity it reaches through the weak reference, it
     * writes firstshowrank and loaded directly on its enclosing instance.
     */
    class MyHandler extends Handler {

        WeakReference<SettingActivity> weakReference;

        public MyHandler(SettingActivity settingActivity) {
            weakReference = new WeakReference<>(settingActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            SettingActivity settingActivity = weakReference.get();
            if (settingActivity != null) {
                switch (msg.what) {
                    // Message 1 carries the server JSON with three booleans; setting loaded
                    // afterwards lets a later upload overwrite the server values.
                    case 1:
                        settingActivity.showitem.setChecked(
                                ((JSONObject) msg.obj).getBoolean("showitem")
                        );
                        settingActivity.showaim.setChecked(
                                ((JSONObject) msg.obj).getBoolean("showaim")
                        );
                        settingActivity.showrank.setChecked(
                                ((JSONObject) msg.obj).getBoolean("showrank")
                        );
                        firstshowrank = ((JSONObject) msg.obj).getBoolean("showrank") ? 1 : 0;
                        loaded = true;
                        Log.d("看看showitem", ((JSONObject) msg.obj).getBoolean("showitem") + "");
                        break;
                }
            }
        }
    }

    class SetPropertyThread extends Thread {
        @Override
        public void run() {
            super.run();

            // Created outside the try so that finally can close it on every path, including a
            // failed connect.
            Socket socket = new Socket();
            try {
                InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
                socket.connect(isa, ForInet.delayMilli);

                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                JSONObject outobject = new JSONObject();

                outobject.put("account", account);
                // The switches are sent as 1 or 0, not as booleans.
                outobject.put("showitem", showitem.isChecked() ? 1 : 0);
                outobject.put("showaim", showaim.isChecked() ? 1 : 0);
                outobject.put("showrank", showrank.isChecked() ? 1 : 0);

                Log.d("查看switch", showitem.isChecked() + "");

                int i = 0;
                if (landscapemode.getCheckedRadioButtonId() == R.id.left) {
                    i = -1;
                } else if (landscapemode.getCheckedRadioButtonId() == R.id.right) {
                    i = 1;
                }

                // commit writes synchronously and runs before the loaded check, so the orientation
                // is stored even when the server values never arrived. It does depend on connect
                // succeeding, since a connect failure jumps to catch before this line.
                editor.putInt("orientation", i);
                editor.commit();

                if (!loaded) {
                    return;//没读到服务器上的设置，开关只是默认值，不能拿去覆盖
                }
                // The JSON is framed between two copies of SetPropertyProtocol on a single line,
                // and the reply is read as one line.
                String tomsg = ForInet.SetPropertyProtocol + outobject + ForInet.SetPropertyProtocol;
                ps.println(tomsg);

                String inmsg = ForInet.getRealMsg(br.readLine());
                // Replies other than "success" or "fail" show nothing. Toasts go through
                // runOnUiThread because this code runs on a worker thread.
                if (inmsg.equals("success")) {
                    runOnUiThread(() -> showMsg("设置成功！"));
                } else if (inmsg.equals("fail")) {
                    runOnUiThread(() -> showMsg("设置失败！请重试！"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class RequestSettingThread extends Thread {
        @Override
        public void run() {
            super.run();

            Socket socket = new Socket();
            try {
                InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
                socket.connect(isa, ForInet.delayMilli);

                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // The account is framed between two copies of RequestSettingProtocol.
                String tomsg = ForInet.RequestSettingProtocol + account + ForInet.RequestSettingProtocol;
                ps.println(tomsg);

                String inmsg = ForInet.getRealMsg(br.readLine());

                // Any failure in connecting, reading or parsing lands in catch and no message is
                // sent. loaded then stays false and the switches keep their layout defaults.
                JSONObject inobject = JSONObject.parseObject(inmsg);

                Message message = new Message();
                message.what = 1;
                message.obj = inobject;
                handler.sendMessage(message);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes a new toast on each call, unlike a reused one, so messages can queue.
     */
    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
