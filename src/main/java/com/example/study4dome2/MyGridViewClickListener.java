/*
 * Handles a tap on a timetable cell. It shows the current titles as a choice list, then starts
 * GiveClassTableThread with the cell position, the chosen title, the account and the time. Its
 * MyHandler, also used by the long-click listener, turns a what 1 reply into an optional toast and
 * a forced reload of the timetable.
 */
package com.example.study4dome2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

//点击课表的格子：选择一个学习项目放进去
public class MyGridViewClickListener implements AdapterView.OnItemClickListener {
    private ArrayList<String> titles;
    private FragmentActivity activity;
    private String time;
    private String account;
    private MyHandler handler;

    public MyGridViewClickListener(ArrayList<String> titles, FragmentActivity activity, String time, String account,
                                   SwipeRefreshLayout swipeRefreshLayout, SwipeRefreshLayout.OnRefreshListener refreshListener) {
        this.titles = titles;
        this.activity = activity;
        this.time = time;
        this.account = account;
        this.handler = new MyHandler(activity, swipeRefreshLayout, refreshListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Titles are copied into an array at click time, and both the dialog and the lambda use
        // that one array, so which indexes the item that was actually shown.
        String[] items = titles.toArray(new String[0]);
        new AlertDialog.Builder(activity).setTitle("选择学习项目")
                .setItems(items, (dialog, which) -> new GiveClassTableThread(position, items[which], account, time, handler).start())
                .show();
    }

    //显示结果，并刷新课表
    public static class MyHandler extends Handler {
        WeakReference<Activity> weakReference;
        SwipeRefreshLayout swipeRefreshLayout;
        SwipeRefreshLayout.OnRefreshListener refreshListener;

        public MyHandler(Activity activity, SwipeRefreshLayout swipeRefreshLayout, SwipeRefreshLayout.OnRefreshListener refreshListener) {
            weakReference = new WeakReference<>(activity);
            this.swipeRefreshLayout = swipeRefreshLayout;
            this.refreshListener = refreshListener;
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = weakReference.get();
            // Other what codes are ignored, and obj is toasted only when present.
            if (activity != null && msg.what == 1) {
                if (msg.obj != null) {
                    Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                // setRefreshing(true) only shows the spinner and does not call the listener, so
                // onRefresh is invoked directly to reload the data.
                swipeRefreshLayout.setRefreshing(true);
                refreshListener.onRefresh();
            }
        }
    }
}
