/*
 * Shows a ranking screen: a list of users with position, id, nickname, time and badge, plus a
 * header row for the signed-in account. A background thread asks a socket server for the weekly
 * ranking as JSON. It posts a refill of the shared lists to the main thread and then sends
 * SETVALUE, which makes MyHandler refresh the adapter and the header; a network failure sends
 * NONET instead. The adapter, the item click listener and the thread hold the same list objects,
 * so those lists are cleared and refilled in place rather than replaced. Buttons open other
 * ranking pages, a house page and a badge legend dialog, and onActivityResult either reloads the
 * list or closes the progress dialog, depending on the codes that come back.
 */
package com.example.study4dome2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.RankItemClickListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class fourFragment extends Fragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private ImageView sendsign,vip;
    private ListView ranklist;
    private ConstraintLayout progressbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView house;
    private Button yearRank,monthRank,allRank;
    private TextView tips,number,nickname,ti;
    /**
     * Progress dialog, built anew on every click; a PORTRAIT result in onActivityResult dismisses
     * whichever one the latest click created.
     */
    AlertDialog dialog;
    // vip level that shows no badge
    public static int wu=1;
    MyListAdapter adapter;
    /**
     * Created in a field initializer, so it uses the looper of the thread that constructs the
     * fragment; the reload thread depends on it to move list updates onto that thread.
     */
    MyHandler handler=new MyHandler(this);
    /**
     * SETVALUE, NONET and PORTRAIT are handled as message codes by MyHandler, while SAVE and
     * PORTRAIT are also compared with resultCode in onActivityResult.
     */
    public static final int SETVALUE=1;
    public static final int SAVE=2;
    public static final int PORTRAIT=3;
    public static final int NONET=4;

    /**
     * Parallel lists indexed by rank position, so entry i of each list describes the same row; the
     * shown code only clears and refills them, because the adapter and click listener keep these
     * exact objects.
     */
    ArrayList<String> useraccounts=new ArrayList<>();
    ArrayList<String> userids=new ArrayList<>();
    ArrayList<String> usernicknames=new ArrayList<>();
    ArrayList<String> times=new ArrayList<>();
    /**
     * Header fields for the signed-in account, split from one server string; MyHandler reads
     * indexes 0, 2, 3 and 4. Stays null until the first reload reaches the main thread.
     */
    String[] selfinfos=null;
    ArrayList<Integer> vips=new ArrayList<>();
    private View root;
    private String mParam1;
    private String mParam2;

    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    Toast toast;
    private String account;

    /**
     * Request code for the house page; a reload follows only when this code returns with SAVE and
     * a change flag of 1.
     */
    private int CHANGE=1;
    private DrawerLayout drawerLayout;

    public fourFragment() {

    }

    /**
     * Parameters go into the arguments bundle, and onCreate reads them back into mParam1 and
     * mParam2.
     */
    public static fourFragment newInstance(String param1, String param2) {
        fourFragment fragment = new fourFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only stores the drawer; no arguments bundle is set, so onCreate leaves mParam1 and mParam2
     * null.
     */
    public fourFragment(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // drop saved child fragment state so it is not restored
        if (savedInstanceState!=null)
            savedInstanceState.putParcelable("android:support:fragments",null);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_four, container, false);
        // Account saved at login, or an empty string if none is saved; it is sent with each
        // request and compared with each row's account to mark the user's own row.
        account=getActivity().getSharedPreferences("study4login",Context.MODE_PRIVATE).getString("account","");
        sendsign=root.findViewById(R.id.sendsign);
        ranklist=root.findViewById(R.id.ranklist);
        progressbar=root.findViewById(R.id.progressbar);
        swipeRefreshLayout=root.findViewById(R.id.refresh);
        house=root.findViewById(R.id.house);
        yearRank=root.findViewById(R.id.yearRank);
        monthRank=root.findViewById(R.id.monthRank);
        allRank=root.findViewById(R.id.allRank);
        tips=root.findViewById(R.id.tips);
        number=root.findViewById(R.id.number);
        nickname=root.findViewById(R.id.nickname);
        ti=root.findViewById(R.id.times);
        vip=root.findViewById(R.id.vip);
        // The adapter receives the fragment's own list objects, so each in-place refill followed
        // by notifyDataSetChanged shows the new data.
        adapter=new MyListAdapter(getActivity(),account,useraccounts,userids,usernicknames,times,vips);
        ranklist.setAdapter(adapter);
        // The listener gets the same userids list that each reload refills, so it sees each reload
        // without being rebuilt.
        RankItemClickListener rankItemClickListener=new RankItemClickListener(getActivity(),userids,handler);
        ranklist.setOnItemClickListener(rankItemClickListener);
        // The first load starts as soon as the view exists; swipe refresh and a house-page result
        // each start a further load on a new thread.
        new GetRankListDataThread().start();
        sendsign.setOnClickListener(this);
        house.setOnClickListener(this);
        yearRank.setOnClickListener(this);
        monthRank.setOnClickListener(this);
        allRank.setOnClickListener(this);
        tips.setOnClickListener(this);

        refreshListener=new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetRankListDataThread().start();
            }
        };

        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        ranklist.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When the list is empty getChildAt(0) returns null, so top becomes 0 and with
                // index 0 pull to refresh stays enabled.
                int index=ranklist.getFirstVisiblePosition();
                View v=ranklist.getChildAt(0);
                int top=v==null?0:v.getTop();
                Log.d("indexandtop",""+index+top);
                // Pull to refresh is allowed only while the first row is the first child and its
                // top edge is at 0, so a pull gesture inside a scrolled list scrolls it instead of
                // refreshing.
                swipeRefreshLayout.setEnabled(index==0&&top==0?true:false);
            }
        });

        return root;
    }

    @Override
    public void onClick(View v) {
        // This dialog is shown only by the three rank buttons; the tips case replaces it with a
        // dialog of its own.
        View view=View.inflate(getActivity(),R.layout.dialog_progress,null);
        dialog=new AlertDialog.Builder(getActivity()).setView(view).create();
        Intent intent;
        switch (v.getId()){
            case R.id.sendsign:
                showMsg("功能还在制作中！");
                break;
            case R.id.tips:
                view=LayoutInflater.from(getActivity()).inflate(R.layout.show_tips,null);
                ListView signList=view.findViewById(R.id.signlist);
                SignsListAdapter signsListAdapter=new SignsListAdapter();
                signList.setAdapter(signsListAdapter);
                dialog=new AlertDialog.Builder(getActivity()).setView(view).create();
                dialog.show();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.diarybg);
                break;
            case R.id.yearRank:
                // The progress dialog stays up while RankPage runs and is closed only when a
                // PORTRAIT result reaches onActivityResult.
                dialog.show();
                intent=new Intent(getActivity(),RankPage.class);
                intent.putExtra("type","year");
                startActivityForResult(intent,1);
                break;
            case R.id.monthRank:
                dialog.show();
                intent=new Intent(getActivity(),RankPage.class);
                intent.putExtra("type","month");
                startActivityForResult(intent,1);
                break;
            case R.id.allRank:
                dialog.show();
                intent=new Intent(getActivity(),RankPage.class);
                intent.putExtra("type","all");
                startActivityForResult(intent,1);
                break;
            case R.id.house:
                intent=new Intent(getActivity(),House.class);
                intent.putExtra("account",account);
                startActivityForResult(intent,CHANGE);
                break;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one rather than
     * queueing another toast.
     */
    public void showMsg(String msg){
        if (toast==null)
            toast=Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT);
        else
            toast.setText(msg);
        toast.show();
    }

    class GetRankListDataThread extends Thread{
        @Override
        public void run() {
            Socket socket=new Socket();
            // Host, port and connect timeout all come from ForInet.
            InetSocketAddress isa=new InetSocketAddress(ForInet.usedip, ForInet.port);
            try {
                // Connect gives up after 3000 ms; on IOException the list and header keep their old
                // values, and the refresh stops with a message.
                socket.connect(isa,ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Request line: the rank protocol marker, the period "week", the separator and the
                // account, closed by the same marker; the reply is read as a single line.
                String msg=ForInet.getthreerankProtocol+"week"+ForInet.interProtocol+account+ForInet.getthreerankProtocol;
                ps.println(msg);
                JSONObject object=JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));
                ArrayList<String> useraccount= (ArrayList<String>) JSON.parseArray(object.getJSONArray("useraccounts").toJSONString(),String.class);
                ArrayList<String> userid=(ArrayList<String>)JSON.parseArray(object.getJSONArray("userids").toJSONString(),String.class);
                ArrayList<String> usernickname=(ArrayList<String>)JSON.parseArray(object.getJSONArray("usernicknames").toJSONString(),String.class);
                ArrayList<String> time=(ArrayList<String>)JSON.parseArray(object.getJSONArray("times").toJSONString(),String.class);
                // The server's self-info string is split on a marker character into the header
                // fields that MyHandler indexes.
                String[] selfinfo=object.getString("selfinfo").split("▼");
                ArrayList<Integer> vip=(ArrayList<Integer>) JSON.parseArray(object.getJSONArray("vips").toJSONString(),Integer.class);
                Log.d("查看排行榜数据",""+useraccount.size());
                // The shared lists are cleared and refilled on the main thread, where the adapter
                // reads them, just before SETVALUE tells the adapter.
                handler.post(()->{
                    useraccounts.clear();
                    userids.clear();
                    usernicknames.clear();
                    times.clear();
                    vips.clear();
                    // An empty account list leaves all five lists empty, so the table shows no
                    // rows, but selfinfos is still replaced and the header still updates.
                    if (useraccount.size()!=0){
                        useraccounts.addAll(useraccount);
                        userids.addAll(userid);
                        usernicknames.addAll(usernickname);
                        times.addAll(time);
                        vips.addAll(vip);
                    }
                    selfinfos=selfinfo;
                });
                // Sent after the post on the same handler, so the queue runs the refill first and
                // SETVALUE then sees the new lists and selfinfos.
                Message message=new Message();
                message.what=SETVALUE;
                handler.sendMessage(message);
            } catch (IOException e) {
                e.printStackTrace();
                // NONET only stops the spinner and shows a no-network toast; the lists are not
                // touched.
                Message message=new Message();
                message.what=NONET;
                handler.sendMessage(message);
            } finally {
                try {
                    // Closing in finally releases the socket on both success and failure.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static, so it holds no fragment reference; it reads the lists it was given on each call.
     */
    static class MyListAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private String account;
        private ArrayList<String> useraccounts,userids,usernicknames,times;
        private ArrayList<Integer> vips;

        public MyListAdapter(Context context,String account,ArrayList<String> useraccounts,ArrayList<String> userids,
                             ArrayList<String> usernicknames,ArrayList<String> times,ArrayList<Integer> vips){
            this.context=context;
            this.account=account;
            this.useraccounts=useraccounts;
            this.userids=userids;
            this.usernicknames=usernicknames;
            this.times=times;
            this.vips=vips;
            inflater=LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // Row count follows userids; the other lists are read at the same position, so each
            // must be at least as long.
            return userids.size();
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
            // Each call inflates a fresh row instead of reusing convertView.
            Holder holder=new Holder();
            View view=inflater.inflate(R.layout.ranklistitem,null);
            holder.number=view.findViewById(R.id.number);
            holder.account=view.findViewById(R.id.account);
            holder.nickname=view.findViewById(R.id.nickname);
            holder.times=view.findViewById(R.id.times);
            holder.vip=view.findViewById(R.id.vip);
            holder.myself=view.findViewById(R.id.myself);
            holder.leftwing=view.findViewById(R.id.leftwing);
            holder.rightwing=view.findViewById(R.id.rightwing);
            view.setTag(holder);
            // Rank shown is position plus one, so position 0 displays 1.
            holder.number.setText(""+(position+1));
            holder.account.setText(userids.get(position));
            holder.nickname.setText(usernicknames.get(position));
            holder.times.setText(times.get(position));
            int vip=vips.get(position);
            // A level equal to wu shows no badge; any other value indexes House.signs, so level 2
            // shows House.signs[2].
            if (vip==wu){
                holder.vip.setImageDrawable(null);
            }else{
                holder.vip.setImageDrawable(context.getResources().getDrawable(House.signs[vip]));
            }
            // The own-row marker compares the account list, not the displayed id, with the
            // logged-in account.
            if (account.equals(useraccounts.get(position))){
                holder.myself.setVisibility(View.VISIBLE);
            }
            return view;
        }

        class Holder{
            TextView number,account,nickname,times;
            ImageView vip,myself,leftwing,rightwing;
        }
    }

    /**
     * One legend row per badge in House.signs, with name and condition taken from
     * RankItemClickListener arrays at the same index, so those arrays must be at least as long.
     */
    class SignsListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return House.signs.length;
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
            Holder holder=new Holder();
            View view=LayoutInflater.from(getActivity()).inflate(R.layout.tipslistitem,null);
            holder.icon=view.findViewById(R.id.sign);
            holder.name=view.findViewById(R.id.name);
            holder.desc=view.findViewById(R.id.desc);
            view.setTag(holder);
            holder.icon.setImageResource(House.signs[position]);
            holder.name.setText("勋章："+RankItemClickListener.degreenames[position]);
            holder.desc.setText("换取条件："+RankItemClickListener.getconditions[position]);
            return view;
        }
        class Holder{
            ImageView icon;
            TextView name,desc;
        }
    }

    /**
     * Clears the icon only for 0; any other value leaves the icon unchanged.
     */
    public static void setVipSign(int v, ImageView icon){
        if (v==0)
            icon.setImageDrawable(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reload requires all three: result SAVE, request CHANGE and a "change" extra of 1, which
        // defaults to 0 when absent.
        if (resultCode==SAVE)
            if (requestCode==CHANGE){
                if (data.getIntExtra("change",0)==1){
                    // The reload shows its result through SETVALUE; the main thread does not wait.
                    new GetRankListDataThread().start();
                }
            }
        // A PORTRAIT result from a rank page closes the progress dialog opened by the rank
        // buttons.
        if (resultCode==PORTRAIT)
            dialog.dismiss();
    }

    /**
     * The weak reference lets a message that is still queued arrive after the fragment is gone
     * without keeping the fragment alive; such messages are dropped.
     */
    public class MyHandler extends Handler {
        WeakReference<fourFragment> weakReference;

        public MyHandler(fourFragment activity){
            weakReference=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            fourFragment activity=weakReference.get();
            if (activity!=null&&activity.isAdded()) { //离开以后到的结果不再显示
                switch (msg.what){
                    case SETVALUE:
                        activity.adapter.notifyDataSetChanged();
                        activity.swipeRefreshLayout.setRefreshing(false);
                        // Header fields come from selfinfos indexes 0, 2 and 3; index 4 holds the
                        // badge level, parsed below.
                        activity.number.setText(activity.selfinfos[0]);
                        activity.nickname.setText(activity.selfinfos[2]);
                        activity.ti.setText(activity.selfinfos[3]);
                        // The level arrives as text and follows the same rule as the rows: wu
                        // clears the badge, and other values index House.signs.
                        int vip=Integer.valueOf(activity.selfinfos[4]);
                        if (vip==wu){
                            activity.vip.setImageDrawable(null);
                        }else
                            activity.vip.setImageDrawable(getResources().getDrawable(House.signs[vip]));
                        break;
                    case NONET:
                        activity.swipeRefreshLayout.setRefreshing(false);
                        activity.showMsg("无网络！");
                        break;
                    case PORTRAIT:
                        // Expects msg.obj as a two-element array of the target ImageView and an
                        // account; the cached jpg under the files directory's touxiang folder is
                        // loaded if it exists, otherwise the view keeps its current image.
                        Object[] object=(Object[])msg.obj;
                        String userinfo_account=(String)object[1];
                        ImageView portrait=(ImageView) object[0];
                        File file=new File(getActivity().getApplication().getFilesDir().getAbsolutePath()+"/touxiang/"+userinfo_account+".jpg");
                        if (file.exists()){
                            portrait.setImageBitmap(BitmapFactory.decodeFile(getActivity().getApplication().getFilesDir().getAbsolutePath()+"/touxiang/"+userinfo_account+".jpg"));
                        }
                        break;
                }
            }
        }
    }

}
