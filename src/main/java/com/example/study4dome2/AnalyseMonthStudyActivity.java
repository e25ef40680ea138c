/*
 * Shows a one-month study report. onCreate reads account and date from the starting Intent and
 * binds the report's text views. It then starts GetAnalyseMonthDataThread with those two values
 * and the activity's handler. MyHandler receives the reply on the main thread. A what of 3 shows a
 * retry toast; a what of 2 carries a fastjson JSONObject whose figures are written into the views
 * with their units, followed by five suggestion strings. The handler reaches the activity only
 * through a weak reference, so a reply that arrives after the activity is gone changes nothing.
 */
package com.example.study4dome2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.Thread.GetAnalyseMonthDataThread;
import com.example.study4dome2.utils.Tools;

import java.lang.ref.WeakReference;

public class AnalyseMonthStudyActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences sharedPreferences;
    /**
     * Both account and date come from Intent extras and go unchanged to the fetch thread; date is
     * also the title until a successful reply replaces it.
     */
    String account;
    String date;
    private ImageView backicon;
    private TextView title;
    private TextView daynum;
    private TextView daynumrate;
    private TextView daynummean;
    private TextView meanlearntime;
    private TextView meanlearntimerate;
    private TextView meanlearntimemean;
    private TextView healthytime;
    private TextView healthytimerate;
    private TextView healthytimemean;
    private TextView knowledgetime;
    private TextView knowledgetimerate;
    private TextView knowledgetimemean;
    private TextView techtime;
    private TextView techtimerate;
    private TextView techtimemean;
    private TextView daynumsuggest;
    private TextView meantimesuggest;
    private TextView healthysuggest;
    private TextView knowledgesuggest;
    private TextView techsuggest;
    private TextView comment;
    /**
     * Created during construction on the main thread, so messages posted by the fetch thread are
     * handled there.
     */
    MyHandler handler = new MyHandler(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("study4login", MODE_PRIVATE);
        Tools.setTheme(this,sharedPreferences);
        setContentView(R.layout.activity_analyse_month_study);
        Tools.setOrientation(this,sharedPreferences);

        Intent intent =getIntent();
        account = intent.getStringExtra("account");
        date = intent.getStringExtra("date");

        backicon = findViewById(R.id.back);
        title = findViewById(R.id.title);
        daynum = findViewById(R.id.daynum);
        daynumrate = findViewById(R.id.daynumrate);
        daynummean = findViewById(R.id.daynummean);
        meanlearntime = findViewById(R.id.meanlearntime);
        meanlearntimerate = findViewById(R.id.meanlearntimerate);
        meanlearntimemean = findViewById(R.id.meanlearntimemean);
        healthytime = findViewById(R.id.healthytime);
        healthytimerate = findViewById(R.id.healthytimerate);
        healthytimemean = findViewById(R.id.healthytimemean);
        knowledgetime = findViewById(R.id.knowledgetime);
        knowledgetimerate = findViewById(R.id.knowledgetimerate);
        knowledgetimemean = findViewById(R.id.knowledgetimemean);
        techtime = findViewById(R.id.techtime);
        techtimerate = findViewById(R.id.techtimerate);
        techtimemean = findViewById(R.id.techtimemean);
        daynumsuggest = findViewById(R.id.daynumsuggest);
        meantimesuggest = findViewById(R.id.meantimesuggest);
        healthysuggest = findViewById(R.id.healthysuggest);
        knowledgesuggest = findViewById(R.id.knowledgesuggest);
        techsuggest = findViewById(R.id.techsuggest);
        comment = findViewById(R.id.comment);
        // The bare date stays as the title if the reply is an error or never arrives.
        title.setText(date);
        // Started only after every view field is bound, because the handler writes to those fields
        // when the reply comes in.
        new GetAnalyseMonthDataThread(account,date,handler).start();
        backicon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back){
            finish();
        }
    }
    Toast toast;
    /**
     * One Toast is reused, so repeated calls change its text and show it again instead of creating
     * a new Toast each time.
     */
    public void showMsg(String str) {
        if (toast == null) {
            toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        } else {
            toast.setText(str);
        }
        toast.show();
    }
    public static class MyHandler extends Handler {
        WeakReference<AnalyseMonthStudyActivity> weakReference = null;
        public MyHandler(AnalyseMonthStudyActivity activity){
            weakReference = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {

            // Null once the activity has been collected; the message is then dropped without
            // touching any view.
            AnalyseMonthStudyActivity activity = weakReference.get();
            if(activity != null){
                switch (msg.what){
                    // On failure no view is changed, so the titles and placeholders from the
                    // layout stay as they were.
                    case 3:
                        //出错了，请重试
                        activity.showMsg("出错了，请重试！");
                        break;
                    // fastjson's getIntValue and getDoubleValue give 0 for a missing key, so an
                    // absent figure shows as 0 rather than failing.
                    case 2:
                        JSONObject inobject = (JSONObject) msg.obj;
                        int studentnum = inobject.getIntValue("studentnum");//多少个同学和你一起
                        int daynum = inobject.getIntValue("daynum");//这个月的学习天数

                        // 数值统一保留一位小数
                        double daynumrate = inobject.getDoubleValue("daynumrate");
                        // Math.round(x*10)/10.0, for example 2.25 → 22.5 → 23 → 2.3. Dividing by
                        // 10.0 keeps the result a double; dividing by 10 would truncate to a whole
                        // number.
                        daynumrate = Math.round(daynumrate*10)/10.0;;
                        double daynummean = inobject.getDoubleValue("daynummean");
                        daynummean = Math.round(daynummean*10)/10.0;;

                        double meanlearntime = inobject.getDoubleValue("meanlearntime");//日均学习时长
                        meanlearntime = Math.round(meanlearntime*10)/10.0;;
                        double meanlearntimerate = inobject.getDoubleValue("meanlearntimerate");
                        meanlearntimerate = Math.round(meanlearntimerate*10)/10.0;;
                        double meanlearntimemean = inobject.getDoubleValue("meanlearntimemean");
                        meanlearntimemean = Math.round(meanlearntimemean*10)/10.0;;

                        double healthytime = inobject.getDoubleValue("healthytime");//本月健康生活栏目学习时长
                        healthytime = Math.round(healthytime*10)/10.0;;
                        double healthytimerate = inobject.getDoubleValue("healthytimerate");
                        healthytimerate = Math.round(healthytimerate*10)/10.0;;
                        double healthytimemean = inobject.getDoubleValue("healthytimemean");
                        healthytimemean = Math.round(healthytimemean*10)/10.0;;

                        double knowledgetime = inobject.getDoubleValue("knowledgetime");//本月科学文化栏目学习时长
                        knowledgetime = Math.round(knowledgetime*10)/10.0;;
                        double knowledgetimerate = inobject.getDoubleValue("knowledgetimerate");
                        knowledgetimerate = Math.round(knowledgetimerate*10)/10.0;;
                        double knowledgetimemean = inobject.getDoubleValue("knowledgetimemean");
                        knowledgetimemean = Math.round(knowledgetimemean*10)/10.0;;

                        double techtime = inobject.getDoubleValue("techtime");//本月科学技术栏目学习时长
                        techtime = Math.round(techtime*10)/10.0;;
                        double techtimerate = inobject.getDoubleValue("techtimerate");
                        techtimerate = Math.round(techtimerate*10)/10.0;;
                        double techtimemean = inobject.getDoubleValue("techtimemean");
                        techtimemean = Math.round(techtimemean*10)/10.0;;

                        // getString gives null for a missing key, and TextView.setText shows null
                        // as empty text.
                        String daynumsuggest = inobject.getString("daynumsuggest");
                        String meantimesuggest = inobject.getString("meantimesuggest");
                        String healthysuggest = inobject.getString("healthysuggest");
                        String knowledgesuggest = inobject.getString("knowledgesuggest");
                        String techsuggest = inobject.getString("techsuggest");

                        // Overwrites the plain date set in onCreate with the date plus the number
                        // of fellow users.
                        activity.title.setText(activity.date+"有"+studentnum+"个小伙伴陪你进步");
                        // daynum is an int and prints as "12". The doubles below always print with
                        // a decimal, so 3.0 shows as "3.0", not "3".
                        activity.daynum.setText(daynum+"天");
                        activity.daynumrate.setText(daynumrate+"%"+"的用户");
                        activity.daynummean.setText(daynummean+"天");
                        activity.meanlearntime.setText(meanlearntime+"小时");
                        activity.meanlearntimerate.setText(meanlearntimerate+"%"+"的用户");
                        activity.meanlearntimemean.setText(meanlearntimemean+"小时");
                        activity.healthytime.setText(healthytime+"小时");
                        activity.healthytimerate.setText(healthytimerate+"%"+"用户");
                        activity.healthytimemean.setText(healthytimemean+"小时");
                        activity.knowledgetime.setText(knowledgetime+"小时");
                        activity.knowledgetimerate.setText(knowledgetimerate+"%"+"用户");
                        activity.knowledgetimemean.setText(knowledgetimemean+"小时");
                        activity.techtime.setText(techtime+"小时");
                        activity.techtimerate.setText(techtimerate+"%"+"用户");
                        activity.techtimemean.setText(techtimemean+"小时");
                        activity.daynumsuggest.setText(daynumsuggest);
                        activity.meantimesuggest.setText(meantimesuggest);
                        activity.healthysuggest.setText(healthysuggest);
                        activity.knowledgesuggest.setText(knowledgesuggest);
                        activity.techsuggest.setText(techsuggest);


                        break;
                }
            }
        }
    }
}
