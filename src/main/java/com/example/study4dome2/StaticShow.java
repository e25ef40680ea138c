/*
 * Summary page for an account: it shows overall totals, a per-item list and a month-by-day log.
 * onCreate starts GetRecordInfoThread, and onResume builds both adapters over the shared lists.
 * The thread sends the account over a socket, posts the parsed item, month and day lists to the
 * main thread, and then sends SETVALUE with the raw reply. MyHandler reads the summary fields from
 * that reply, sets passday, and refreshes both adapters. Tapping an item opens StaticPage for that
 * item's tag.
 */
package com.example.study4dome2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

//静态信息中心
public class StaticShow extends AppCompatActivity implements View.OnClickListener {

    //点击后从堆栈中移除此Activity
    private ImageView backicon;
    //从服务器端传来的五项信息，由handler设置
    private TextView startdate;
    /**
     * Together with startdate, passdays, itemsnumber and timesnumber, these are filled only in
     * MyHandler from the reply's summary fields.
     */
    private TextView end_date;
    private TextView passdays;
    private TextView itemsnumber;
    private TextView timesnumber;
    //总日均记忆次数由总记忆次数除以总跨度时间得到
    private TextView meantimes;
    //点击后提示总日志就在下方
    private LinearLayout allstatic;
    //listview中放每个项目，传来的是项目标题和项目的总次数
    private ListView list;
    //展示所有项目的签到记录，ExpandableListView实现
    private ExpandableListView expandlist;

    /**
     * Kept so repeated messages replace the text of one toast instead of queueing new ones.
     */
    Toast toast;

    private String account;
    /**
     * Total span in days, used as the divisor for the overall mean and for every per-item mean; it
     * is 0 until SETVALUE arrives.
     */
    private long passday;

    MyListAdapter listAdapter;
    MyExpandListAdapter expandListAdapter;

    SharedPreferences sharedPreferences;

    private static final int SETVALUE = 1;

    /**
     * Created on the main thread, so its posted runnables and messages run there.
     */
    private MyHandler handler = new MyHandler(this);

    //listadapter中展示的表
    private ArrayList<String> tags = new ArrayList<>();
    /**
     * Index-aligned with tags: times holds each item's total count as text.
     */
    private ArrayList<String> times = new ArrayList<>();

    //expandlistadapter中展示的表
    private ArrayList<String> year_months = new ArrayList<>();
    private ArrayList<String> year_months_times = new ArrayList<>();
    private ArrayList<String> days = new ArrayList<>();
    /**
     * Index-aligned with year_months: month totals, "▼"-joined day labels and "▼"-joined day
     * counts for each month.
     */
    private ArrayList<String> daytimes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tools.setTheme runs before setContentView, so whatever it applies is in place when the
        // layout is inflated.
        sharedPreferences = getSharedPreferences("study4login", MODE_PRIVATE);
        Tools.setTheme(this, sharedPreferences);
        setContentView(R.layout.activity_static_show);
        Tools.setOrientation(this, sharedPreferences);

        backicon = findViewById(R.id.back);
        startdate = findViewById(R.id.start_date);
        end_date = findViewById(R.id.end_date);
        passdays = findViewById(R.id.passdays);
        itemsnumber = findViewById(R.id.itemsnumber);
        timesnumber = findViewById(R.id.timesnumber);
        meantimes = findViewById(R.id.meantimes);
        list = findViewById(R.id.list);
        expandlist = findViewById(R.id.expandlist);
        allstatic = findViewById(R.id.allstatic);

        backicon.setOnClickListener(this);
        // The summary header only shows a hint pointing at the log below; it opens nothing.
        allstatic.setOnClickListener(this);

        //获取账号
        account = getIntent().getStringExtra("account");

        // The lists are filled on the main thread when the reply arrives, after onResume has
        // built the adapters; SETVALUE tells the adapters.
        new GetRecordInfoThread().start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("list", "设置了");

