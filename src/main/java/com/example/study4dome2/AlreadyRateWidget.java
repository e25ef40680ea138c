/*
 * Refreshes the home-screen widget twice a second from shared preferences. An update broadcast
 * makes onReceive start a 500 ms TimerTask on the Timer's own thread. Each tick rolls the stored
 * day over when the date changes, reads the counts and sends them as a two-string Message to
 * MyHandler. MyHandler builds RemoteViews and pushes them to the widgets of this provider. The
 * handler reads the context and appWidgetManager fields through its weak reference, so onReceive
 * must set them before the timer's first tick.
 */
package com.example.study4dome2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.example.study4dome2.utils.MyDateTimeHelper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * App widget that shows today's done and remaining counts from the "alreadys" preference, kept as
 * "done▼total" under the "study4login" store.
 */
public class AlreadyRateWidget extends AppWidgetProvider {

    /**
     * Set in onUpdate and again in onReceive; MyHandler uses it for the package name and the
     * ComponentName.
     */
    private Context context;
    private AppWidgetManager appWidgetManager;
    private static Timer timer = new Timer();//每次广播都是新的实例，所以定时器只留一个
    /**
     * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
     * that creates this provider instance. Being a static nested class with a weak reference, it
     * does not keep the instance alive.
     */
    private MyHandler handler = new MyHandler(new WeakReference<>(this));
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //桌面控件刷新广播主动调用的方法
        System.out.println("--onUpdate--");
        this.appWidgetManager = appWidgetManager;
        this.context = context;
    }

    //接受广播，收到更新广播时定时刷新控件
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("桌面控件","接受到广播"+intent.getAction());
        this.context = context;
        appWidgetManager=AppWidgetManager.getInstance(context);
        // Only the update action starts a timer; any other broadcast goes straight to the
        // superclass dispatch below.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
        {//在这里刷新已完成评分提醒的描述

            SharedPreferences sharedPreferences = context.getSharedPreferences("study4login",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Each update broadcast cancels the Timer started by the one before and starts a new
            // one, so only one keeps ticking.
            timer.cancel();
            timer = new Timer();
            // An initial delay of 0 and a period of 500 ms mean the first refresh runs at once,
            // then every half second until the next update broadcast or onDisabled cancels it.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 291;

                    String today = MyDateTimeHelper.getToday();
                    String wedgetsaveday = sharedPreferences.getString("wedgetsaveday","");

                    // First tick ever: no day is stored yet, so today is saved and the counts
                    // start as zero done out of zero.
                    if(wedgetsaveday.equals("")){

                        editor.putString("wedgetsaveday",today);
                        editor.putString("alreadys","0▼"+"0");//任务完成0▼▼还剩0
                        editor.commit();
                    }else {
                        // On a new date, yesterday's "3▼10" becomes "0▼10": the done part resets
                        // and the total in temp[1] is kept.
                        if(!wedgetsaveday.equals(today)){
                            //如果保存的日期不等于now说明跨天了，那么就要变0，因为昨天完成过了，先保存新日子，后改.

                            editor.putString("wedgetsaveday",today);
                            String[] temp = sharedPreferences.getString("alreadys","").split("▼");

                            editor.putString("alreadys","0▼"+temp[1]);
                            editor.commit();
                        }
                    }
                    // Read after commit, so it sees the values written above. The stored value
                    // needs two ▼-separated parts; "3▼10" gives done "3" and total "10".
                    String[] alreadys = sharedPreferences.getString("alreadys","").split("▼");

                    Log.d("桌面控件","onupdate"+alreadys[0]+":"+alreadys[1]);

                    msg.obj = new String[]{alreadys[0], alreadys[1]};

                    handler.sendMessage(msg);
                }
            }, 0, 500);
        }
        super.onReceive(context, intent);
    }

    //最后一个控件被移除时停止刷新
    @Override
    public void onDisabled(Context context) {
        // The timer is static, so this stops whatever timer was most recently scheduled by any
        // instance.
        timer.cancel();
        super.onDisabled(context);
    }

    /**
     * Posts the counts to the widget on the thread that owns this Handler; a count left over from
     * a provider whose timer was cancelled and that is gone is dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<AlreadyRateWidget> alreadyRateWidget;
        private SharedPreferences sharedPreferences;

        public MyHandler(WeakReference<AlreadyRateWidget> alreadyRateWidget) {
            this.alreadyRateWidget = alreadyRateWidget;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what value, or ones that arrive after the provider has been
            // collected, are ignored.
            if(msg.what == 291 && alreadyRateWidget.get() != null){
                //实例化要修改的视图
                RemoteViews views = new RemoteViews(alreadyRateWidget.get().context.getPackageName(), R.layout.already_rate_widget);

                String[] strs = (String[]) msg.obj;

                views.setTextViewText(R.id.done,strs[0]);
                // With "3" and "10" this shows 7; both parts must parse as integers.
                views.setTextViewText(R.id.notdone,Integer.parseInt(strs[1])-Integer.parseInt(strs[0])+"");//还剩 = 总数 - 已完成
                // Red only when the done text is exactly "0"; any other value, "00" included, is
                // set to black.
                if(strs[0].equals("0")){
                    views.setTextColor(R.id.done, Color.RED);
                }else {
                    views.setTextColor(R.id.done, Color.BLACK);
                }
                ComponentName componentName = new ComponentName(alreadyRateWidget.get().context, AlreadyRateWidget.class);
                // Replaces the views of every widget of this provider with one RemoteViews, using
                // the manager stored by the instance that scheduled the timer.
                alreadyRateWidget.get().appWidgetManager.updateAppWidget(componentName, views);
            }

            super.handleMessage(msg);
        }
    }
}
