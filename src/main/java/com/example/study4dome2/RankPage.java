/*
 * Ranking screen for the year, month or overall list, chosen by the type extra. onCreate binds
 * five parallel lists to the adapter borrowed from fourFragment and starts GetRankListDataThread,
 * which sends one request and posts the parsed JSON to MyHandler. The handler appends the rows,
 * refreshes the adapter and fills the header from the user's own selfinfo line. Row taps go to
 * RankItemClickListener. It shares the same handler and later sends PORTRAIT messages so
 * downloaded avatars get drawn.
 */
package com.example.study4dome2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.RankItemClickListener;
import com.example.study4dome2.utils.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

//年榜、月榜、总榜
public class RankPage extends AppCompatActivity implements View.OnClickListener {
    /**
     * SETVALUE comes from GetRankListDataThread, and PORTRAIT from RankItemClickListener through
     * the same handler.
     */
    public static final int SETVALUE = 1, PORTRAIT = 3;
    private ImageView vip;
    private TextView number, nickname, times;
    fourFragment.MyListAdapter adapter;
    MyHandler handler = new MyHandler(this);
    /**
     * Parallel lists: index i of each describes the same ranked user. The adapter and the click
     * listener receive these instances in onCreate, and the handler only appends to them before
     * calling notifyDataSetChanged.
     */
    ArrayList<String> useraccounts = new ArrayList<>();
    ArrayList<String> userids = new ArrayList<>();
    ArrayList<String> usernicknames = new ArrayList<>();
    ArrayList<String> usertimes = new ArrayList<>();
    ArrayList<Integer> vips = new ArrayList<>();
    String account, type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("study4login", Context.MODE_PRIVATE);
        Tools.setTheme(this, sharedPreferences);
        setContentView(R.layout.activity_rank_page);
        Tools.setOrientation(this, sharedPreferences);
        //fourFragment收到PORTRAIT才关闭它的进度框
        setResult(fourFragment.PORTRAIT);

        account = sharedPreferences.getString("account", "");
        // Any type other than year or month is titled 总榜, and the raw value goes to the server
        // unchanged.
        type = getIntent().getStringExtra("type");
        TextView title = findViewById(R.id.title);
        title.setText(type.equals("year") ? "年榜" : type.equals("month") ? "月榜" : "总榜");
        number = findViewById(R.id.number);
        nickname = findViewById(R.id.nickname);
        times = findViewById(R.id.times);
        vip = findViewById(R.id.vip);
        findViewById(R.id.back).setOnClickListener(this);
        ListView ranklist = findViewById(R.id.ranklist);
        adapter = new fourFragment.MyListAdapter(this, account, useraccounts, userids, usernicknames, usertimes, vips);
        ranklist.setAdapter(adapter);
        ranklist.setOnItemClickListener(new RankItemClickListener(this, userids, handler));
        new GetRankListDataThread().start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    class GetRankListDataThread extends Thread {
        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            try {
                socket.connect(isa, ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The request line is the rank marker, type, separator, account, then the marker
                // again. The whole reply is one line of JSON.
                ps.println(ForInet.getthreerankProtocol + type + ForInet.interProtocol + account + ForInet.getthreerankProtocol);
                Message message = new Message();
                message.what = SETVALUE;
                message.obj = JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));
                // On an IOException no message is sent, so the list and header stay empty.
                handler.sendMessage(message);
            } catch (IOException e) {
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

    public static class MyHandler extends Handler {
        WeakReference<RankPage> weakReference;

        public MyHandler(RankPage activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RankPage activity = weakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case SETVALUE:
                    JSONObject object = (JSONObject) msg.obj;
                    // Each JSON array is serialised and reparsed into a typed list. Rows are
                    // appended after any already present.
                    activity.useraccounts.addAll(JSON.parseArray(object.getJSONArray("useraccounts").toJSONString(), String.class));
                    activity.userids.addAll(JSON.parseArray(object.getJSONArray("userids").toJSONString(), String.class));
                    activity.usernicknames.addAll(JSON.parseArray(object.getJSONArray("usernicknames").toJSONString(), String.class));
                    activity.usertimes.addAll(JSON.parseArray(object.getJSONArray("times").toJSONString(), String.class));
                    activity.vips.addAll(JSON.parseArray(object.getJSONArray("vips").toJSONString(), Integer.class));
                    // selfinfo is one string split by the separator. Part 0 goes to number, 2 to
                    // nickname and 3 to times, and 4 is the medal index; part 1 is not shown.
                    String[] selfinfos = object.getString("selfinfo").split(ForInet.interProtocol);
                    activity.adapter.notifyDataSetChanged();
                    activity.number.setText(selfinfos[0]);
                    activity.nickname.setText(selfinfos[2]);
                    activity.times.setText(selfinfos[3]);
                    int vip = Integer.valueOf(selfinfos[4]);
                    if (vip == fourFragment.wu) { //1表示没有勋章
                        activity.vip.setImageDrawable(null);
                    } else {
                        // Any other medal value is used as an index into House.signs.
                        activity.vip.setImageResource(House.signs[vip]);
                    }
                    break;
                case PORTRAIT:
                    //obj为{头像的ImageView, 账号}，头像已由RankItemClickListener下载到本地
                    Object[] portrait = (Object[]) msg.obj;
                    // If the file is absent nothing is drawn, and the ImageView keeps what it
                    // showed before.
                    File file = new File(activity.getFilesDir().getAbsolutePath() + "/touxiang/" + portrait[1] + ".jpg");
                    if (file.exists()) {
                        ((ImageView) portrait[0]).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }
                    break;
            }
        }
    }
}
