/*
 * Shows a timetable screen made of three pages with fixed titles, a count label and a row of day
 * labels, where each page is a child fragment with its own grid. Two socket threads fetch data in
 * the background. RequestTitlesThread gets a count and a title list, and GetClassTableDataThread
 * gets the full timetable as three parallel string lists. Both threads post their results to
 * MyHandler and then send UPDATE or REFRESH, which redraws the screen. The title list and the
 * three timetable lists belong to this fragment and are handed to every page by reference, so they
 * are changed only in place. The account must be read in onCreate before onCreateView starts the
 * first requests.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class twoFragment extends Fragment implements View.OnClickListener {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Values of Message.what read by MyHandler: REFRESH stops the spinner and redraws the three
     * grids, and UPDATE shows the count.
     */
    public static final int REFRESH=1;
    public static final int UPDATE=2;
    public static final int WRONG=3;

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private ImageView classroom;
    private TextView weekcount;
    private TextView yi;
    private TextView er;
    private TextView san;
    private TextView si;
    private TextView wu;
    private TextView liu;
    private TextView qi;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Built together with this fragment; the worker threads post to it, and the weak reference
     * lets handleMessage drop results that arrive once the fragment is gone.
     */
    MyHandler handler=new MyHandler(this);
    /**
     * Read in onCreate from the study4login preferences and empty if nothing is saved there; it is
     * sent in both requests and passed by value to each page, so a later change here does not
     * reach pages already made.
     */
    private String account;

    private View root;
    private TabLayout tab;
    private ViewPager viewPager;
    /**
     * Titles from RequestTitlesThread, shared by reference with the click listeners of all three
     * pages; the list is cleared and refilled in place and the field is never reassigned, since
     * the pages keep the original object.
     */
    private ArrayList<String> title=new ArrayList<>();
    /**
     * Latest count from RequestTitlesThread; it is written on that worker thread, shown by the
     * UPDATE case, and stays 0 until a reply arrives.
     */
    private double count=0;
    /**
     * Set in getItem as each page is made; the REFRESH case notifies the adapters of all three
     * pages once fragment1 is set.
     */
    private Fragment fragment1;
    private Fragment fragment2;
    private Fragment fragment3;

    /**
     * Parallel timetable lists from GetClassTableDataThread, passed by reference to each page's
     * GridViewAdapter, so clearing and refilling them is what the grids display.
     */
    ArrayList<String> alltitles=new ArrayList<>();
    ArrayList<String> alllights=new ArrayList<>();
    ArrayList<String> allcolors=new ArrayList<>();

    private DrawerLayout drawerLayout;
    FragmentStatePagerAdapter fragmentStatePagerAdapter;
    SwipeRefreshLayout.OnRefreshListener refreshListener;

    public twoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment twoFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static twoFragment newInstance(String param1, String param2) {
        twoFragment fragment = new twoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public twoFragment(DrawerLayout drawerLayout){
        this.drawerLayout=drawerLayout;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The saved child-fragment entry is nulled before super.onCreate, which reads the saved
        // bundle, so the pages are built anew by getItem rather than recreated through their empty
        // constructors, which leave the shared lists, account and spinner unset.
        if (savedInstanceState!=null){
            savedInstanceState.putParcelable("android:support:fragments",null);
        }
        super.onCreate(savedInstanceState);
        Log.d("twofragment生命周期","onCreate");
        // onCreate runs before onCreateView, so account is set before any request thread or page
        // reads it.
        SharedPreferences preferences=getActivity().getSharedPreferences("study4login", Context.MODE_PRIVATE);
        account=preferences.getString("account","");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("twofragment生命周期","onCreateView");
        // Not attached here; the container adds the returned root itself.
        root=inflater.inflate(R.layout.fragment_two, container, false);
        classroom=root.findViewById(R.id.classroom);
        viewPager=root.findViewById(R.id.classes);
        tab=root.findViewById(R.id.tab);
        swipeRefreshLayout=root.findViewById(R.id.swipefresh);
        weekcount=root.findViewById(R.id.weekcount);
        yi=root.findViewById(R.id.yi);
        er=root.findViewById(R.id.er);
        san=root.findViewById(R.id.san);
        si=root.findViewById(R.id.si);
        wu=root.findViewById(R.id.wu);
        liu=root.findViewById(R.id.liu);
        qi=root.findViewById(R.id.qi);
        // Only the classroom image is registered, so onClick has a single id to handle.
        classroom.setOnClickListener(this);


        // The pages get the title list itself, so the titles show there once they arrive; the
        // count arrives through UPDATE.
        new RequestTitlesThread().start();

        // Kept in a field because every page receives it and can call it later to reload both data
        // sets.
        refreshListener=new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Neither request is waited for: the titles arrive through UPDATE, and the
                // timetable through REFRESH, which also updates the pages.
                new RequestTitlesThread().start();
                Log.d("getclasstabledata线程","启动");
                new GetClassTableDataThread().start();
            }
        };

        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        // The pager uses the child fragment manager, so the pages belong to this fragment and
        // follow its view; their saved state is dropped in onCreate.
        fragmentStatePagerAdapter=new FragmentStatePagerAdapter(getChildFragmentManager()) {

            // Fixed labels read by getPageTitle; getCount returning 3 keeps the requested
            // positions within 0 to 2.
            String[] titles={"上午","下午","晚上"};

            @Override
            public Fragment getItem(int position) {
                Log.d("getclasstabledata线程","viewpager设置item");
                if (position==0){
                    // Each page gets the same list objects, not copies; they are cleared and
                    // refilled in place on the main thread, and the adapters read them directly.
                    fragment1=new two_onefragment(title,account,alltitles,alllights,
                            allcolors,swipeRefreshLayout,refreshListener);
                    return fragment1;
                }else if (position==1){
                    fragment2=new two_twofragment(title,account,alltitles,alllights,
                            allcolors,swipeRefreshLayout,refreshListener);
                    return fragment2;
                }else if (position==2){
                    fragment3=new two_threefragment(title,account,alltitles,alllights,
                            allcolors,swipeRefreshLayout,refreshListener);
                    return fragment3;
                }
                return null;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };
        Log.d("getclasstabledata线程","启动");
        // Called directly, so the first load starts both requests without showing the spinner;
        // this is the second title request started in this method.
        refreshListener.onRefresh();

        // Set only after refreshListener exists, because getItem hands that listener to every
        // page.
        viewPager.setAdapter(fragmentStatePagerAdapter);
        // The tabs take their text from getPageTitle.
        tab.setupWithViewPager(viewPager);

        // A limit of 3 covers all three pages, so none is destroyed while another is shown and the
        // fragment fields keep pointing at live pages.
        viewPager.setOffscreenPageLimit(3);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("twofragment生命周期","onResume");
        // Each resume fetches the count and titles again, so the label reflects the latest reply.
        new RequestTitlesThread().start();
        SimpleDateFormat format=(SimpleDateFormat) SimpleDateFormat.getDateInstance();
        format.applyPattern("HH:mm:ss");
        Log.d("小时",format.format(new Date()).split(":")[0]);
        // k is the hour of day from the HH field, from 0 to 23; 12:30 gives 12 and page 0, 13:05
        // gives page 1, 18:59 still page 1, and 19:00 page 2.
        int k=Integer.valueOf(format.format(new Date()).split(":")[0]);
        Log.d("clock",k+"");
        if (k<=12){
            viewPager.setCurrentItem(0);
        }else if (k<=18){
            viewPager.setCurrentItem(1);
        }else {
            viewPager.setCurrentItem(2);
        }

        Calendar c=Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so whichday is 0 for Sunday, which
        // highlights qi, and 1 to 6 for Monday to Saturday, which highlight yi through liu;
        // Wednesday gives 4-1=3 and highlights san.
        int whichday=c.get(Calendar.DAY_OF_WEEK)-1;
        int white=getResources().getColor(R.color.white);
        if (whichday==1){
            yi.setTextColor(white);
            yi.setBackgroundResource(R.drawable.btn);
        }else if (whichday==2){
            er.setTextColor(white);
            er.setBackgroundResource(R.drawable.btn);
        }else if (whichday==3){
            san.setTextColor(white);
            san.setBackgroundResource(R.drawable.btn);
        }else if (whichday==4){
            si.setTextColor(white);
            si.setBackgroundResource(R.drawable.btn);
        }else if (whichday==5){
            wu.setTextColor(white);
            wu.setBackgroundResource(R.drawable.btn);
        }else if (whichday==6){
            liu.setTextColor(white);
            liu.setBackgroundResource(R.drawable.btn);
        }else if (whichday==0){
            qi.setTextColor(white);
            qi.setBackgroundResource(R.drawable.btn);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.classroom){
            Intent intent=new Intent(getActivity(),ClassRoomActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d("twofragment生命周期","onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("twofragment生命周期","onStop");
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("twofragment生命周期","onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("twofragment生命周期","onDestroy");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("twofragment生命周期","onAttach");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("twofragment生命周期","onStart");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("twofragment生命周期","onCreateView");
    }

    /**
     * Background worker that asks for the full timetable and has the three shared lists replaced
     * on the main thread, then posts REFRESH to stop the spinner (also when the request fails).
     */
    class GetClassTableDataThread extends Thread{
        /**
         * Opens a new connection on each run; connect waits at most ForInet.delayMilli and
         * otherwise throws into the catch below.
         */
        @Override
        public void run() {
            Socket socket=new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            try {
                socket.connect(isa,ForInet.delayMilli);
                PrintStream ps=new PrintStream(socket.getOutputStream());
                BufferedReader br=new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The account is wrapped between two copies of the protocol string and sent as one
                // line; the reply is read as one line.
                String msg=ForInet.getclasstabledataProtocol+account+ForInet.getclasstabledataProtocol;
                ps.println(msg);

                // The line passes through ForInet.getRealMsg before parsing, and the parsed object
                // must hold the arrays titles, lights and colors.
                JSONObject jO=JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));

                // These locals are fresh lists; this title hides the field title, which holds the
                // page titles and is not touched by this thread.
                ArrayList<String> title=(ArrayList<String>) JSONObject.parseArray(jO.getJSONArray("titles").toJSONString(),String.class);
                ArrayList<String> light=(ArrayList<String>)JSONObject.parseArray(jO.getJSONArray("lights").toJSONString(),String.class);
                ArrayList<String> color=(ArrayList<String>)JSONObject.parseArray(jO.getJSONArray("colors").toJSONString(),String.class);
                // The lists are cleared and refilled on the main thread, where the adapters read
                // them.
                handler.post(()->{
                    alltitles.clear();
                    alllights.clear();
                    allcolors.clear();

                    alltitles.addAll(title);
                    alllights.addAll(light);
                    allcolors.addAll(color);
                });

                Log.d("getclasstabledata线程","数据收集完成");
                // REFRESH is queued on the same handler after the posted replacement, so the
                // adapters are notified only once the lists hold the new data.
                Message message=new Message();
                message.what=REFRESH;
                handler.sendMessage(message);
            } catch (IOException e) {
                e.printStackTrace();
                // When the connect or the read fails, REFRESH is still sent so the spinner stops,
                // and the lists keep their previous contents.
                Message message=new Message();
                message.what=REFRESH;
                handler.sendMessage(message);
            } finally {
                try {
                    // Closing the socket also closes the stream and the reader made from it, after
                    // success and failure alike.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Fetches the count and the page title list for account; it is started from onCreateView,
     * onResume and every refresh.
     */
    class RequestTitlesThread extends Thread{
        @Override
        public void run() {
            Socket socket=new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            try {
                socket.connect(isa,ForInet.delayMilli);
                PrintStream ps=new PrintStream(socket.getOutputStream());
                BufferedReader br=new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The shared title list is cleared on the main thread before the request is sent,
                // so it stays empty if the read fails.
                handler.post(title::clear);
                String msg=ForInet.getAllItemTitlesProtocol+account+ForInet.getAllItemTitlesProtocol;
                ps.println(msg);
                JSONObject jO=(JSONObject) JSONObject.parse(ForInet.getRealMsg(br.readLine()));
                // count is set on this thread before the refill is posted, and the UPDATE message
                // sent below shows it.
                count= jO.getDoubleValue("weekcount");
                // The list is cleared again and refilled in one step on the main thread, so two of
                // these threads never mix their titles. An empty titles string leaves the list
                // empty; otherwise the entries are split on the separator character.
                handler.post(()->{
                    title.clear();
                    if (!jO.getString("titles").equals("")){
                        String[] titles=jO.getString("titles").split("▼");
                        title.addAll(new ArrayList<>(Arrays.asList(titles)));
                    }
                });
                // UPDATE is queued after the refill and is sent only after a successful read, so
                // on failure the count label keeps its old value.
                Message message=new Message();
                message.what=UPDATE;
                handler.sendMessage(message);
            } catch (IOException ioE) {
                ioE.printStackTrace();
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
     * Handles each message on the thread of the Looper it was built with, and first looks up the
     * fragment through the weak reference.
     */
    class MyHandler extends Handler{
        WeakReference<twoFragment> weakReference;

        public MyHandler(twoFragment twoFragment) {
            weakReference=new WeakReference<>(twoFragment);
        }

        @Override
        public void handleMessage( Message msg) {
            super.handleMessage(msg);
            twoFragment twoFragment=weakReference.get();
            if (twoFragment!=null&&twoFragment.isAdded()){ //离开以后到的结果不再显示
                switch (msg.what){
                    case REFRESH:
                        // This case reads the outer fragment's fields rather than the weakly held
                        // one.
                        if (swipeRefreshLayout.isRefreshing()){
                            // Only a spinner that is showing is stopped; the first load, called
                            // directly from onCreateView, does not start one.
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        if (fragment1!=null){
                            ((two_onefragment)fragment1).gridViewAdapter.notifyDataSetChanged();
                            ((two_twofragment)fragment2).gridViewAdapter.notifyDataSetChanged();
                            ((two_threefragment)fragment3).gridViewAdapter.notifyDataSetChanged();
                            Log.d("getclasstabledata线程","刷新了viewadapter");
                        }
                        break;
                    case UPDATE:
                        //count
                        twoFragment.weekcount.setText(twoFragment.count+"");
                        // The thresholds are checked from the highest down: 100 or more gives
                        // purple, 95 gold, 75 silver and 45 coppery. Below 30 no color is set, so
                        // the label keeps the color it had. The text is the double form, for
                        // example 95.0.
                        if (twoFragment.count>=100){
                            twoFragment.weekcount.setTextColor(getResources().getColor(R.color.purple));
                        }else if (twoFragment.count>=90){
                            twoFragment.weekcount.setTextColor(getResources().getColor(R.color.gold));
                        }else if (twoFragment.count>=60){
                            twoFragment.weekcount.setTextColor(getResources().getColor(R.color.silver));
                        }else if (twoFragment.count>=30){
                            twoFragment.weekcount.setTextColor(getResources().getColor(R.color.coppery));
                        }
                        break;
                }
            }
        }
    }

}
