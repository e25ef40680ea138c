/*
 * Shows a study-item list and daily and monthly study figures for the account stored in the
 * "study4login" preferences, and launches the add, detail, statistics and treasure pages. Each
 * background thread opens its own socket to the server in ForInet, sends one request line and
 * reads one reply line, then reports to the main thread through MyHandler by message code.
 * RequestTitlesandAlreadyThread fills the titles and alreadys lists that MyListAdapter draws, and
 * passes the summary figures as one ▼-joined string. GetThreeRateThread writes the health,
 * knowledge and technology counts and rates into fields that the handler reads after SHOWRATE.
 * onCreateView must run before any thread starts, because the threads use the account and the
 * preference editor set there.
 */
package com.example.study4dome2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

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
 * 每个fragment的生命周期并不是独立的，而是跟随着activity的生命周期
 */
public class oneFragment extends Fragment implements View.OnClickListener {
    private ImageView user, additem, treasures, chart;
    /**
     * Raw counts and percentage strings written by GetThreeRateThread and read by MyHandler when
     * it builds the SHOWRATE dialog.
     */
    private String knowledge, technology, health, knowledgeRate, technologyRate, healthRate;
    private TextView todaylearneditem, todaylearnedtimes, meantimes, learnedtimesmean, learnedtimessum;
    private ListView itemlist;
    private LinearLayout staticshow;
    private DrawerLayout drawerLayout;
    private ConstraintLayout progressbar;
    /**
     * ACCOUNT is both the key read from shared preferences and the intent extra key for the
     * account; TITLE is the extra key for the clicked item's title.
     */
    public final static String ACCOUNT = "account", TITLE = "title";
    private static final String ARG_PARAM1 = "param1", ARG_PARAM2 = "param2";
    private String account;
    /**
     * Created while the fragment is constructed, so the no-argument Handler constructor binds it
     * to that thread's looper. Every thread's results go through this one handler.
     */
    private MyHandler handler = new MyHandler(this);
    /**
     * Message codes for MyHandler; MyHandler.NONET is 3, so each of the four codes is distinct.
     */
    public final static int UPDATELIST = 1, DELETEOK = 2, SHOWRATE = 4;
    private View root;
    /**
     * The editor comes from these preferences in onCreateView, and RequestTitlesandAlreadyThread
     * writes the learned-count summary through it.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    MyListAdapter adapter;
    /**
     * titles and alreadys are parallel lists: position i holds an item title and its learned flag,
     * "1" for learned and "0" for not. They are replaced only on the main thread.
     */
    private ArrayList<String> titles = new ArrayList<>(), alreadys = new ArrayList<>();
    private int position = 0;