        // Both adapters are rebuilt on every resume, including a return from StaticPage. The lists
        // are fields, so the new adapters show data that has already loaded.
        listAdapter = new MyListAdapter(StaticShow.this);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the single-item page with type "itemtag", which makes StaticPage request
                // that tag's history.
                Intent intent = new Intent(StaticShow.this, StaticPage.class);
                intent.putExtra("account", account);
                intent.putExtra("itemtag", tags.get(position));
                intent.putExtra("type", "itemtag");
                startActivity(intent);
            }
        });

        expandListAdapter = new MyExpandListAdapter(StaticShow.this);
        expandlist.setAdapter(expandListAdapter);
        // Covers a resume after the data has already arrived, when no SETVALUE will come to expand
        // the newest month.
        if (year_months.size() > 0) {
            expandlist.expandGroup(year_months.size() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back://退出
                finish();
                break;
            case R.id.allstatic://按下总项目所在标题栏
                showMsg("就是下方的总日志！");
                break;
        }
    }

    /**
     * Reuses the same Toast after the first call, changing only its text.
     */
    public void showMsg(String msg) {
        if (toast != null) {
            toast.setText(msg);
        } else {
            toast = Toast.makeText(StaticShow.this, msg, Toast.LENGTH_SHORT);
        }
        toast.show();
    }


    /**
     * Makes one request and reads one reply per run on a worker thread, so the socket never blocks
     * the main thread.
     */
    class GetRecordInfoThread extends Thread {
        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            try {
                // Waits at most ForInet.delayMilli milliseconds to connect. A failure lands in the
                // catch, leaving the lists empty and the summary fields unset.
                socket.connect(isa, ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // The request is just the account between two copies of the protocol marker;
                // println terminates the line.
                String msg = ForInet.recordInfoProtocol + account + ForInet.recordInfoProtocol;
                ps.println(msg);

                // Kept as a string because it is parsed here for the lists and passed to the
                // handler as the message object for the summary fields.
                String result = ForInet.getRealMsg(br.readLine());
                JSONObject object = JSONObject.parseObject(result);
                //获得service收到的参数
                //itemtag
                String tag = object.getString("tags");
                String time = object.getString("times");
                String months = object.getString("months");
                String monthtimes = object.getString("monthtimes");
                //获取各日期，将JSon转换为list列表
                ArrayList<String> totaldays = (ArrayList<String>) JSON.parseArray(object.getJSONArray("days").toJSONString(), String.class);
                ArrayList<String> totaldaytimes = (ArrayList<String>) JSON.parseArray(object.getJSONArray("daytimes").toJSONString(), String.class);
                // The fill runnable is queued on the main looper ahead of SETVALUE, so the lists
                // are filled before MyHandler refreshes the adapters.
                handler.post(() -> { //adapter读的表只在主线程改
                    tags.clear();
                    times.clear();
                    if (!tag.equals("")) {
                        tags.addAll(Arrays.asList(tag.split("▼")));
                        times.addAll(Arrays.asList(time.split("▼")));
                    }

                    year_months.clear();
                    year_months_times.clear();
                    if (!months.equals("")) {
                        year_months.addAll(Arrays.asList(months.split("▼")));
                        year_months_times.addAll(Arrays.asList(monthtimes.split("▼")));
                    }

                    days.clear();
                    daytimes.clear();
                    if (totaldays.size() != 0) {
                        days.addAll(totaldays);
                        daytimes.addAll(totaldaytimes);
                    }
                });

                //将数据传给handler用
                Message message = new Message();
                message.what = SETVALUE;
                // Carries the whole reply text; MyHandler parses it again for birthday, today,
                // passdays, itemsnumber and timesnumber.
                message.obj = result;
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
     * Holds the activity weakly so a queued message does not keep a closed page alive. A message
     * for a collected activity is ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<StaticShow> weakReference;

        public MyHandler(StaticShow staticShow) {
            weakReference = new WeakReference<>(staticShow);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            StaticShow activity = weakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case SETVALUE:
                        // Reads the summary fields from the reply; the lists were already filled
                        // by the runnable that ran earlier.
                        JSONObject object = JSONObject.parseObject(msg.obj.toString());
                        String birthday = object.getString("birthday");
                        String today = object.getString("today");
                        // Read as an int and stored as a long, so the means below are computed in
                        // double arithmetic.
                        long passday = object.getIntValue("passdays");
                        int itemsnumber = object.getIntValue("itemsnumber");
                        double timesnumber = object.getDoubleValue("timesnumber");
                        // Set before the adapters are notified, because MyListAdapter divides each
                        // item's total by this field.
                        activity.passday = passday;
                        activity.startdate.setText(birthday);
                        activity.end_date.setText(today);
                        activity.passdays.setText(passday + "");
                        activity.itemsnumber.setText(itemsnumber + "");
                        activity.timesnumber.setText(timesnumber + "");
                        // Overall mean is total count over days spanned. For example, 120 and 60
                        // give "2.00". timesnumber is a double, so its own text appears as
                        // "120.0". When passday is 0, the double division yields Infinity or NaN,
                        // and that is the text shown.
                        activity.meantimes.setText(String.format("%.2f", 1.0 * timesnumber / passday));

                        //像adapter发送信息通知，更新页面
                        activity.listAdapter.notifyDataSetChanged();
                        activity.expandListAdapter.notifyDataSetChanged();
                        // As onResume does, the newest month opens.
                        if (activity.year_months.size() > 0) {
                            activity.expandlist.expandGroup(activity.year_months.size() - 1);
                        }
                        break;
                }
            }
        }
    }

    //分别是小项目adapter和日志页adapter

    //listview的adapter
    class MyListAdapter extends BaseAdapter {
        /**
         * Builds one row per entry in tags, showing the tag, its per-day mean and its total.
         */
        private Context context;
        private LayoutInflater inflater;

        public MyListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            Log.d("adaptersize", "listtag的" + tags.size());
            // The row count follows tags, so times must have at least as many entries.
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call, so each row's text is set from scratch.
            ViewHolder holder = new ViewHolder();
            View view = inflater.inflate(R.layout.static_list, null);
            holder.tagtext = view.findViewById(R.id.tagtext);
            holder.meantext = view.findViewById(R.id.meantext);
            holder.sumtext = view.findViewById(R.id.sumtext);
            view.setTag(holder);

            holder.tagtext.setText(tags.get(position));
            //算平均，平均就是总数/总天数
            holder.meantext.setText(String.format("%.2f", Double.valueOf(times.get(position)) / Double.valueOf(passday)));
            holder.sumtext.setText(times.get(position));
            return view;
        }

        class ViewHolder {
            TextView tagtext;
            TextView meantext;
            TextView sumtext;
        }
    }

    //expandList的适配器

    class MyExpandListAdapter extends BaseExpandableListAdapter {
        /**
         * Same month and day layout as StaticPage's adapter, but it reads this page's lists and
         * staticshow layouts.
         */
        private LayoutInflater inflater;
        private Context context;

        public MyExpandListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        //父列表个数
        @Override
        public int getGroupCount() {
            Log.d("adaptersize", "year_months的" + year_months.size());
            // One group per month label in year_months.
            return year_months.size();
        }

        //子列表个数，(x,y)表示第x个父布局第y个子布局
        @Override
        public int getChildrenCount(int groupPosition) {
            Log.d("adaptersize", "days的" + days.get(groupPosition).split("▼").length);
            // Counts the "▼"-separated day labels for the month: "A▼B" gives 2, and an empty entry
            // still gives 1.
            return days.get(groupPosition).split("▼").length;
        }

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
            // The row is inflated once and its TextViews are cached in the tag; a recycled
            // convertView only gets new text.
            GroupHolder groupHolder = null;
            if (convertView == null) {
                groupHolder = new GroupHolder();
                convertView = inflater.inflate(R.layout.staticshow_item, null);
                groupHolder.year_month = convertView.findViewById(R.id.year_month);
                groupHolder.monthmean = convertView.findViewById(R.id.mean);
                groupHolder.monthsum = convertView.findViewById(R.id.sum);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }

            //初始化view中内容
            groupHolder.year_month.setText(year_months.get(groupPosition));
            // The month mean divides the month total by MyDateTimeHelper.getDaysOfMonth for the
            // label. For example, 62 and 31 give "2.00".
            groupHolder.monthmean.setText(String.format("%.2f", Double.valueOf(year_months_times.get(groupPosition)) / MyDateTimeHelper.getDaysOfMonth(year_months.get(groupPosition))));
            Log.d("11月", MyDateTimeHelper.getDaysOfMonth(year_months.get(groupPosition)) + "");
            groupHolder.monthsum.setText(year_months_times.get(groupPosition));

            return convertView;
        }

        //子布局所有View的内容
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder childHolder = null;
            if (convertView == null) {
                childHolder = new ChildHolder();
                convertView = inflater.inflate(R.layout.staticshow_childitem, null);
                // The child layout reuses the ids year_month and sum for the day label and the day
                // count.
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
            // Day rows are display-only and take no selection.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {

        }

        @Override
        public void onGroupCollapsed(int groupPosition) {

        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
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
}
