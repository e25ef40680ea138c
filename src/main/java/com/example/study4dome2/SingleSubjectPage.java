/*
 * Shows one study item for the signed-in account and keeps it in sync with a socket server. From
 * this page the user can log an hour of learning or practice, time a longer session, or roll back
 * the latest record. Each server exchange runs on its own short-lived thread with a fresh socket,
 * and results come back as Message objects that MyHandler applies to the views on the main thread.
 * onResume starts GetSingleItemInfo for the summary (SETVALUE) and GetDetailInfo for the record
 * list (UPDATELIST), and each save or rollback is followed by a new GetDetailInfo. The results
 * field must be filled by a SETVALUE before editing or saving can use it.
 */
package com.example.study4dome2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.Tools;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles both clicks and long presses on its own buttons: a short tap on learndone or
 * practicedone logs one hour, while a long press opens the timer dialog instead.
 */
public class SingleSubjectPage extends AppCompatActivity implements View.OnClickListener,View.OnLongClickListener {

    public static final int SETVALUE = 1;
    public static final int NEWACCOUNT =2;
    public static final int FAIL  = 3;
    public static final int UPDATELIST  = 4;
    public static final int DELETDETAILINFO  = 5;
    /**
     * Has the same value 2 as NEWACCOUNT and serves two roles: the request code for the edit page,
     * and the success code posted after a save.
     */
    public static final int SETTIMES =2;
    private ImageView backicon,editicon;
    private ShapeableImageView showcolor;
    private TextView itemtitle,start_date,passdays,totaldays,end_date,remainddays,haslearn,recentdays,haspractice,meancount,tasknumberrate,percentage,
    delaytimes,showtag,notes;
    private ProgressBar percentageprogressbar;
    private Button learndone,practicedone,wrongclick;
    private ListView learndetail;
    private ConstraintLayout progressBar,mainprogressBar;
    private LinearLayout tostatic;
    private Toast toast,toast2;
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;
    private String account,title;
    /**
     * Item summary from the server, split on ▼. Only the SETVALUE branch of MyHandler fills it, so
     * it stays null until the first successful fetch. Index 2 is the tag sent with every record,
     * and indices 0 to 6 are passed to the edit page.
     */
    String []results;
    /**
     * Created while the activity object is constructed, so it binds to that thread's looper and
     * handleMessage runs on the main thread. The weak reference inside lets a finished page be
     * collected while worker messages are still queued.
     */
    private MyHandler handler = new MyHandler(this);
    /**
     * These are four parallel lists with one entry per record. The adapter reads the same position
     * from all of them, so updatethreelist must keep them the same length.
     */
    private ArrayList<String>recorddates = new ArrayList<>();
    private ArrayList<String>recordtypes = new ArrayList<>();
    private ArrayList<String>recordtimes = new ArrayList<>();
    private ArrayList<String>recordhours = new ArrayList<>();
    MyListAdapter adapter;
    GetSingleItemInfo getSingleItemInfo;
    GetDetailInfo getDetailInfo;
    SoundPool soundPool;
    /**
     * Record type used by the timer. onLongClick sets it before the dialog opens, and obsortTime
     * reads it when the session is saved.
     */
    private String type = "学习";//发送类型
    /**
     * GetSingleItemInfo overwrites learntimes, practicetimes and tasknumber on a worker thread.
     * The two today counts come from the UPDATELIST message and gate rollback in DeleteDetailInfo.
     */
    double learntimes,practicetimes,tasknumber,todaylearntimes,todaypracticetimes;
    int donesoundId,wrongsoundId;
    private static boolean flag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("study4login",MODE_PRIVATE);
        editor = sharedPreferences.edit();
        Tools.setTheme(this,sharedPreferences);
        setContentView(R.layout.activity_single_subject_page);
        Tools.setOrientation(this,sharedPreferences);
        backicon = findViewById(R.id.back);
        editicon = findViewById(R.id.edit);
        showcolor = findViewById(R.id.showcolor);
        itemtitle = findViewById(R.id.itemtitle);
        start_date = findViewById(R.id.start_date);
        passdays = findViewById(R.id.passdays);
        totaldays = findViewById(R.id.totaldays);
        end_date = findViewById(R.id.end_date);
        remainddays =findViewById(R.id.remainddays);
        recentdays =findViewById(R.id.recentdays);
        meancount =findViewById(R.id.meancount);
        tasknumberrate = findViewById(R.id.tasknumberrate);
        percentage = findViewById(R.id.percentage);
        percentageprogressbar = findViewById(R.id.percentageprogressbar);
        haslearn = findViewById(R.id.haslearn);
        haspractice = findViewById(R.id.haspractice);
        delaytimes = findViewById(R.id.delaytimes);
        learndone = findViewById(R.id.learndone);
        practicedone = findViewById(R.id.practicedone);
        wrongclick = findViewById(R.id.wrongclick);
        showtag = findViewById(R.id.showtag);
        notes = findViewById(R.id.notes);
        learndetail =findViewById(R.id.learndetail);
        progressBar = findViewById(R.id.progressbar);
        mainprogressBar = findViewById(R.id.mainprogressbar);
        tostatic = findViewById(R.id.tostatic);
        Intent thisintent = getIntent();
        account = thisintent.getStringExtra("account");
        title = thisintent.getStringExtra("title");
        backicon.setOnClickListener(this);
        editicon.setOnClickListener(this);
        learndone.setOnClickListener(this);
        practicedone.setOnClickListener(this);
        wrongclick.setOnClickListener(this);
        tostatic.setOnClickListener(this);
        // The adapter is bound over empty lists, and rows appear once the first UPDATELIST fills
        // them.
        adapter = new MyListAdapter(this);
        learndetail.setAdapter(adapter);//先绑着
        learndone.setOnLongClickListener(this);
        practicedone.setOnLongClickListener(this);
        // One pool holds both sounds. load returns the ids later passed to playSound, and the pool
        // is released in onDestroy.
        soundPool =new SoundPool.Builder().build();
        donesoundId = soundPool.load(this,R.raw.bingbing,1);//奖励的声音
        wrongsoundId = soundPool.load(this,R.raw.dudu,1);//警告的声音

    }


    @Override
    public boolean onLongClick(View v) {
        // The type is set first because obsortTime reads it when the timer dialog closes.
        switch (v.getId()){
            case R.id.learndone:
                type ="学习";
                showTimes("学习中...请勿打扰");
                break;
            case R.id.practicedone:
                type ="练习";
                showTimes("练习中...请勿打扰");
                break;
        }
        return true;//长按已开始计时，松手时不再算一次点击
    }

    /**
     * Plays once at 0.9 volume on both channels, with no loop, at normal rate. It is called from
     * worker threads after a successful save or rollback.
     */
    public void playSound(int soundid){
        soundPool.play(soundid,0.9f,0.9f,0,0,1);
    }

    /**
     * Elapsed seconds of the open timer. The tick listener and obsortTime share it, and obsortTime
     * resets it to 0 after each attempt to record.
     */
    final int []seconds={0};
    /**
     * Label passed by the timer's end button. obsortTime compares against it, so the too-short
     * warning appears only when the user ends the timer, not when the page is destroyed.
     */
    private String situa = "end按钮";
    /**
     * Formats a second count as zero-padded hours and minutes. For 3725 seconds: 3725/3600 = 1
     * gives "01", and (3725%3600)/60 = 125/60 = 2 gives "02". The result is "01小时02分钟" followed by
     * a second line of fixed text.
     */
    public static String FormatMiss(int miss) {
        String hh = (miss / 3600 > 9) ? (miss / 3600) + "" : "0" + miss / 3600;
        String mm = (miss % 3600) / 60 > 9 ? ((miss % 3600) / 60) + "" : "0" + (miss % 3600) / 60;
        String ss = (miss % 3600) % 60 > 9 ? (miss % 3600) % 60 + "" : "0" + (miss % 3600) % 60;
        return hh+ "小时" + mm + "分钟\n正在计算秒数";
    }
    /**
     * Builds a non-cancelable dialog around a Chronometer. Back and outside taps cannot close it,
     * so its own end button is the only way out, and that path always goes through obsortTime.
     */
    public void showTimes(String tit){//计时对话框，每满12分钟记0.2小时
        View v = LayoutInflater.from(this).inflate(R.layout.counttime,null);
        TextView title = v.findViewById(R.id.title);
        ImageView pic = v.findViewById(R.id.pic);
        title.setText(tit);
        // The picture is chosen by exact title text, so the strings passed by onLongClick must
        // match these literals.
        if(tit.equals("学习中...请勿打扰")){
            pic.setImageResource(R.drawable.whitelearnpeople);
        }else if(tit.equals("练习中...请勿打扰")){
            pic.setImageResource(R.drawable.whilepracticepeople);
        }
        RatingBar ratingBar = v.findViewById(R.id.rating);
        Button end = v.findViewById(R.id.end);
        Chronometer chronometer = v.findViewById(R.id.chronometer);
        // Each tick adds one to seconds and rewrites the chronometer text. Whole 720-second blocks
        // count as 0.2 hours: at 1500 seconds, 1500/720 = 2 in integer division, so the rating
        // shows 2 and the button reads 0.4 hours.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer myChronometer) {
                seconds[0]++;
                chronometer.setText(FormatMiss(seconds[0]));
                Log.d("秒数：",""+seconds[0]);
                ratingBar.setProgress(seconds[0]/720);
                end.setText("已修炼"+BigDecimal.valueOf(0.2).multiply(BigDecimal.valueOf(seconds[0]/720)).doubleValue()+"小时");
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setView(v).create();
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.diarybg);
        chronometer.start();
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                obsortTime(situa);
                dialog.dismiss();
            }
        });
    }

    /**
     * Saves the timed session once at least one 720-second block has passed. The hours are
     * seconds/720*0.2 with integer division first, so 719 seconds gives 0 and nothing is sent,
     * while 1440 seconds gives 0.4. The save thread is joined before GetDetailInfo starts, so the
     * list is read after the server has the new record.
     */
    public void obsortTime(String situation){
        if(seconds[0]/720*0.2>0&&results!=null){
            GiveLearnandPractice goSave = new GiveLearnandPractice(type,results[2],seconds[0]/720*0.2);
            goSave.start();
            try {
                goSave.join();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getDetailInfo = new GetDetailInfo();
            getDetailInfo.start();
        }else if(seconds[0]/720*0.2>0){//物品信息没拿到，这次记不了
            showMsg("连接服务器失败，请重试！");
        }else {
            // Only the end button reaches this warning. The onDestroy call passes a different
            // label and stays silent.
            if(situation.equals(situa)){
                showMsg("时长不足12分钟，未达到记录标准。");
            }

        }
        // Reset even when nothing was saved, so the next dialog starts from zero.
        seconds[0] = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //两个结果分别由handler的SETVALUE和UPDATELIST显示
        getSingleItemInfo = new GetSingleItemInfo();
        getSingleItemInfo.start();
        new GetDetailInfo().start();
        // Clears a spinner still showing from a save or rollback whose list refresh had not
        // arrived when the page was left.
        if(progressBar.getVisibility()==View.VISIBLE){
            progressBar.setVisibility(View.GONE);
        }
        // Pairs with saveListPosition in onStop; both are keyed by title.
        Tools.restoreListPosition(title,learndetail,SingleSubjectPage.this);
    }
    /**
     * Static, so every instance of this page shares the 400 ms throttle.
     */
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 400;

    /**
     * lastClickTime is updated on every call, allowed or not, so the gap is always measured from
     * the previous tap. With taps at 0, 300 and 650 ms, the second is 300 ms after the first and
     * is rejected. The third is 350 ms after the second and is also rejected.
     */
    public static boolean isClickAllowed() {
        flag = false;
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            flag = true;
        }
        lastClickTime = curClickTime;
        return flag;
    }

    @Override
    public void onClick(View v) {
        // Every listed button goes through the throttle, including back. A rejected tap only shows
        // a toast.
        if(isClickAllowed()){
            switch (v.getId()){
                case R.id.back:
                    finish();
                    break;
                case R.id.tostatic:
                    Intent intent = new Intent(this,StaticPage.class);
                    intent.putExtra("account",account);//账号用来确定是谁
                    intent.putExtra("title",title);
                    intent.putExtra("type","title");
                    startActivity(intent);
                    break;
                case R.id.edit:
                    if(results==null){//物品信息还没拿到
                        showMsg("连接服务器失败，请重试！");
                        break;
                    }
                    Intent toaddpage = new Intent(this, AddItemPage.class);
                    toaddpage.putExtra("account",account);//账号用来确定是谁
                    toaddpage.putExtra("header",title);
                    toaddpage.putExtra("start_date",results[0]);
                    toaddpage.putExtra("end_date",results[1]);
                    toaddpage.putExtra("itemtag",results[2]);
                    toaddpage.putExtra("choosecolor",results[3]);
                    toaddpage.putExtra("itemnumber",results[4]);
                    toaddpage.putExtra("attribution",results[5]);
                    toaddpage.putExtra("needpractice",results[6]);
                    // The edit page answers with RESULT_OK and the new title, which
                    // onActivityResult stores before onResume refetches.
                    startActivityForResult(toaddpage,SETTIMES);
                    break;
                case R.id.learndone:
                    Log.d("learn+prac < task",learntimes+"+"+practicetimes+"<"+tasknumber);
                    // An hour is logged only while the combined total is below the target. The
                    // save thread is joined on the main thread, and it joins its own summary
                    // refetch, so the totals checked below are the server's values after this
                    // save. With a target of 20 and 19 logged, the tap saves and then shows the
                    // completion toast. With 20 already logged, nothing is sent and the toast
                    // appears directly.
                    if((learntimes+practicetimes)<tasknumber){
                        GiveLearnandPractice goSave = new GiveLearnandPractice("学习",results[2],1);
                        goSave.start();
                        try {
                            goSave.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        getDetailInfo = new GetDetailInfo();
                        getDetailInfo.start();
                        // Keeps the newest row in view once the refreshed list arrives.
                        learndetail.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        learndetail.setStackFromBottom(true);
                        if((learntimes+practicetimes)==tasknumber){
                            showMsg("功法大圆满！收入藏宝阁中！");
                        }
                    }else {
                        showMsg("功法大圆满！收入藏宝阁中！");
                    }

                    break;
                case R.id.practicedone:
                    Log.d("learn+prac < task",learntimes+"+"+practicetimes+"<"+tasknumber);
                    // Same flow as learndone, but with the practice type.
                    if((learntimes+practicetimes)<tasknumber){
                        GiveLearnandPractice goSave = new GiveLearnandPractice("练习",results[2],1);
                        goSave.start();
                        try {
                            goSave.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        getDetailInfo = new GetDetailInfo();
                        getDetailInfo.start();
                        learndetail.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        learndetail.setStackFromBottom(true);
                        if((learntimes+practicetimes)==tasknumber){
                            showMsg("功法大圆满！收入藏宝阁中！");
                        }
                    }else {
                        showMsg("功法大圆满！收入藏宝阁中！");
                    }

                    break;
                case R.id.wrongclick:
                    // The rollback thread is joined before the refresh, so the list is read after
                    // the server has removed the record.
                    DeleteDetailInfo deleteDetailInfo = new DeleteDetailInfo();
                    deleteDetailInfo.start();
                    try {
                        deleteDetailInfo.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    getDetailInfo = new GetDetailInfo();
                    getDetailInfo.start();
                    learndetail.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    learndetail.setStackFromBottom(true);
                    break;
                default:
                    break;
            }
        }else{
            showMsg("点击过于频繁！服务器忙碌！");
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Tools.saveListPosition(title,learndetail,SingleSubjectPage.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("生命周期","destroy");
        obsortTime("被销毁");
        soundPool.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the edit request updates title; any other request or result
        // leaves it as it was.
        if(requestCode==SETTIMES&&resultCode== Activity.RESULT_OK){
            title = data.getStringExtra("title");
        }
    }

    /**
     * Sends one learn or practice record over the caller's socket and reports the outcome through
     * the handler. The request carries the totals after num is added to the matching one, plus the
     * type, tag and num, joined by interProtocol between two setLearnOrPracticeRecordProtocol
     * markers. The method is synchronized on the activity, so it never runs at the same time as
     * updatethreelist or putandsubtract.
     */
    public synchronized void preparelearnorpractice(String type, PrintStream ps, BufferedReader br,String itemtag,double num){
        double learn = learntimes;
        double practice = practicetimes;
        String result;
        // A type other than the two literals sends the current totals unchanged.
        if(type.equals("学习")){
            learn+=num;
        }else if(type.equals("练习")){
            practice+=num;
        }
        Log.d("看看两个数据","learn = "+ learn +",learntimes="+learntimes+"num"+num);
        String msg = ForInet.setLearnOrPracticeRecordProtocol+account+ForInet.interProtocol+title+ForInet.interProtocol+learn
                +ForInet.interProtocol+practice+ForInet.interProtocol+type+ForInet.interProtocol+itemtag
                +ForInet.interProtocol+num+ForInet.setLearnOrPracticeRecordProtocol;
        ps.println(msg); //发送请求点击学习+1的信息
        Log.d("看看两个数据","result之前");
        Message message = new Message();
        try {

            // Reads exactly one reply line. A reply matching none of the three codes leaves
            // message.what at 0, and MyHandler has no case for that.
            result =ForInet.getRealMsg(br.readLine());
            Log.d("看看两个数据","服务器传回数据了");//获得服务器的返回结果。
            // On success the summary is refetched and joined here. Its SETVALUE message is
            // therefore queued ahead of this SETTIMES one, and the sound plays only after the new
            // totals are in.
            if(result.equals(ForInet.success)){
                Log.d("看看两个数据","服务器success");
                message.what =SETTIMES;
                learntimes+=num;
                practicetimes+=num;
                GetSingleItemInfo getSingleItemInfo = new GetSingleItemInfo();
                getSingleItemInfo.start();
                try {
                    getSingleItemInfo.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playSound(donesoundId);
            }else if(result.equals(ForInet.fail)){
                message.obj = "连接服务器失败，请重试！";
                message.what = FAIL;
            Log.d("看看两个数据","服务器fail");
            }else if(result.equals(ForInet.manalock)){
                message.obj = "每天最多只能学习12小时哦！";
                message.what = FAIL;
                Log.d("看看两个数据","超过12个小时");
            }

            handler.sendMessage(message);
        } catch (IOException e) {
            e.printStackTrace();
            message.obj = "连接服务器失败，请重试！";
            message.what = FAIL;
            handler.sendMessage(message);
        }
    }

    public void updateAlready(){
    }

    /**
     * Reuses one Toast and changes its text, rather than creating a new Toast for each message.
     * FAIL messages use the separate toast2.
     */
    public void showMsg(String msg){
        if(toast==null){
            toast = Toast.makeText(SingleSubjectPage.this,msg,Toast.LENGTH_SHORT);
        }else {
            toast.setText(msg);
        }
        toast.show();
    }

    /**
     * Rebuilds the four lists from ▼-separated strings in the reply. Splitting an empty string
     * yields one empty element, so an item with no records would otherwise show one blank row. The
     * final check clears all four lists when dates is blank. This runs on the main thread from
     * UPDATELIST, just before notifyDataSetChanged.
     */
    public synchronized void updatethreelist(JSONObject jsonRecord){
        recorddates.clear();
        recordtypes.clear();
        recordtimes.clear();
        recordhours.clear();
        recorddates.addAll(Arrays.asList(jsonRecord.getString("dates").split("▼")));
        recordtypes.addAll(Arrays.asList(jsonRecord.getString("types").split("▼")));
        recordtimes.addAll(Arrays.asList(jsonRecord.getString("times").split("▼")));
        recordhours.addAll(Arrays.asList(jsonRecord.getString("hours").split("▼")));
        if(jsonRecord.getString("dates").trim().equals("")){//当没有记录的时候清空所有的。
            recorddates.clear();
            recordtypes.clear();
            recordtimes.clear();
            recordhours.clear();
        }
    }

    /**
     * Adds the current totals to the rollback request. It only writes them into the JSON and
     * leaves the fields unchanged.
     */
    public synchronized void putandsubtract(JSONObject jsonRecord){
        jsonRecord.put("learntimes",learntimes);
        jsonRecord.put("practicetimes",practicetimes);
    }
    /**
     * Fetches the record list for account and title. The JSON reply supplies the dates, types,
     * times and hours strings for the list, and a learntimesandpracticetimes string with today's
     * counts. Its done and total values are stored before the object is handed to the main thread.
     */
    class GetDetailInfo extends Thread{
        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            String detailinfo;
            try{
                // ForInet.delayMilli is the connect timeout, so an unreachable server ends in the
                // IOException branch and a FAIL toast.
                socket.connect(isa,ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String msg = ForInet.getDetailInfoProtocol+account+ForInet.interProtocol+title+ForInet.getDetailInfoProtocol;
                ps.println(msg); //请求明细记录
                detailinfo =ForInet.getRealMsg(br.readLine());//获得服务器的返回结果。
                JSONObject jsonRecord = JSONObject.parseObject(detailinfo);
                Log.d("桌面控件更新","运行了"+jsonRecord.getIntValue("done")+"▼"+jsonRecord.getIntValue("total"));
                // Saved as "done▼total" in the study4login preferences. commit writes
                // synchronously, here on this worker thread.
                editor.putString("alreadys",jsonRecord.getIntValue("done")+"▼"+jsonRecord.getIntValue("total"));//把这个存过去吧
                editor.commit();
                Log.d("更新好了列表",detailinfo);
                Message m = new Message();
                m.what = UPDATELIST;
                m.obj = jsonRecord;//列表交给主线程更新
                handler.sendMessage(m);
            }catch (IOException e){
                e.printStackTrace();
                Message msg = new Message();
                msg.obj = "连接服务器失败，请重试！";
                msg.what = FAIL;
                handler.sendMessage(msg);
            }finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Fetches the item summary as one ▼-separated line. Fields 7, 8 and 4 are parsed on this
     * worker thread into learntimes, practicetimes and tasknumber, so callers that join this
     * thread see fresh totals. The raw line goes to SETVALUE for display.
     */
    class GetSingleItemInfo extends Thread{
        @Override
        public void run() {
            String result;
            String learn,practice,tasknum;
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            try{
                socket.connect(isa,ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String msg = ForInet.getSingleItemInfo+account+ForInet.interProtocol+title+ForInet.getSingleItemInfo;
                ps.println(msg); //请求单个项目的信息
                result =ForInet.getRealMsg(br.readLine());//获得服务器的返回结果。
                Log.d("信息",result);
                learn = result.split("▼")[7];//通过切片锁定信息
                practice = result.split("▼")[8];
                tasknum = result.split("▼")[4];
                learntimes = Double.valueOf(learn);
                practicetimes = Double.valueOf(practice);
                tasknumber = Double.valueOf(tasknum);
                Message m = new Message();
                m.what = SETVALUE;
                m.obj = result;
                handler.sendMessage(m);
            }catch (IOException e){
                e.printStackTrace();
                Message msg = new Message();
                msg.obj = "连接服务器失败，请重试！";
                msg.what = FAIL;
                handler.sendMessage(msg);
            }finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Carries one record to preparelearnorpractice over a fresh socket. num is 1 for a tap and the
     * timed hours for a session. Callers join this thread before starting GetDetailInfo.
     */
    class GiveLearnandPractice extends Thread{
        private String type,itemtag;
        private double num;
        public GiveLearnandPractice(String type,String itemtag,double num){
            this.type = type;
            this.itemtag = itemtag;
            this.num = num;
        }
        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
            try{
                socket.connect(isa,ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                preparelearnorpractice(type, ps, br,itemtag,num);
            }catch (IOException e){
                e.printStackTrace();
                Message msg = new Message();
                msg.obj = "连接服务器失败，请重试！";
                msg.what = FAIL;
                handler.sendMessage(msg);
            }finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Applies worker results to views. The null check drops messages that arrive after the
     * activity has been collected.
     */
    static class MyHandler extends Handler{
        WeakReference<SingleSubjectPage> weakReference;
        public MyHandler(SingleSubjectPage singelitempage){
            weakReference  =  new WeakReference<>(singelitempage);
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            SingleSubjectPage singleSubjectPage = weakReference.get();
            if(singleSubjectPage!=null){
                switch (msg.what){
                    // Success of a save shows the spinner. It is hidden again by the UPDATELIST
                    // from the caller's GetDetailInfo, by a FAIL, or by any list row being drawn.
                    case SETTIMES:
                        singleSubjectPage.showMsg("修炼成功！");
                        singleSubjectPage.progressBar.setVisibility(View.VISIBLE);
                        break;
                    case SETVALUE:
                        // Stores the split summary that edit and save read. Field positions come
                        // from the server line, with meanings named by the locals below.
                        singleSubjectPage.results = msg.obj.toString().split("▼");
                        String start_date = singleSubjectPage.results[0];
                        String end_date = singleSubjectPage.results[1];
                        String itemtag = singleSubjectPage.results[2];
                        String color = singleSubjectPage.results[3];
                        String itemnumber = singleSubjectPage.results[4];
                        String attribution = singleSubjectPage.results[5];
                        String needpractice = singleSubjectPage.results[6];
                        String learntimes = singleSubjectPage.results[7];
                        String practicetimes = singleSubjectPage.results[8];
                        String totaldays = singleSubjectPage.results[9];
                        String passdays = singleSubjectPage.results[10];
                        String recentseven = singleSubjectPage.results[11];
                        BigDecimal learnBigDecimal = new BigDecimal(learntimes);
                        BigDecimal practiceBigDecimal = new BigDecimal(practicetimes);
                        // Example with learn "3.5", practice "1.5", itemnumber "20", totaldays 10
                        // and passdays 4. The sum is 5.0, so the rate text reads 5.0/20, the
                        // percentage is 25%, and the bar shows 5 of 20. The daily mean is 1.25,
                        // the delay text is 4 - 5.0 = -1.0, and 6 days remain.
                        BigDecimal learnandpracticetimes = learnBigDecimal.add(practiceBigDecimal);
                        int remaindday = Integer.valueOf(totaldays)-Integer.valueOf(passdays);
                        singleSubjectPage.itemtitle.setText(singleSubjectPage.title);
                        singleSubjectPage.start_date.setText(start_date);
                        singleSubjectPage.end_date.setText(end_date);
                        singleSubjectPage.showtag.setText("标签："+itemtag);
                        // The color field is a decimal int, used directly as an ARGB value for the
                        // swatch.
                        singleSubjectPage.showcolor.setBackgroundColor(Integer.parseInt(color));
                        singleSubjectPage.tasknumberrate.setText(learnandpracticetimes+"/"+itemnumber);
                        singleSubjectPage.haslearn.setText(learntimes+"小时");
                        singleSubjectPage.haspractice.setText(practicetimes+"小时");
                        singleSubjectPage.totaldays.setText(totaldays);
                        singleSubjectPage.passdays.setText(passdays);
                        singleSubjectPage.remainddays.setText(remaindday+"");
                        singleSubjectPage.percentage.setText((int)(learnandpracticetimes.doubleValue()*100/Double.valueOf(itemnumber).doubleValue())+"%");
                        singleSubjectPage.percentageprogressbar.setMax(Integer.valueOf(itemnumber));
                        // intValue truncates, so 5.5 hours fills 5 steps of the bar.
                        singleSubjectPage.percentageprogressbar.setProgress(learnandpracticetimes.intValue());
                        singleSubjectPage.meancount.setText(String.format("%.2f",learnandpracticetimes.doubleValue()*1/Integer.valueOf(passdays)));
                        singleSubjectPage.delaytimes.setText(new BigDecimal(passdays).subtract(learnandpracticetimes)+"小时");
                        singleSubjectPage.recentdays.setText(recentseven);
                        String attribute = "";
                        // Attribution codes 1 to 3 pick a label. Any other value leaves the label
                        // empty in the note.
                        if(attribution.equals("1")){
                            attribute = "健康";
                        }else if(attribution.equals("2")){
                            attribute = "知识";
                        }else if (attribution.equals("3")){
                            attribute = "技能";
                        }
                        // Remaining hours are spread over the remaining days. With 15 hours left
                        // and 6 days, the note asks for 2.5 a day. When no days remain, the whole
                        // 15.0 is shown as the daily need.
                        double yettask = Integer.valueOf(itemnumber)-learnandpracticetimes.doubleValue();
                        singleSubjectPage.notes.setText("注：这本"+attribute+"功法还需要"+String.format("%.1f",yettask)+"个小时的潜心修行，每日至少修炼"+(remaindday>0?String.format("%.1f",yettask*1/remaindday):String.format("%.1f",yettask))+"个小时，才能赶上进度。");
                        // Practice controls are hidden for "0" and shown for "1". Any other value
                        // keeps the current visibility.
                        if(needpractice.equals("0")){
                            singleSubjectPage.findViewById(R.id.practice_ln).setVisibility(View.GONE);
                        }else if(needpractice.equals("1")){
                            singleSubjectPage.findViewById(R.id.practice_ln).setVisibility(View.VISIBLE);
                        }
                        break;
                    case FAIL:
                        if(singleSubjectPage.toast2==null){
                            singleSubjectPage.toast2 = Toast.makeText(singleSubjectPage,msg.obj.toString(),Toast.LENGTH_SHORT);
                        }else {
                            singleSubjectPage.toast2.setText(msg.obj.toString());
                        }
                        singleSubjectPage.toast2.show();
                        if(singleSubjectPage.progressBar.getVisibility()==View.VISIBLE){
                            singleSubjectPage.progressBar.setVisibility(View.GONE);
                        }
                        break;
                    // Rollback success mirrors SETTIMES: a toast, and the spinner until the
                    // refreshed list arrives.
                    case DELETDETAILINFO:
                        singleSubjectPage.showMsg("回退成功！");
                        singleSubjectPage.progressBar.setVisibility(View.VISIBLE);
                        break;
                    case UPDATELIST:
                        Log.d("更新好了列表","notifydatasetchange");
                        JSONObject jsonRecord = (JSONObject) msg.obj;
                        singleSubjectPage.updatethreelist(jsonRecord);//封装好方法，方便随时更新
                        singleSubjectPage.adapter.notifyDataSetChanged();
                        // Today's learn and practice counts arrive as two ▼-separated numbers.
                        // Each button shows X plus its count, or the default text at zero.
                        // DeleteDetailInfo checks these counts before contacting the server.
                        String learnandpractice = jsonRecord.getString("learntimesandpracticetimes");
                        singleSubjectPage.todaylearntimes = Double.valueOf(learnandpractice.split("▼")[0]);
                        singleSubjectPage.todaypracticetimes = Double.valueOf(learnandpractice.split("▼")[1]);
                        if(singleSubjectPage.todaylearntimes>0){
                            singleSubjectPage.learndone.setText("X"+singleSubjectPage.todaylearntimes);
                        }else {
                            singleSubjectPage.learndone.setText("完成");
                        }
                        if(singleSubjectPage.todaypracticetimes>0){
                            singleSubjectPage.practicedone.setText("X"+singleSubjectPage.todaypracticetimes);
                        }else {
                            singleSubjectPage.practicedone.setText("完成");
                        }
                        if(singleSubjectPage.progressBar.getVisibility()==View.VISIBLE){
                            singleSubjectPage.progressBar.setVisibility(View.GONE);
                        }

                        break;
                }
            }
        }
    }

    /**
     * Asks the server to undo the latest record. When both today counts are zero or below, it
     * reports FAIL without opening a socket; those counts come from the last UPDATELIST.
     */
    class DeleteDetailInfo extends Thread{
        @Override
        public void run() {
            if(todaylearntimes<=0&&todaypracticetimes<=0){
                Message msg = new Message();
                msg.obj = "已经没有记录可以删除了！";
                msg.what = FAIL;
                handler.sendMessage(msg);
            }else {
                Socket socket = new Socket();
                InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
                try{
                    socket.connect(isa,ForInet.delayMilli);
                    PrintStream ps = new PrintStream(socket.getOutputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String result;
                    // The request body is a JSON object with account, title and the current
                    // totals, placed between two deleteLastDetailInfoProtocol markers.
                    JSONObject jsonRecord = new JSONObject();//放上这次发送给服务器的
                    jsonRecord.put("account",account);
                    jsonRecord.put("title",title);
                    putandsubtract(jsonRecord);
                    String msg = ForInet.deleteLastDetailInfoProtocol+jsonRecord+ForInet.deleteLastDetailInfoProtocol;
                    ps.println(msg); //发送回退记录的请求。
                    result =ForInet.getRealMsg(br.readLine());//获得服务器的返回结果。
                    Message m = new Message();
                    // On success the summary is refetched and joined before the sound plays, as in
                    // preparelearnorpractice. A reply outside the three codes leaves what at 0,
                    // which MyHandler ignores.
                    if(result.equals(ForInet.success)){
                        m.what = DELETDETAILINFO;
                        GetSingleItemInfo getSingleItemInfo = new GetSingleItemInfo();
                        getSingleItemInfo.start();
                        try {
                            getSingleItemInfo.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        playSound(wrongsoundId);
                    }else if(result.equals(ForInet.fail)){
                        m.obj = "连接服务器失败，请重试！";
                        m.what = FAIL;
                    }else if(result.equals(ForInet.nothingdelete)){
                        m.obj = "已经没有记录可以删除了";
                        m.what = FAIL;
                    }
                    handler.sendMessage(m);
                }catch (IOException e){
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.obj = "连接服务器失败，请重试！";
                    msg.what = FAIL;
                    handler.sendMessage(msg);
                }finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Draws one row per entry in recorddates, reading the other three lists at the same position.
     */
    class MyListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public MyListAdapter(Context context){
            this.context=context;
            inflater  =  LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count comes from recorddates alone, which is why all four lists must stay the
            // same length.
            return recorddates.size();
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
            ViewHolder holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.singlesubjectlistlayout,null);
            holder.date = convertView.findViewById(R.id.date);
            holder.type = convertView.findViewById(R.id.type);
            holder.time = convertView.findViewById(R.id.time);
            holder.hour = convertView.findViewById(R.id.hour);
            convertView.setTag(holder);
            Log.d("更新好了列表","adpter里面");
            holder.date.setText(recorddates.get(position));
            holder.type.setText(recordtypes.get(position));
            holder.time.setText(recordtimes.get(position).split("-")[0]);//截取开始时间
            holder.hour.setText("+"+recordhours.get(position));
            // Drawing any row also hides the spinner, so a visible list clears it even if no
            // UPDATELIST arrives.
            if(progressBar.getVisibility()==View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }
            return convertView;
        }
        class ViewHolder{
            TextView date,type,time,hour;
        }
    }

}
