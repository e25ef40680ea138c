/*
 * Shows a user's profile dialog when an entry in a rank list is tapped. The clicked position
 * selects a user id, and a worker thread sends a one-line socket request and parses the JSON reply
 * into the listener's fields. It then downloads the portrait, waits for it, and posts a runnable
 * to the UI thread. That runnable reads the same fields to fill the dialog and sends a PORTRAIT
 * message to whichever handler the constructor received. The fields are shared across clicks, so
 * each click's reply overwrites the previous one.
 */
package com.example.study4dome2.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.ForInet;
import com.example.study4dome2.R;
import com.example.study4dome2.RankPage;
import com.example.study4dome2.fourFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class RankItemClickListener implements AdapterView.OnItemClickListener {
    private String userinfo_account;
    private String userinfo_nickname;
    private String userinfo_times;
    private ArrayList<String> userinfo_items=new ArrayList<String>();//等级标签
    private ArrayList<Integer> items_num=new ArrayList<>();//每个item的个数
    private int userinfo_degree;
    private String userinfo_aim;
    private String showitem;
    private String showaim;

    /**
     * Indexed by the degree number from the reply; it has 38 names, so a degree must lie in 0..37.
     * getconditions and degreebgcolor also hold 38 entries each, matched to these names by index.
     */
    public static String[] degreenames={"本人","潜力股","青铜股东","白银股东","黄金股东",//5
            "灰色字体","蓝色字体","紫色字体","红色字体","金色字体",//10
            "写作新人","写作能手","写作精英","作家",//14
            "烹饪学徒","烹饪能手","烹饪精英","烹饪大师",//18
            "编程新人","编程能手","编程精英","编程大师",//22
            "跑步新人","跑步能手","跑步精英","健康大使",//26
            "绘画新手","绘画能手","绘画精英","画家",//30
            "书法新人","书法能手","书法精英","书法家",//34
            "音乐新人","音乐能手","音乐精英","歌唱家"//38
    },getconditions={
            "此标志说明排行榜中是本人，仅自己可见。",
            "无需换取，已经拥有。",
            "一个赞。",
            "一个硬币。",
            "两个硬币。",
            "默认的，学习加练习小时数小于等于30小时。",
            "学习加练习小时数大于等于30小时。",
            "学习加练习小时数大于等于60小时。",
            "学习加练习小时数大于等于90小时。",
            "学习加练习小时数大于等于120小时。",
            "坚持写1章小说并且在正规网文平台发布。",
            "坚持写10章小说并且在正规网文平台发布。",
            "坚持写20章小说并且在正规网文平台发布。",
            "坚持写30章小说并且在正规网文平台发布。",
            "记录1个自己制作美食的过程，并发布在正规短视频平台。",
            "记录10个自己制作美食的过程，并发布在正规短视频平台。",
            "记录20个自己制作美食的过程，并发布在正规短视频平台。",
            "记录30个自己制作美食的过程，并发布在正规短视频平台。",
            "编程过程中写1个博客，并发布在正规博客平台。",
            "编程过程中写10个博客，并发布在正规博客平台。",
            "编程过程中写20个博客，并发布在正规博客平台。",
            "编程过程中写30个博客，并发布在正规博客平台。",
            "跑步1000米1天，并用正规锻炼APP记录。",
            "跑步1000米10天，并用正规锻炼APP记录。",
            "跑步1000米20天，并用正规锻炼APP记录。",
            "跑步1000米30天，并用正规锻炼APP记录。",
            "记录自己的画出1份作品，并发布正规短视频平台，建议参考Up主wlop-。",
            "记录自己的画出10份作品，并发布正规短视频平台，建议参考Up主wlop-。",
            "记录自己的画出20份作品，并发布正规短视频平台，建议参考Up主wlop-。",
            "记录自己的画出30份作品，并发布正规短视频平台，建议参考Up主wlop-。",
            "记录1个自己写字的视频，并发布正规短视频平台，建议参考Up主祁么么mo。",
            "记录10个自己写字的视频，并发布正规短视频平台，建议参考Up主祁么么mo。",
            "记录20个自己写字的视频，并发布正规短视频平台，建议参考Up主祁么么mo。",
            "记录30个自己写字的视频，并发布正规短视频平台，建议参考Up主祁么么mo。",
            "记录1个自己唱歌的音频或视频，并发布正规音乐或短视频平台。",
            "记录10个自己唱歌的音频或视频，并发布正规音乐或短视频平台。",
            "记录20个自己唱歌的音频或视频，并发布正规音乐或短视频平台。",
            "记录30个自己唱歌的音频或视频，并发布正规音乐或短视频平台。"
    };
    /**
     * Color resource ids rather than color values; they are resolved through the activity's
     * resources when the degree label is drawn.
     */
    private int[] degreebgcolor={R.color.grey,R.color.grey,R.color.coppery,R.color.silver,R.color.gold,//本人、潜力股、铜银金
            R.color.grey,R.color.grey,R.color.coppery,R.color.silver,R.color.gold,//各色字体
            R.color.blue,R.color.purple,R.color.red,R.color.gold,//蓝紫红金
            R.color.blue,R.color.purple,R.color.red,R.color.gold,//蓝紫红金
            R.color.blue,R.color.purple,R.color.red,R.color.gold,//蓝紫红金
            R.color.blue,R.color.purple,R.color.red,R.color.gold,//蓝紫红金
            R.color.blue,R.color.purple,R.color.red,R.color.gold,//蓝紫红金
            R.color.blue,R.color.purple,R.color.red,R.color.gold,//蓝紫红金
            R.color.blue,R.color.purple,R.color.red,R.color.gold//蓝紫红金
    };
    /**
     * Used to inflate the dialog, build it, run code on the UI thread and find the app's files
     * directory, so it must be an Activity rather than a plain Context.
     */
    private Activity context=null;
    /**
     * Parallel to the list's rows; the clicked position picks the user id from here.
     */
    private ArrayList<String> userids=null;
    /**
     * Which of the two handlers is set depends on the constructor used; the other stays null, and
     * show sends to whichever one is set.
     */
    private fourFragment.MyHandler handler=null;
    private RankPage.MyHandler handler2=null;

    public RankItemClickListener(Activity context, ArrayList<String> userids, RankPage.MyHandler handler2) {
        this.context = context;
        this.userids = userids;
        this.handler2 = handler2;
    }

    public RankItemClickListener(Activity context, ArrayList<String> userids, fourFragment.MyHandler handler) {
        this.context = context;
        this.userids = userids;
        this.handler = handler;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A fresh layout is inflated on each click, and the lambda below captures its views, so
        // overlapping clicks each fill their own dialog.
        View infolayout= View.inflate(context,R.layout.showuserinfo,null);
        ImageView portrait=infolayout.findViewById(R.id.portrait);
        TextView userid=infolayout.findViewById(R.id.userid);
        TextView nickname=infolayout.findViewById(R.id.nickname);
        TextView times=infolayout.findViewById(R.id.times);
        TextView degree=infolayout.findViewById(R.id.degree);
        TextView aim=infolayout.findViewById(R.id.aim);
        GridView itemsgrid=infolayout.findViewById(R.id.itemsgrid);
        TextView showitemtitle=infolayout.findViewById(R.id.showitemtitle);

        // The dialog is filled on the main thread once the lookup thread has the user's info and
        // portrait, so the main thread never waits for the network.
        String theid=userids.get(position);
        // The runnable is not run on the worker thread; the thread posts it with runOnUiThread
        // only after the reply is parsed and the portrait download has finished.
        GetRankListUserInfoThread getRankListUserInfoThread=new GetRankListUserInfoThread(theid,() -> {
            // The network round trip can outlast the activity, and a dialog can't be shown on a
            // finished or destroyed activity.
            if(context.isFinishing()||context.isDestroyed()) {
                return;//页面已经离开，不再弹出
            }
            userid.setText("ID: "+theid);
            nickname.setText(userinfo_nickname);
            times.setText(userinfo_times);
            // showitem is read with equals, so a reply missing "showitem" throws here; showaim
            // below uses the null-tolerant form.
            if(showitem.equals("0")) {
                itemsgrid.setVisibility(View.GONE);
                showitemtitle.setVisibility(View.GONE);
            }
            // The adapter receives the listener's own list objects, which the next click clears
            // and refills.
            GridAdapter adapter=new GridAdapter(context,userinfo_items,items_num);
            itemsgrid.setAdapter(adapter);
            // With a degree of 3, the label reads degreenames[3] on the color degreebgcolor[3]. A
            // missing "degree" key yields 0, which selects the first entry.
            degree.setText(degreenames[userinfo_degree]);
            degree.setBackgroundColor(context.getResources().getColor(degreebgcolor[userinfo_degree]));
            Log.d("看看showaim",showaim);
            // The aim text is hidden only when the reply sends "0"; a missing key leaves showaim
            // null, and the aim is then shown.
            if("0".equals(showaim)) {
                aim.setText("已锁定！");
                aim.setGravity(Gravity.CENTER);
            }
            else aim.setText(userinfo_aim);
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setView(infolayout)
                    .create();
            alertDialog.show();
            // The window only exists once the dialog has been created and shown, so its background
            // is set after show().
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.diarybg);

            // obj carries a two-element Object[]: the portrait ImageView first and the account
            // second. The receiving handler gets the view to fill together with whose portrait it
            // is.
            Message message = new Message();
            message.what=fourFragment.PORTRAIT;
            message.obj=new Object[]{portrait,userinfo_account};
            if(handler!=null) handler.sendMessage(message);
            else handler2.sendMessage(message);
        });
        getRankListUserInfoThread.start();
    }

    /**
     * Runs the request off the main thread and writes the results into the listener's fields,
     * then fetches the portrait and hands show, which reads those fields, to the main thread.
     */
    class GetRankListUserInfoThread extends Thread{
        String id;
        Runnable show;
        public GetRankListUserInfoThread(String id,Runnable show){ this.id=id; this.show=show;}
        public void run(){
            // The socket is created outside the try block so that finally can close it on every
            // path, including a failed connect.
            Socket socket=new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);//远程服务器的ip和端口号
            try {
                // connect throws if the server isn't reached within ForInet.delayMilli
                // milliseconds, and that exception ends in the toast below.
                socket.connect(isa, ForInet.delayMilli);//连接服务器，超3秒抛出异常
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The user id is wrapped between two copies of the same protocol marker, and
                // println ends the request with a line terminator.
                String msg = ForInet.GetRankListUserInfoProtocol + id + ForInet.GetRankListUserInfoProtocol;
                ps.println(msg);
                // The reply is one line; ForInet.getRealMsg unwraps it before parsing, and a
                // connection closed without a line is an IOException.
                com.alibaba.fastjson.JSONObject object = JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));//对用户信息进行处理
                // fastjson's getString returns null for an absent key, so a missing nickname,
                // times or aim is passed to the views as null.
                userinfo_account = object.getString("account");
                userinfo_nickname = object.getString("nickname");
                userinfo_times = object.getString("times");
                // Each JSON array is re-serialized and parsed again to get typed String and
                // Integer lists. The lists are cast to ArrayList so they can be used with addAll.
                ArrayList<String> itemstag = (ArrayList<String>) JSON.parseArray(object.getJSONArray("items").toJSONString(), String.class);
                ArrayList<Integer> itemsnum = (ArrayList<Integer>) JSON.parseArray(object.getJSONArray("itemsnum").toJSONString(), Integer.class);
                Log.d("itemstag的size是",itemstag.size()+"");
                // Both lists are cleared before filling so that the previous click's items don't
                // remain. items_num is filled only together with the item tags, keeping the two
                // lists aligned by index.
                userinfo_items.clear();
                items_num.clear();
                if(itemstag.size()!=0) {
                    userinfo_items.addAll(itemstag);
                    items_num.addAll(itemsnum);
                }

                // getIntValue returns 0 for an absent key, which selects the first entry of
                // degreenames.
                userinfo_degree = object.getIntValue("degree");
                userinfo_aim = object.getString("aim");
                showitem=object.getString("showitem");
                showaim=object.getString("showaim");

                // The portrait is fetched into the app files directory first, so the handler gets
                // its message once the file is there.
                LoadPicture loadPicture=new LoadPicture(userinfo_account,null,context.getApplication().getFilesDir().getAbsolutePath());
                loadPicture.start();
                // join blocks this worker, not the UI thread, until the download ends. An
                // interrupt while waiting lands in the catch below.
                loadPicture.join();
                context.runOnUiThread(show);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                // The toast is posted to the UI thread because a Toast must be created on a thread
                // that has a Looper.
                context.runOnUiThread(() -> Toast.makeText(context,"请求信息失败！",Toast.LENGTH_SHORT).show());
            } finally {
                try {
                    // Closing the socket also closes the print stream and reader built on its
                    // streams.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
