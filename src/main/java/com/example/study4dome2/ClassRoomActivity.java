/*
 * Runs the study-room screen. onCreate records the entry time, shows the previous visit from
 * preferences and starts ConnectClassRoomThread. That thread opens a TCP connection to the ForInet
 * address and sends the account in the room protocol. It then reads one occupancy count per line
 * and posts each to MyHandler, which shows the count and the time spent so far. The back icon and
 * the back key both clear doing, store the entry and exit times for the next visit and finish.
 * onDestroy closes the thread's socket.
 */
package com.example.study4dome2;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.study4dome2.utils.MyDateTimeHelper;
import com.example.study4dome2.utils.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClassRoomActivity extends AppCompatActivity implements View.OnClickListener {

    private final static int DATA_LEN = 4096;
    private final static int DEST_PORT = 12034;
    /**
     * The what value of the count messages that the reader thread sends to MyHandler.
     */
    private final static int UPDATEDATA = 1;
    private final static int CHANGE = 2;
    private ImageView back;
    private TextView countText;
    private TextView title;
    private TextView slogon;
    private TextView timetext;
    private TextView durationtext;
    private TextView lastintimetext;
    private TextView lastouttimetext;
    private TextView lastdurationtext;

    private String btntext;
    byte[] inBuff = new byte[DATA_LEN];
    private DatagramPacket inPacket = new DatagramPacket(inBuff, inBuff.length);
    DatagramSocket socket;
    DatagramPacket outPacket;
    /**
     * Cleared on leaving; the reader loop checks it only between lines. A readLine blocked at
     * that time ends when onDestroy closes the room's socket.
     */
    boolean doing = true;
    private MyHandler handler = new MyHandler(this);
    private AlertDialog dialog;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    String account;
    ConnectClassRoomThread connectClassRoom;
    /**
     * Set once in onCreate; the live duration and the saved lastintime are both measured from it.
     */
    String startTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ClassRoomActivity生命周期","------onCreate-------");
        sharedPreferences = getSharedPreferences("study4login",MODE_PRIVATE);
        Tools.setTheme(this,sharedPreferences);
        editor = sharedPreferences.edit();
        setContentView(R.layout.activity_class_room);
        Tools.setOrientation(this,sharedPreferences);
        account = sharedPreferences.getString("account","");
        back = findViewById(R.id.back);
        countText = findViewById(R.id.count);
        title = findViewById(R.id.title);
        slogon = findViewById(R.id.slogan);
        timetext = findViewById(R.id.timetext);
        durationtext = findViewById(R.id.durationtext);
        lastintimetext = findViewById(R.id.lastintimetext);
        lastouttimetext = findViewById(R.id.lastouttimetext);
        lastdurationtext = findViewById(R.id.lastdurationtext);
        back.setOnClickListener(this);
        startTime = MyDateTimeHelper.getNow();
        timetext.setText("进入时间"+"\n"+startTime);

        connectClassRoom = new ConnectClassRoomThread();
        connectClassRoom.start();

        String lastintime = sharedPreferences.getString("lastintime","");
        String lastouttime = sharedPreferences.getString("lastouttime","");
        // The previous visit is shown only when both times are present; savelasttime always writes
        // them together.
        if(!lastintime.equals("") && !lastouttime.equals("")){
            String lastduration = MyDateTimeHelper.getHoursAndTime(lastintime,lastouttime);
            lastintimetext.setText("上次进入时间" + "\n" + lastintime);
            lastdurationtext.setText("上次您在自习室中学习了"+lastduration);
            lastouttimetext.setText("上次离开时间" + "\n" + lastouttime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ClassRoomActivity生命周期","------onResume-------");
    }

    Toast toast;
    public void showMsg(String str) {
        if (toast == null) {
            toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        } else {
            toast.setText(str);
        }
        toast.show();
    }


    static class MyHandler extends Handler {

        WeakReference<ClassRoomActivity> weakReference = null;
        public MyHandler(ClassRoomActivity classRoomActivity) {
            weakReference = new WeakReference<>(classRoomActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ClassRoomActivity activity = weakReference.get();
            if(activity != null){
                switch (msg.what){
                    case UPDATEDATA:
                        // Unboxes the Integer that the reader thread put in msg.obj.
                        activity.countText.setText((int) msg.obj+"人");
                        // The duration is recomputed only when a count message arrives, so it
                        // advances only as the server sends lines.
                        activity.durationtext.setText("您已经在自习室中学习了" + MyDateTimeHelper.getHoursAndTime(activity.startTime,MyDateTimeHelper.getNow()));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ClassRoomActivity生命周期","------onDestroy-------");
        try {
            // Runs on every destruction, including ones not reached through onClick or onKeyDown,
            // where doing is still true; then closing the socket is what stops the reader.
            connectClassRoom.socket.close();//离开自习室，不再等下一个人数
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d("ClassRoomActivity生命周期","------onPostResume-------");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ClassRoomActivity生命周期","------onStart-------");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("ClassRoomActivity生命周期","------onStop-------");
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Log.d("ClassRoomActivity生命周期","------onContentChanged-------");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.back:
                doing = false;
                savelasttime(startTime,MyDateTimeHelper.getNow());
                finish();
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The same steps as the back icon. Returning true consumes the key, so the default
            // back handling does not also finish the activity.
            case KeyEvent.KEYCODE_BACK:

                doing = false;
                savelasttime(startTime,MyDateTimeHelper.getNow());
                finish();
                return true;
        }
        return false;

    }

    /**
     * commit writes synchronously, so both times are stored by the time the next onCreate reads
     * them.
     */
    public void savelasttime(String lastintime,String lastouttime){
        editor.putString("lastintime",lastintime);
        editor.putString("lastouttime",lastouttime);
        editor.commit();
    }

    class ConnectClassRoomThread extends Thread{
        /**
         * Created together with the thread, so onDestroy has a socket to close even before connect
         * has run.
         */
        Socket socket = new Socket();
        @Override
        public void run() {
            super.run();

            // ForInet supplies the host, the port and the connect timeout in milliseconds used
            // below.
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            PrintStream ps = null;
            BufferedReader br = null;
            try {
                socket.connect(isa, ForInet.delayMilli);
                // 获取Socket的输出流，用来向服务端发送信息
                ps = new PrintStream(socket.getOutputStream());
                // 获取Socket的输入流，用来接收从服务端发送过来的数据
                br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // 发送信息
                ps.println(ForInet.InClassRoomProtocol+account+ForInet.InClassRoomProtocol);

                Log.d("连接状况","建立自习室连接！");
                String inmsg = null;
                // Each line is expected to be a plain integer count; a non-numeric line ends the
                // connection like a read error.
                while (doing && (inmsg = br.readLine()) != null) {
                    Log.d("连接状况","建立自习室连接！"+inmsg);
                    int num = Integer.valueOf(inmsg);
                    Message message = new Message();
                    message.what = UPDATEDATA;
                    // Autoboxed to Integer, which MyHandler casts back to int.
                    message.obj = num;
                    handler.sendMessage(message);
                }
                // Reached when the server closes the stream (readLine returns null) or when doing
                // was cleared before the next loop check.
                Log.d("连接状况","doing:"+doing);
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            } finally {
                // 关闭流
                try {
                    Log.d("连接状况","自习室连接关闭！");
                    if (ps != null) {
                        ps.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
