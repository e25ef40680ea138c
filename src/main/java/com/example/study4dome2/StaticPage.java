/*
 * Shows one item's check-in history as an expandable list, with months as groups and days as
 * children. onCreate reads the account and the item name from the intent and starts
 * GetItemRecordInfoThread. That thread sends one JSON request over a fresh socket and reads one
 * reply line. It posts the parsed lists to the main thread and then sends SETVALUE. MyHandler then
 * refreshes the adapter, whose methods read the four shared lists directly.
 */
package com.example.study4dome2;

import android.content.Context;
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

/**
 * 这是一个通用的单项静态信息展示页
 */
public class StaticPage extends AppCompatActivity implements View.OnClickListener {

    //点击后返回上一页
    private ImageView back;
    //此页的标题，xxx的记录
    private TextView itemtitle;
    /**
     * Groups are the months in yearmonths; each group's children are the days packed into the
     * matching entry of days.
     */
    private ExpandableListView singleExpandList;

    private String account;
    private String type;//表示传递的是title还是itemtag
    /**
     * Only one of these is set, chosen by type; both are sent to the server under the same key
     * "title".
     */
    private String title;
    private String itemtag;

    /**
     * Created in onCreate while the lists are still empty, so it reports zero groups until the
     * reply arrives.
     */
    private MyExpandListAdapter expandListAdapter;

    SharedPreferences sharedPreferences;

    /**
     * Built during field initialisation on the main thread, so its messages and posted runnables
     * run on the main looper, the same thread the adapter reads from.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * The only message code MyHandler acts on; any other what value is ignored.
     */
    private static final int SETVALUE = 1;

    //adapter中展示的表
    ArrayList<String> yearmonths = new ArrayList<>();
    /**
     * Index-aligned lists: for month i, yearmonthtimes holds its total as text, days holds its day
     * labels joined by "▼", and daytimes holds the matching counts joined the same way.
     */
    ArrayList<String> yearmonthtimes = new ArrayList<>();
    ArrayList<String> days = new ArrayList<>();
    ArrayList<String> daytimes = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tools.setTheme runs before setContentView, so whatever it applies is in place when the
        // layout is inflated.
        sharedPreferences = getSharedPreferences("study4login", MODE_PRIVATE);
        Tools.setTheme(this, sharedPreferences);
        setContentView(R.layout.activity_static_page);
        Tools.setOrientation(this, sharedPreferences);

        back = findViewById(R.id.back);
        itemtitle = findViewById(R.id.itemtitle);
        singleExpandList = findViewById(R.id.singleexpandlist);

        back.setOnClickListener(this);

        // Forwarded as-is in the request; StaticShow puts it in the intent.
        account = getIntent().getStringExtra("account");
        //获取type
        type = getIntent().getStringExtra("type");

        // The intent must carry a "type" extra, since equals is called on it. StaticShow sends
        // "itemtag", so that branch sets the heading to the tag followed by "记录".
        if (type.equals("title")) {
            title = getIntent().getStringExtra("title");
            itemtitle.setText(title + "记录");
        } else if (type.equals("itemtag")) {
            itemtag = getIntent().getStringExtra("itemtag");
            itemtitle.setText(itemtag + "记录");
        }

        //向服务器要数据，请求中带上type和参数
        // The lists stay empty until the reply arrives; SETVALUE then shows them and expands the
        // last group (or they stay empty on an IOException).
        new GetItemRecordInfoThread().start();

