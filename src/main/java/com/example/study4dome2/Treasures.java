/*
 * Shows the user's items as an expandable list of up to three groups. Group labels come from the
 * fixed types list, and the numbers and child rows come from a server. Each time the screen is
 * created or resumed, a background thread sends the account over a socket, reads one JSON line,
 * and posts the parsed lists to the main thread, where they replace the shared lists. A following
 * SETVALUE message makes the handler refresh the adapter, which reads those same lists by
 * position. Tapping a child row opens SingleSubjectPage for that title.
 */
package com.example.study4dome2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.MyDateTimeHelper;
import com.example.study4dome2.utils.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public class Treasures extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences sharedPreferences;
    private ImageView back;
    /**
     * Fixed group labels in display order; the group count can never exceed these three, so any
     * extra groups from the server are not shown.
     */
    private ArrayList<String> types = new ArrayList<>(Arrays.asList("健康","知识","技术"));
    /**
     * Per-group header values indexed like types; getGroupView reads groupmeans at the same index,
     * so it must hold at least as many entries as groupsums.
     */
    private ArrayList<String> groupsums = new ArrayList<>();
    private ArrayList<String> groupmeans = new ArrayList<>();

    /**
     * One string per group with that group's child entries joined by ▼, so "A▼B" means two
     * children; sums and enddates use the same layout, and each must split into at least as many
     * pieces as the title string of the same group.
     */
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> sums = new ArrayList<>();
    private ArrayList<String> enddates = new ArrayList<>();

    private ExpandableListView treasureexpandlist;
    MyExpandListAdapter adapter;
    private String account;
    private static final int SETVALUE = 1;
    /**
     * Created together with the activity, so its posts and messages run on the main thread, where
     * the list updates and adapter refresh happen.
     */
    private MyHandler handler = new MyHandler(this);
    //宝物的详细数据
    String startdate;
    long totalday;
    long realday;
    String meantime;


    ArrayList<String> rewards = new ArrayList<>();
    ArrayList<String> rewardnumbers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("study4login", Context.MODE_PRIVATE);
        Tools.setTheme(this, sharedPreferences);
        setContentView(R.layout.activity_treasures);
        Tools.setOrientation(this, sharedPreferences);
        back = findViewById(R.id.back);
        treasureexpandlist = findViewById(R.id.treasureexpandlist);
        back.setOnClickListener(this);

        account = getIntent().getStringExtra("account");
        new GetTreasuresDataThread().start(); //数据由handler的SETVALUE显示


        // Attached while the lists are still empty, so the list shows zero groups until the first
        // fetch's refresh arrives.
        adapter = new MyExpandListAdapter(this);

        treasureexpandlist.setAdapter(adapter);
        treasureexpandlist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(Treasures.this, SingleSubjectPage.class);
                intent.putExtra("account", account);
                // Re-splits the group's title string to find the tapped entry, so childPosition
                // lines up with the rows getChildView built; returning true marks the click as
                // handled.
                intent.putExtra("title", titles.get(groupPosition).split("▼")[childPosition]);
                Log.d("点击了list", "");
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so a first launch starts two fetches; each one replaces
        // the lists wholesale, and returning from the subject page shows fresh data.
        new GetTreasuresDataThread().start();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.back){
            finish();
        }
    }

    class GetTreasuresDataThread extends Thread{

        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            BufferedReader br;
            PrintStream ps;
            try {
                // Connecting gives up after ForInet.delayMilli; a timeout or refused connection
                // lands in the IOException catch, and the screen keeps its current lists.
                socket.connect(isa, ForInet.delayMilli);
                ps = new PrintStream(socket.getOutputStream());
                br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The request is one line, the account wrapped on both sides by the same protocol
                // marker; only one readLine is done, so the whole reply must arrive on one line.
                String msg = ForInet.getcompleteiteminfoProtocol+account+ForInet.getcompleteiteminfoProtocol;
                ps.println(msg);
                // ForInet.getRealMsg unwraps the raw line before JSON parsing; the server's
                // degrees array is what fills sums.
                JSONObject object = JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));
                ArrayList<String> groupsum = (ArrayList<String>)JSON.parseArray(object.getJSONArray("groupsums").toJSONString(), String.class);
                ArrayList<String> groupmean = (ArrayList<String>)JSON.parseArray(object.getJSONArray("groupmeans").toJSONString(), String.class);
                Log.d("groupsum", ""+groupsum.size());
                ArrayList<String> title = (ArrayList<String>)JSON.parseArray(object.getJSONArray("titles").toJSONString(), String.class);
                ArrayList<String> sum = (ArrayList<String>)JSON.parseArray(object.getJSONArray("degrees").toJSONString(), String.class);
                ArrayList<String> enddate = (ArrayList<String>)JSON.parseArray(object.getJSONArray("enddates").toJSONString(), String.class);

                handler.post(() -> { //adapter读的列表只在主线程改
                    groupsums.clear();
                    groupmeans.clear();
                    // Means are taken only when sums are present, so the two lists are filled or
                    // emptied together; an empty reply clears the old values, and the group count
                    // drops to zero.
                    if(groupsum.size() != 0) {
                        groupsums.addAll(groupsum);
                        groupmeans.addAll(groupmean);
                    }

                    titles.clear();
                    sums.clear();
                    enddates.clear();
                    if(title.size() != 0) {
                        titles.addAll(title);
                        sums.addAll(sum);
                        enddates.addAll(enddate);
                    }
                });
                // Queued on the same looper after the post above, so it is handled only after the
                // lists have been replaced and the refresh sees the new data.
                Message message = new Message();
                message.what = SETVALUE;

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

    class GetTreasureDetailinfoThread extends Thread{
        private String title;
        private String enddate;

        public GetTreasureDetailinfoThread(String title, String enddate){
            this.title = title;
            this.enddate = enddate;
        }

        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            BufferedReader br;
            PrintStream ps;
            try {
                socket.connect(isa, ForInet.delayMilli);
                ps = new PrintStream(socket.getOutputStream());
                br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String msg = ForInet.gettreasuredetailinfoProtocol+account+ForInet.interProtocol+title+ForInet.gettreasuredetailinfoProtocol;
                ps.println(msg);
                JSONObject object = JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));
                startdate = object.getString("startdate");
                totalday = object.getIntValue("totalday");
                int itemnumber = object.getIntValue("itemnumber");


                realday = MyDateTimeHelper.getDayCount(startdate, enddate) + 1;
                meantime = String.format("%.2f", itemnumber*1.0/realday);




                Message message = new Message();
                message.what = SETVALUE;

                handler.sendMessage(message);


            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static with a weak reference so a queued message does not keep a finished activity alive; if
     * the activity has been collected, the message is dropped.
     */
    static class MyHandler extends Handler{
        private WeakReference<Treasures> weakReference;

        public MyHandler(Treasures treasures){
            weakReference = new WeakReference<>(treasures);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Treasures activity = weakReference.get();
            if(activity != null){
                if(msg.what == SETVALUE){
                    activity.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    class MyExpandListAdapter extends BaseExpandableListAdapter{

        private Context context;
        private LayoutInflater inflater;

        class GroupHolder{
            TextView type;
            TextView sum;
            TextView mean;
        }

        class ChildHolder{
            TextView title;
            TextView sum;
            TextView enddate;
        }

        public MyExpandListAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Example: before any reply all lists are empty and this gives 0; with three sums and
         * three title strings it gives 3, and with five of each it still gives 3 because only
         * three labels exist.
         */
        @Override
        public int getGroupCount() {
            //三类里只显示已经拿到数据的，没拿到（或服务器没给）时一组也不显示
            return Math.min(types.size(), Math.min(groupsums.size(), titles.size()));
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // An empty group string needs this check because splitting "" on ▼ yields one empty
            // piece, which would show a blank child; otherwise "A▼B▼C" gives 3.
            if(titles.get(groupPosition).equals("")){
                return 0;
            }else {
                return titles.get(groupPosition).split("▼").length;
            }
        }

        /**
         * The screen reads its lists by position and never uses items or IDs, so these return
         * placeholders, and hasStableIds returns false so the list does not rely on the IDs.
         */
        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder groupHolder;
            if(convertView == null){
                groupHolder = new GroupHolder();
                convertView = inflater.inflate(R.layout.static_expandlist_group, null);
                groupHolder.type = convertView.findViewById(R.id.year_month);
                groupHolder.sum = convertView.findViewById(R.id.sum);
                groupHolder.mean = convertView.findViewById(R.id.mean);
                convertView.setTag(groupHolder);
            }else {
                groupHolder = (GroupHolder)convertView.getTag();
            }
            // All three lists are read at groupPosition, which getGroupCount keeps below the sizes
            // of types, groupsums and titles.
            groupHolder.type.setText(types.get(groupPosition));
            groupHolder.sum.setText(groupsums.get(groupPosition));
            groupHolder.mean.setText(groupmeans.get(groupPosition));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder childHolder;
            if(convertView == null){
                childHolder = new ChildHolder();
                convertView = inflater.inflate(R.layout.static_expandlist_child, null);
                childHolder.title = convertView.findViewById(R.id.day);
                childHolder.sum = convertView.findViewById(R.id.sum);
                childHolder.enddate = convertView.findViewById(R.id.daytime);
                convertView.setTag(childHolder);
            }else {
                childHolder = (ChildHolder)convertView.getTag();
            }
            // Each column splits its own group string and takes the same childPosition, so a row
            // pairs the title, degree and end date from the same place in each.
            childHolder.title.setText(titles.get(groupPosition).split("▼")[childPosition]);
            childHolder.sum.setText(sums.get(groupPosition).split("▼")[childPosition]);
            childHolder.enddate.setText(enddates.get(groupPosition).split("▼")[childPosition]);
            return convertView;
        }

        /**
         * Must return true, or the onChildClick listener set in onCreate would not fire.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
