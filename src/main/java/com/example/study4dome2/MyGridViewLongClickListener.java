/*
 * Long-pressing a timetable cell sends 休息 for that position straight to GiveClassTableThread
 * without a dialog. It reuses the click listener's handler type for the toast and the refresh.
 */
package com.example.study4dome2;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

//长按课表的格子：清空为休息
public class MyGridViewLongClickListener implements AdapterView.OnItemLongClickListener {
    private String time;
    private String account;
    private MyGridViewClickListener.MyHandler handler;

    public MyGridViewLongClickListener(FragmentActivity activity, String time, String account,
                                       SwipeRefreshLayout swipeRefreshLayout, SwipeRefreshLayout.OnRefreshListener refreshListener) {
        this.time = time;
        this.account = account;
        this.handler = new MyGridViewClickListener.MyHandler(activity, swipeRefreshLayout, refreshListener);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        new GiveClassTableThread(position, "休息", account, time, handler).start();
        // Returning true consumes the long press, so the item click does not fire as well.
        return true;
    }
}
