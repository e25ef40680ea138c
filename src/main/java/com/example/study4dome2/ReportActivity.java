/*
 * Monthly report. GetMonthReportThread fetches months and study hours for the saved account and
 * hands them to MyHandler. The handler fills two parallel lists shown through threeFragment's
 * adapter. Tapping a row opens AnalyseMonthStudyActivity with the account and that row's month as
 * date.
 */
package com.example.study4dome2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.Thread.GetMonthReportThread;
import com.example.study4dome2.utils.Tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

//月报：每个月的学习小时，点击进入该月的分析
public class ReportActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Parallel lists: position i in both is one month row, and the click lambda reads months by
     * that same position.
     */
    ArrayList<String> months = new ArrayList<>();
    ArrayList<String> hours = new ArrayList<>();
    threeFragment.MyListAdapter adapter;
    MyHandler handler = new MyHandler(this);
    String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences("study4login", Context.MODE_PRIVATE);
        Tools.setTheme(this, sharedPreferences);
        setContentView(R.layout.activity_report);
        Tools.setOrientation(this, sharedPreferences);
        account = sharedPreferences.getString("account", "");

        findViewById(R.id.back).setOnClickListener(this);
        ListView monthlist = findViewById(R.id.monthlist);
        adapter = new threeFragment.MyListAdapter(this, months, hours);
        monthlist.setAdapter(adapter);
        monthlist.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, AnalyseMonthStudyActivity.class);
            intent.putExtra("account", account);
            intent.putExtra("date", months.get(position));
            startActivity(intent);
        });
        new GetMonthReportThread(account, handler).start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    static class MyHandler extends Handler {
        WeakReference<ReportActivity> weakReference;

        public MyHandler(ReportActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ReportActivity activity = weakReference.get();
            // Only what 2 is handled. Hours get a 小时 suffix for display, so 12 is shown as 12小时.
            // Months are kept as received because they are passed on as the date.
            if (activity != null && msg.what == 2) {
                JSONObject object = (JSONObject) msg.obj;
                activity.months.addAll(JSON.parseArray(object.getJSONArray("months").toJSONString(), String.class));
                for (String hour : JSON.parseArray(object.getJSONArray("hours").toJSONString(), String.class)) {
                    activity.hours.add(hour + "小时");
                }
                activity.adapter.notifyDataSetChanged();
            }
        }
    }
}
