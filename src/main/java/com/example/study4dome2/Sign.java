/*
 * Registration screen. Three text fields each have a MyTextWatcher that checks length, characters
 * and that the passwords match. The watcher enables the register button only when all three fields
 * are non-empty and error-free. Pressing the button shows a progress dialog and starts SignThread.
 * SignThread sends the trimmed account and password over a socket and turns the reply into a
 * "title▼content" string posted as DIALOG. MyHandler closes the progress dialog and shows the
 * result. It then either marks the account as taken or finishes the screen.
 */
package com.example.study4dome2;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Sign extends AppCompatActivity implements View.OnClickListener {
    /**
     * Message code for results; obj is always a string in the form "title▼content".
     */
    public static final int DIALOG = 1;
    private EditText account, password, password2;
    private ImageView back;
    private Button cancel, signing;
    private MyHandler handler = new MyHandler(this);
    private TextView accwordcount, pswwordcount1, pswwordcount2;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        account = findViewById(R.id.sign_account);
        password = findViewById(R.id.sign_password);
        password2 = findViewById(R.id.sign_password2);
        signing = findViewById(R.id.signing);
        accwordcount = findViewById(R.id.accwordcount);
        pswwordcount1 = findViewById(R.id.pswwordcount1);
        pswwordcount2 = findViewById(R.id.pswwordcount2);
        // Stays disabled until the watchers accept all three fields.
        signing.setEnabled(false);

        back = findViewById(R.id.back);
        cancel = findViewById(R.id.cancel);

        back.setOnClickListener(this);
        signing.setOnClickListener(this);
        cancel.setOnClickListener(this);

        //对于三个文本框的响应
        account.addTextChangedListener(new MyTextWatcher(account, "账号", accwordcount));
        // The type label selects the password-matching rule in afterTextChanged, so it must equal
        // the strings compared there exactly.
        password.addTextChangedListener(new MyTextWatcher(password, "密码", pswwordcount1));
        password2.addTextChangedListener(new MyTextWatcher(password2, "确认密码", pswwordcount2));

        //更改文本框显示图标
        Drawable drawable1 = getResources().getDrawable(R.drawable.user);
        // setCompoundDrawables draws using the bounds already set, so the bounds must be set
        // first; here 75 by 75.
        drawable1.setBounds(0, 0, 75, 75);
        account.setCompoundDrawables(drawable1, null, null, null);

        Drawable drawable2 = getResources().getDrawable(R.drawable.password);
        drawable2.setBounds(0, 0, 80, 80);
        password.setCompoundDrawables(drawable2, null, null, null);
        // The same drawable2 object is shared by both password fields.
        password2.setCompoundDrawables(drawable2, null, null, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and cancel fall through to the same finish.
            case R.id.back:
            case R.id.cancel:
                finish();
                break;
            case R.id.signing:
                //开启进度条表示等待服务器返回消息
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("正在与服务器取得联系");
                progressDialog.setMessage("注册中...");
                // The back key can cancel the dialog but an outside touch cannot; cancelling does
                // not stop SignThread.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                new SignThread().start();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the MyAlterDialog.showDialog call the handler makes when a result arrives.
        MyAlterDialog.shutdowndialog();
    }

    @SuppressLint("HandlerLeak")
    private static class MyHandler extends Handler {
        WeakReference<Sign> weakReference;

        public MyHandler(Sign activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Sign activity = weakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case DIALOG:
                        //关闭进度条
                        activity.progressDialog.dismiss();

                        // For example, "提示▼注册完成！" gives the title "提示" and the content "注册完成！"; a
                        // string without ▼ would throw at index 1.
                        String alertdialogtitle = msg.obj.toString().split("▼")[0];
                        String content = msg.obj.toString().split("▼")[1];

                        MyAlterDialog.showDialog(activity, alertdialogtitle, content);

                        //若是用户名被占用，则提示用户修改，并且等待修改并登录，否则返回登录界面看看账号密码
                        if (content.equals("用户名重复，请修改！")) {
                            // Matches the exact text SignThread posts for a duplicate name, so the
                            // two must change together. Any other result, including a network
                            // error, finishes the screen.
                            activity.account.setError("用户名已被注册");
                        } else {
                            activity.finish();
                        }

                        break;
                }
            }
        }

    }

    /**
     * Each field gets its own watcher; the counter view shows the trimmed length.
     */
    class MyTextWatcher implements TextWatcher {

        private EditText editText;
        private String type;
        private TextView textView;

        public MyTextWatcher(EditText editText, String type, TextView textView) {
            this.editText = editText;
            this.type = type;
            this.textView = textView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Uses the trimmed length; for example, "ab c " shows "4/10".
            textView.setText(editText.getText().toString().trim().length() + "/10");
        }

        @Override
        public void afterTextChanged(Editable s) {
            //先验证是输入是否小于6
            if (editText.getText().toString().trim().length() < 6) {
                // Each later check runs only when the earlier ones left no error, and each one
                // either sets or clears the error. Because the check is length < 6, six characters
                // pass; "abc12" fails here.
                editText.setError("必须大于6个字符！");
            } else editText.setError(null);

            if (editText.getError() == null) {
                //验证是否大于10
                if (editText.getText().toString().trim().length() > 10) {
                    // Eleven or more trimmed characters give the upper-limit error.
                    editText.setError("必须小于10个字符！");
                } else editText.setError(null);
            }

            //验证是否包含特殊符号，用户名和密码规定只准输入a~z和0~9
            if (editText.getError() == null) {
                boolean b = false;
                String temp = editText.getText().toString().trim();
                for (int i = 0; i < temp.length(); i++) {
                    char c = temp.charAt(i);
                    // '/' is the character just before '0', so the first range is '0' to '9'.
                    // Uppercase letters, inner spaces and anything else are rejected; for example,
                    // "Abc123" fails on 'A'.
                    if (!((c > '/' && c <= '9') || (c >= 'a' && c <= 'z'))) {
                        b = true;
                        break;
                    }
                }
                if (b) editText.setError("不能输入特殊符号！");
                else editText.setError(null);
            }

            //判断密码和确认密码是否一样正确
            if (editText.getError() == null) {
                // The confirm field compares itself with password, while the password field sets
                // the error on password2, so editing either field re-checks the pair. An empty
                // password2 gets the mismatch error when password is edited.
                if (type.equals("确认密码")) {
                    if (!editText.getText().toString().trim().equals(password.getText().toString().trim())) {
                        editText.setError("和已输入密码不一致！");
                    } else editText.setError(null);
                } else if (type.equals("密码")) {
                    if (!editText.getText().toString().trim().equals(password2.getText().toString().trim())) {
                        password2.setError("和已输入密码不一致！");
                    } else password2.setError(null);
                }
            }

            //判断完成之后，看是否启用注册按钮
            if (account.getError() == null && !account.getText().toString().trim().equals("")
                    && password.getError() == null && !password.getText().toString().trim().equals("")
                    && password2.getError() == null && !password2.getText().toString().trim().equals("")) {
                // The other fields' errors come from their own last check, so this reflects the
                // latest state of every field.
                signing.setEnabled(true);
            } else {
                signing.setEnabled(false);
            }


        }
    }

    class SignThread extends Thread {
        @Override
        public void run() {
            //获取账号和密码
            String acc = account.getText().toString().trim();
            String pas = password.getText().toString().trim();
            // The trimmed values, the same ones that were validated, are joined with interProtocol
            // and later framed between two registerProtocol markers.
            String msg = acc + ForInet.interProtocol + pas;

            //建立客户类
            Socket socket = null;

            try {
                socket = new Socket();
                InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
                //socket.connect()方法的参数必须是SocketAddress类型
                //创建一个套接字但不连接 isa套接字的远程连接地址
                socket.connect(isa, ForInet.delayMilli);
            } catch (Exception e) {
                e.printStackTrace();

                // A connect failure posts the network-error dialog and returns before anything is
                // sent.
                Message message = new Message();
                message.what = DIALOG;
                message.obj = "提示▼连接服务器出错，请检查网络！";
                handler.sendMessage(message);
                return;
            }

            //向服务器发送用户名和密码，等待结果返回
            try {
                // Autoflush is on, so println sends at once; both directions use UTF-8.
                PrintStream ps = new PrintStream(socket.getOutputStream(), true, "utf-8");
                ps.println(ForInet.registerProtocol + msg + ForInet.registerProtocol);

                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "utf-8"));
                String str = ForInet.getRealMsg(br.readLine());
                Log.d("从服务器读取：", str);

                /** 接收服务器发来的数字信息
                 * 1：注册成功
                 * 2：用户名重复
                 */
                if (str.equals(ForInet.successProtocol)) {
                    // Each recognised reply posts one DIALOG message. A reply matching neither
                    // constant posts nothing, leaving the progress dialog open until the back key
                    // cancels it.
                    Message message = new Message();
                    message.what = DIALOG;
                    message.obj = "提示▼注册完成！";
                    handler.sendMessage(message);
                } else if (str.equals(ForInet.duplicateProtocol)) {
                    Message message = new Message();
                    message.what = DIALOG;
                    message.obj = "提示▼用户名重复，请修改！";
                    handler.sendMessage(message);
                }

            } catch (IOException e) {
                e.printStackTrace();

                // A send or read failure posts the same text as a connect failure, so the handler
                // then finishes the screen.
                Message message = new Message();
                message.what = DIALOG;
                message.obj = "提示▼连接服务器出错，请检查网络！";
                handler.sendMessage(message);
            } finally {
                // Reached only after connect succeeded, so socket is non-null here.
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