        //expandlist的适配器
        expandListAdapter = new MyExpandListAdapter(this);
        // With empty lists getGroupCount is 0, so the list draws nothing until SETVALUE triggers
        // notifyDataSetChanged.
        singleExpandList.setAdapter(expandListAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back://退出
                finish();
                break;
        }
    }


    //expandList的适配器

    class MyExpandListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;
        private Context context;

        public MyExpandListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }


        //父列表个数
        @Override
        public int getGroupCount() {
            return yearmonths.size();
        }

        //子列表个数，(x,y)表示第x个父布局第y个子布局
        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts the "▼"-separated pieces of this month's days entry: "A▼B▼C" gives 3. An
            // empty entry still gives 1, because Java's split returns the whole string when the
            // separator is absent.
            return days.get(groupPosition).split("▼").length;
        }

        /**
         * The view methods read the shared lists by position, so no group or child objects are
         * handed out.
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

        //父布局所有View的内容
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The row is inflated once and its TextViews are cached in the view's tag, so a
            // recycled convertView only needs its texts reset.
            GroupHolder groupHolder = null;
            if (convertView == null) {
                groupHolder = new GroupHolder();
                convertView = inflater.inflate(R.layout.static_page_item, null);
                groupHolder.year_month = convertView.findViewById(R.id.year_month);
                groupHolder.monthmean = convertView.findViewById(R.id.mean);
                groupHolder.monthsum = convertView.findViewById(R.id.sum);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }

            //初始化view中内容
            groupHolder.year_month.setText(yearmonths.get(groupPosition));
            // Per-day mean for the month is the month total divided by
            // MyDateTimeHelper.getDaysOfMonth for the group's label. For example, 62 and 31 give
            // "2.00". Double.valueOf throws if the total is not numeric.
            groupHolder.monthmean.setText(String.format("%.2f", Double.valueOf(yearmonthtimes.get(groupPosition)) / MyDateTimeHelper.getDaysOfMonth(yearmonths.get(groupPosition))));
            Log.d("11月", MyDateTimeHelper.getDaysOfMonth(yearmonths.get(groupPosition)) + "");
            groupHolder.monthsum.setText(yearmonthtimes.get(groupPosition));

            return convertView;
        }

        //子布局所有View的内容
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder childHolder = null;
            if (convertView == null) {
                childHolder = new ChildHolder();
                // The child layout reuses the ids year_month and sum for its day label and day
                // count.
                convertView = inflater.inflate(R.layout.staticpage_childitem, null);
                childHolder.day = convertView.findViewById(R.id.year_month);
                childHolder.daytime = convertView.findViewById(R.id.sum);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }

            Log.d("days", days.get(groupPosition));
            //初始化view中内容
            childHolder.day.setText(days.get(groupPosition).split("▼")[childPosition]);
            childHolder.daytime.setText(daytimes.get(groupPosition).split("▼")[childPosition]);
            return convertView;
        }

        //子布局是否可被选中
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are display-only and take no selection or clicks.
            return false;
        }

        //父布局所有View的内容存放于此
        class GroupHolder {
            TextView year_month;
            TextView monthmean;
            TextView monthsum;
        }

        //子布局所有View的内容存放于此
        class ChildHolder {
            TextView day;
            TextView daytime;
        }
    }

    /**
     * Makes one request and reads one reply per run on a worker thread, since socket I/O is not
     * allowed on the main thread.
     */
    class GetItemRecordInfoThread extends Thread {
        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            try {
                // Waits at most ForInet.delayMilli milliseconds to connect. A timeout or refusal
                // is an IOException, which skips to the catch and leaves the lists empty.
                socket.connect(isa, ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // Request body is the account, the type, and the item name; the name goes under
                // "title" whichever type it came from.
                JSONObject object = new JSONObject();
                object.put("account", account);
                object.put("type", type);
                if (type.equals("title")) {
                    object.put("title", title);
                } else if (type.equals("itemtag")) {
                    object.put("title", itemtag);
                }

                // The JSON is wrapped between two copies of the protocol marker, and println ends
                // it with a line terminator so the reply can be read back as a single line.
                String msg = ForInet.singleItemRecordInfoProtocol + object + ForInet.singleItemRecordInfoProtocol;
                ps.println(msg);

                // readLine blocks until the server sends a full line; its text passes through
                // ForInet.getRealMsg before being parsed.
                object = JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));

                //获得service收到的参数
                String months = object.getString("months");
                String monthtimes = object.getString("monthtimes");
                Log.d("monthsandmonthtime", months + ":" + monthtimes);
                Log.d("看看months的size", Arrays.asList(months.split("▼")).size() + "");

                //获取各日期，将JSon转换为list列表
                ArrayList<String> alldays = (ArrayList<String>) JSON.parseArray(object.getJSONArray("alldays").toJSONString(), String.class);
                ArrayList<String> alldaytimes = (ArrayList<String>) JSON.parseArray(object.getJSONArray("alldaytimes").toJSONString(), String.class);

                // The lists are filled by a runnable queued on the main looper before the SETVALUE
                // message. Both go on the same queue with no delay, so the lists are already
                // filled when the handler notifies the adapter.
                handler.post(() -> { //把收到的参数存到对应的表中，adapter读的表只在主线程改
                    yearmonths.clear();//先清空
                    if (!months.equals("")) {
                        yearmonths.addAll(Arrays.asList(months.split("▼")));
                        yearmonthtimes.addAll(Arrays.asList(monthtimes.split("▼")));
                    }

                    days.clear();
                    daytimes.clear();
                    if (alldays.size() != 0) {
                        days.addAll(alldays);
                        daytimes.addAll(alldaytimes);
                    }
                });
                //通知adapter更新页面UI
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

    /**
     * Holds the activity only weakly, so a message still queued after the page closes does not
     * keep it alive. If the activity has been collected, the message is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<StaticPage> weakReference;

        public MyHandler(StaticPage staticPage) {
            weakReference = new WeakReference<>(staticPage);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            StaticPage activity = weakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case SETVALUE:
                        //像adapter发送信息通知，更新页面
                        activity.expandListAdapter.notifyDataSetChanged();
                        if (activity.yearmonths.size() > 0) {
                            activity.singleExpandList.expandGroup(activity.yearmonths.size() - 1);//展开最后一项
                        }
                        break;
                }
            }
        }
    }
}
