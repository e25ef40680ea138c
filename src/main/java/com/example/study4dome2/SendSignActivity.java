/*
 * Loads the data for a medal-gifting screen and shows it. The screen has one year entry, one month
 * entry and a list of honor rows. onCreate builds the views, attaches HonorListAdapter and starts
 * GetSendSignDataThread with the handler. The thread's message reaches MyHandler on the UI thread.
 * On success (what 2), the handler fills the four year/month TextViews, replaces the three
 * parallel lists the adapter reads, and asks the list to redraw. On failure (what 3), it shows a
 * toast through showMsg.
 */
package com.example.study4dome2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.Thread.GetSendSignDataThread;
import com.example.study4dome2.utils.Tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

//这是赠送勋章的活动
public class SendSignActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backicon, yearpic, monthpic;
    private TextView yearnickname, yeardesc, monthnickname, monthdesc;
    private ListView honorlist;

    /**
     * Reads signids, nicknames and descs straight from this activity, so swapping those fields and
     * calling notifyDataSetChanged is enough to refresh the list.
     */
    HonorListAdapter adapter;

    /**
     * These three lists are parallel: index i of each describes row i. getCount follows signids,
     * so nicknames and descs must be at least as long. Each signids value is an index into
     * House.signs.
     */
    ArrayList<Integer> signids = new ArrayList<>();
    ArrayList<String> nicknames = new ArrayList<>();
    ArrayList<String> descs = new ArrayList<>();

    SharedPreferences sharedPreferences;

    /**
     * Built as a field initializer while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread and may touch views.
     */
    MyHandler handler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("study4login", Context.MODE_PRIVATE);
        // The theme is applied before setContentView because it has to be set before the layout is
        // inflated.
        Tools.setTheme(this, sharedPreferences);

        setContentView(R.layout.activity_send_sign);

        Tools.setOrientation(this, sharedPreferences);

        backicon = findViewById(R.id.back);
        yearpic = findViewById(R.id.yearpic);
        yearnickname = findViewById(R.id.yearnickname);
        yeardesc = findViewById(R.id.yeardesc);
        monthpic = findViewById(R.id.monthpic);
        monthnickname = findViewById(R.id.monthnickname);
        monthdesc = findViewById(R.id.monthdesc);
        honorlist = findViewById(R.id.honorlist);

        backicon.setOnClickListener(this);

        adapter = new HonorListAdapter();
        honorlist.setAdapter(adapter);

        // Started only after the adapter is attached, because the success message calls
        // adapter.notifyDataSetChanged.
        new GetSendSignDataThread(handler).start();

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            finish();
        }
    }

    class HonorListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return signids.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each call inflates a new row and binds row i from the three lists. A signids value
            // outside the bounds of House.signs throws here.
            Holder holder = new Holder();
            view = View.inflate(SendSignActivity.this, R.layout.listitem_sendsign, null);
            holder.pic = view.findViewById(R.id.pic);
            holder.nickname = view.findViewById(R.id.nickname);
            holder.desc = view.findViewById(R.id.desc);
            view.setTag(holder);
            holder.pic.setImageResource(House.signs[signids.get(i)]);
            holder.nickname.setText(nicknames.get(i));
            holder.desc.setText(descs.get(i));
            return view;
        }

        class Holder {
            GifImageView pic;
            TextView nickname, desc;
        }
    }

    /**
     * Static with a weak reference, so a pending message does not keep the activity alive. Once
     * the activity has been collected, get returns null and the message is dropped.
     */
    public static class MyHandler extends Handler {

        WeakReference<SendSignActivity> weakReference;

        public MyHandler(SendSignActivity sendSignActivity) {
            weakReference = new WeakReference<>(sendSignActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            SendSignActivity sendSignActivity = weakReference.get();
            if (sendSignActivity != null) {
                switch (msg.what) {
                    // Message 2 carries a JSONObject with four strings and the arrays signids,
                    // nicknames and descs. Each array is parsed into a new list that replaces the
                    // old field, rather than being merged into it.
                    case 2: {
                        JSONObject inobject = (JSONObject) msg.obj;
                        String yearnickname = inobject.getString("yearnickname"),
                                yeardesc = inobject.getString("yeardesc"),
                                monthnickname = inobject.getString("monthnickname"),
                                monthdesc = inobject.getString("monthdesc");
                        sendSignActivity.yearnickname.setText(yearnickname);
                        sendSignActivity.yeardesc.setText(yeardesc);
                        sendSignActivity.monthnickname.setText(monthnickname);
                        sendSignActivity.monthdesc.setText(monthdesc);
                        sendSignActivity.signids = (ArrayList<Integer>) JSON.parseArray(inobject.getJSONArray("signids").toJSONString(), Integer.class);
                        sendSignActivity.nicknames = (ArrayList<String>) JSON.parseArray(inobject.getJSONArray("nicknames").toJSONString(), String.class);
                        sendSignActivity.descs = (ArrayList<String>) JSON.parseArray(inobject.getJSONArray("descs").toJSONString(), String.class);
                        sendSignActivity.adapter.notifyDataSetChanged();
                    }
                    break;
                    // Message 3 means the load failed; only a toast is shown and the lists stay as
                    // they were.
                    case 3:
                        sendSignActivity.showMsg("出错了，请重试！");
                        break;
                }
            }
        }
    }

    Toast toast;

    /**
     * One Toast is kept and reused, so a second message replaces the text of the toast already
     * shown instead of queueing another one.
     */
    public void showMsg(String msg) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }
}