    public oneFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment oneFragment.
     */
    public static oneFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle so they survive re-creation; onCreate reads them back into
        // mParam1 and mParam2 under the same keys.
        oneFragment fragment = new oneFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Putting null under the support fragments key leaves super.onCreate no saved
            // child-fragment state to restore.
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        Log.d("onefragment生命周期", "onCreate");
    }

    private String mParam1;
    private String mParam2;

    /**
     * This constructor is the only place that sets drawerLayout, which the user button opens.
     */
    public oneFragment(DrawerLayout drawerLayout) {
        Log.d("onefragment生命周期", "构造器");
        this.drawerLayout = drawerLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("onefragment生命周期", "onCreateView");
        root = inflater.inflate(R.layout.fragment_one, container, false);
        // The preferences are assigned and the editor is taken from them in one step, before any
        // thread starts, because RequestTitlesandAlreadyThread commits through this editor.
        editor = (sharedPreferences = getActivity().getSharedPreferences("study4login", Context.MODE_PRIVATE)).edit();
        user = root.findViewById(R.id.user);
        additem = root.findViewById(R.id.additem);
        itemlist = root.findViewById(R.id.itemlist);
        todaylearneditem = root.findViewById(R.id.todaylearneditem);
        todaylearnedtimes = root.findViewById(R.id.todaylearnedtimes);
        meantimes = root.findViewById(R.id.meantimes);
        learnedtimessum = root.findViewById(R.id.learnedtimessum);
        learnedtimesmean = root.findViewById(R.id.learnedtimesmean);
        staticshow = root.findViewById(R.id.staticshow);
        treasures = root.findViewById(R.id.treasures);
        progressbar = root.findViewById(R.id.progressbar);
        chart = root.findViewById(R.id.chart);
        user.setOnClickListener(this);
        additem.setOnClickListener(this);
        staticshow.setOnClickListener(this);
        treasures.setOnClickListener(this);
        chart.setOnClickListener(this);
        // Must run before the request thread starts, since every request string contains the
        // account.
        getAccount(); // 获取账号

        adapter = new MyListAdapter(getActivity());
        itemlist.setAdapter(adapter);
        Log.d("itemlist设置adapter", "");

        // The progress overlay stays visible until the first UPDATELIST message hides it.
        progressbar.setVisibility(View.VISIBLE);

        new RequestTitlesandAlreadyThread().start(); // 结果由handler的UPDATELIST显示

        itemlist.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 点击事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), SingleSubjectPage.class);
                intent.putExtra(ACCOUNT, account);
                // The title is read from the list current when the click happens, so it matches
                // the row the adapter drew from that list.
                intent.putExtra(TITLE, titles.get(position));
                Log.d("点击了list", "");
                startActivity(intent);
            }
        });

        itemlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds the confirm-delete dialog around a layout showing the pressed row's
                // title.
                View view1 = inflater.inflate(R.layout.deletelayout, null);
                TextView title = view1.findViewById(R.id.title);
                title.setText(titles.get(position));
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setView(view1)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getActivity(), "取消", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position is the row pressed at long-click time; the title is
                                // looked up again when Confirm is pressed.
                                new DeleteItemThread(titles.get(position)).start();
                            }
                        })
                        .create();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg); // 设置dialog背景
                dialog.show();
                // Buttons exist only after show(), so the colors are set after the dialog is
                // shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black)); // 通过dialog.getButton()
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                // Returning true consumes the long press so the normal item click does not also
                // fire.
                return true;
            }
        });

        return root;
    }

    @Override
    public void onClick(View v) {
        // Each navigation target receives the account as the ACCOUNT extra; the chart button
        // starts a network request instead of opening a page.
        switch (v.getId()) {
            case R.id.user:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.chart:
                new GetThreeRateThread().start(); // 比例到了由handler的SHOWRATE显示
                break;
            case R.id.additem:
                Intent intent1 = new Intent(getActivity(), AddItemPage.class);
                intent1.putExtra(ACCOUNT, account);
                startActivity(intent1);
                break;
            case R.id.staticshow:
                Intent intent2 = new Intent(getActivity(), StaticShow.class);
                intent2.putExtra(ACCOUNT, account);
                startActivity(intent2);
                break;
            case R.id.treasures:
                Intent intent3 = new Intent(getActivity(), Treasures.class);
                intent3.putExtra(ACCOUNT, account);
                startActivity(intent3);
                break;
            default:
                break;
        }
    }

    class DeleteItemThread extends Thread { // 删除指定标题的条目
        private String title;

        public DeleteItemThread(String title) {
            this.title = title;
        }

        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            try {
                socket.connect(isa, ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The request is the delete marker, the account, a separator, the title, then the
                // delete marker again, sent as one line.
                String request = ForInet.deleteitemProtocol + account + ForInet.interProtocol + title + ForInet.deleteitemProtocol;
                ps.println(request);
                String result = ForInet.getRealMsg(br.readLine());
                Message message = new Message();
                message.what = DELETEOK;
                // On success the list is fetched again, so the deleted row disappears after that
                // thread's UPDATELIST arrives.
                if (result.equals(ForInet.success)) { // 删除成功
                    new RequestTitlesandAlreadyThread().start(); // 更新itemlist
                    message.obj = "删除成功！";
                } else { // 删除失败
                    message.obj = "删除失败！";
                }
                handler.sendMessage(message);
            } catch (IOException e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = MyHandler.NONET;
                handler.sendMessage(message);
            } finally {
                try {
                    // Closing in finally releases the socket whether the exchange succeeded or
                    // failed.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class GetThreeRateThread extends Thread {
        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            try {
                socket.connect(isa, ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The account is wrapped on both sides by the same marker.
                String msg = ForInet.GetThreePartDateProtocol + account + ForInet.GetThreePartDateProtocol; // account 是单个用户名
                ps.println(msg);
                String result = ForInet.getRealMsg(br.readLine());
                // The reply is expected to be three ▼-separated numbers in the order health,
                // knowledge, technology. For example "3▼1▼1" gives health 3, knowledge 1,
                // technology 1.
                health = result.split("▼")[0];
                knowledge = result.split("▼")[1];
                technology = result.split("▼")[2];
                double hea = Double.valueOf(health);
                double know = Double.valueOf(knowledge);
                double tech = Double.valueOf(technology);
                double all = hea + know + tech;
                if (all != 0) {
                    // Multiplying by 1000, rounding, then dividing by 10 gives a percentage with
                    // one decimal. With 3, 1 and 1, all is 5, so health is round(600)/10 = 60.0
                    // and each of the other two is 20.0.
                    double a = Math.round(hea * 1000 / all) / 10.0; // 保留1位小数
                    double b = Math.round(know * 1000 / all) / 10.0;
                    double c = Math.round(tech * 1000 / all) / 10.0;
                    healthRate = a + "";
                    knowledgeRate = b + "";
                    technologyRate = c + "";
                } else {
                    // With all three counts at zero, every rate is "0", which avoids dividing by
                    // zero.
                    healthRate = "0";
                    knowledgeRate = "0";
                    technologyRate = "0";
                }
                Message message = new Message();
                message.what = SHOWRATE;
                // The message carries no payload; the handler reads the fields set above.
                handler.sendMessage(message);
            } catch (IOException e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = MyHandler.NONET;
                handler.sendMessage(message);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class RequestTitlesandAlreadyThread extends Thread { // 请求titles

        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            try {
                socket.connect(isa, ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                String msg = ForInet.getAllItemTitlesProtocol + account + ForInet.getAllItemTitlesProtocol;
                ps.println(msg);
                // The reply line is parsed as a JSON object with titles and alreadys strings plus
                // four summary fields.
                JSONObject object = (JSONObject) JSONObject.parse(ForInet.getRealMsg(br.readLine()));

                // 新的列表先放在这个线程里，adapter读的列表只在主线程换
                String[] alltitles = object.getString("titles").split("▼");
                // Splitting "a▼b" gives two titles. The lists are copied into ArrayList so that
                // the clear() below is allowed.
                ArrayList<String> titles = new ArrayList<>(Arrays.asList(alltitles));

                String[] allalreadys = object.getString("alreadys").split("▼");
                ArrayList<String> alreadys = new ArrayList<>(Arrays.asList(allalreadys));

                // Splitting an empty string yields one empty element, so an empty titles string is
                // turned into two empty lists.
                if (object.getString("titles").equals("")) { // 判断没有信息的情况,不然长度为1
                    titles.clear();
                    alreadys.clear();
                }

                // Counts the learned flags. For example ["1","0","1"] gives count 2.
                int count = 0; // 已学数量
                for (String s : alreadys) {
                    if (s.equals("1")) {
                        count++;
                    }
                }
                Log.d("桌面控件更新onefragment", "运行了" + count + "▼" + alreadys.size() + "|" + alreadys);
                // Saved as learned count ▼ total, for example "2▼3", under the "alreadys" key;
                // commit writes synchronously on this background thread.
                editor.putString("alreadys", count + "▼" + alreadys.size());
                editor.commit();

                // Both the post and the UPDATELIST message go to the same handler in order, so the
                // lists are swapped before notifyDataSetChanged runs.
                handler.post(() -> {
                    oneFragment.this.titles = titles;
                    oneFragment.this.alreadys = alreadys;
                });
                Message message = new Message();
                message.what = UPDATELIST;
                // The four summary fields are joined with ▼ in this order; the UPDATELIST handler
                // splits them back by index.
                message.obj = object.getString("todaylearnedtimes") + "▼" + object.getString("learneditem") + "▼" + object.getString("monthlearnedtimes") + "▼" + object.getString("passdays");
                handler.sendMessage(message);
            } catch (IOException e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = MyHandler.NONET;
                handler.sendMessage(message);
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
     * Draws one row per title, numbered from 1, with an icon chosen from the learned flag at the
     * same position.
     */
    class MyListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        public MyListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context); // 得到一个LayoutInfalter对象用来导入布局
        }

        @Override
        public int getCount() {
            // The row count comes from titles, and getView indexes alreadys at the same position,
            // so both lists must have equal length.
            return titles.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            // A new row is inflated on every call and the recycled convertView is replaced.
            convertView = inflater.inflate(R.layout.onefragmentlistlayout, null);
            holder.numbercount = convertView.findViewById(R.id.numbercount);
            holder.title = convertView.findViewById(R.id.title);
            holder.alreadyicon = convertView.findViewById(R.id.alreadyicon);
            convertView.setTag(holder);

            Log.d("看看titlessize", "" + titles.size());
            holder.numbercount.setText(position + 1 + ""); // +1没错, 因为这是计算数量的
            holder.title.setText(titles.get(position));

            // A flag that is neither "0" nor "1" leaves the icon as the layout sets it.
            if (alreadys.get(position).equals("0")) {
                holder.alreadyicon.setImageResource(R.drawable.notlearn2);
            } else if (alreadys.get(position).equals("1")) {
                holder.alreadyicon.setImageResource(R.drawable.haslearn);
            }
            return convertView;
        }

        class ViewHolder { // 便于管理和优化
            TextView numbercount;
            TextView title;
            ImageView alreadyicon;
        }
    }

    public static class MyHandler extends Handler { // 内部类一定要是static,因为普通内部类会隐藏的持有外部类的实例

        public static final int NONET = 3;
        WeakReference<oneFragment> weakReference = null;

        public MyHandler(oneFragment fragment) { // 弱引用持有fragment，避免内存泄漏
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            oneFragment activity = weakReference.get();
            // The fragment is fetched fresh for each message, so a collected or detached fragment
            // simply drops late results.
            if (activity != null && activity.isAdded()) { // 离开以后到的结果不再显示
                switch (msg.what) {
                    case UPDATELIST:
                        // By this point the posted runnable has already replaced the adapter's
                        // lists.
                        activity.adapter.notifyDataSetChanged(); // 更新itemlist
                        activity.itemlist.requestFocusFromTouch();

                        String todaylearned = msg.obj.toString().split("▼")[0]; // 今天的学习时间
                        String learneditem = msg.obj.toString().split("▼")[1]; // 今天的物品
                        String monthlearnedtimes = msg.obj.toString().split("▼")[2];
                        String passdays = msg.obj.toString().split("▼")[3];

                        activity.todaylearnedtimes.setText(todaylearned);
                        activity.todaylearneditem.setText(learneditem);
                        if (!learneditem.equals("0")) {
                            // Average per item is today's time divided by the item count. For
                            // example "3.5" and "2" show "1.75". A zero count shows "0.00"
                            // instead.
                            activity.meantimes.setText(String.format("%.2f", Double.valueOf(todaylearned) / Integer.valueOf(learneditem)));
                        } else {
                            activity.meantimes.setText("0.00");
                        }

                        // The month label is the second dash-separated part of
                        // MyDateTimeHelper.getToday().
                        activity.learnedtimessum.setText(MyDateTimeHelper.getToday().split("-")[1] + "月总：" + monthlearnedtimes + "小时");
                        // For example 30 hours over 10 passed days shows 3.00.
                        activity.learnedtimesmean.setText(MyDateTimeHelper.getToday().split("-")[1] + "月平均：" + String.format("%.2f", Double.valueOf(monthlearnedtimes) / Double.valueOf(passdays)) + "小时"); // 月平均:当月的总小时数/当月已过去多少天

                        Log.d("看看日期", passdays);
                        // Only the first load shows the overlay; later refreshes find it already
                        // hidden.
                        if (activity.progressbar.getVisibility() == View.VISIBLE) {
                            activity.progressbar.setVisibility(View.GONE);
                        }

                        Log.d("itemlist完成了更新", ")");
                        break;
                    case DELETEOK:
                        activity.showMsg(msg.obj.toString());
                        break;
                    case SHOWRATE:
                        View view = View.inflate(activity.getActivity(), R.layout.stata, null);
                        TextView textView = view.findViewById(R.id.text);
                        // Each line shows the raw count in brackets, then the rounded percentage.
                        textView.setText("健康(" + activity.health + ")：" + activity.healthRate + "% \n\n" + "技术(" + activity.technology + ")：" + activity.technologyRate + "% \n\n" + "知识(" + activity.knowledge + ")：" + activity.knowledgeRate + "%");
                        AlertDialog dialog = new AlertDialog.Builder(activity.getActivity()).setView(view).create();
                        dialog.show();
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
                        break;
                    case NONET:
                        activity.showMsg("无网络！");
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the scroll position saved in onStop under the "onefragment" key.
        Tools.restoreListPosition("onefragment", itemlist, getActivity());
        Log.d("onefragment生命周期", "onResume");

        // Refreshes the list each time the fragment resumes, for example after returning from the
        // add or delete pages. On first display this runs alongside the request from onCreateView.
        new RequestTitlesandAlreadyThread().start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the list's scroll position so onResume can restore it.
        Tools.saveListPosition("onefragment", itemlist, getActivity());
        Log.d("onefragment生命周期", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onefragment生命周期", "onDestroy");
    }

    public void getAccount() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("study4login", Context.MODE_PRIVATE); // 应用的模式：对外不开放，仅局限于本apk
        // With no stored account the empty string is used and sent in every request.
        account = sharedPreferences.getString(ACCOUNT, "");
    }


    public void showMsg(String msg) {
        // Uses getActivity() as the context; the handler calls this only while the fragment is
        // added.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
