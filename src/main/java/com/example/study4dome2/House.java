/*
 * Shows the user's signs in a grid and lets the user pick one. On start, a background thread asks
 * the server for the account's sign types and selection flags. It hands both lists to the main
 * thread through MyHandler and then asks the handler to refresh the grid. Tapping a cell sends
 * that cell's type to the server, and a success reply starts the same fetch again. Leaving by the
 * back icon or the back key finishes with result code 2 and a change extra, which is 1 once any
 * change has succeeded and 0 otherwise.
 */
package com.example.study4dome2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class House extends AppCompatActivity implements View.OnClickListener {

    /**
     * Drawable for each sign type; the type numbers from the server index this array directly, so
     * they must lie in 0..37.
     */
    public static int[] signs = {R.drawable.star, R.drawable.wu, R.drawable.tonggudong, R.drawable.yingudong, R.drawable.goldgudong,
            R.drawable.greyfont, R.drawable.blue, R.drawable.purplefont, R.drawable.redfont, R.drawable.goldfont,
            R.drawable.write1,R.drawable.write2,R.drawable.write3,R.drawable.write4,
            R.drawable.cook1,R.drawable.cook2,R.drawable.cook3,R.drawable.cook4,
            R.drawable.program1,R.drawable.program2,R.drawable.program3,R.drawable.program4,
            R.drawable.run1,R.drawable.run2,R.drawable.run3,R.drawable.run4,
            R.drawable.draw1,R.drawable.draw2,R.drawable.draw3,R.drawable.draw4,
            R.drawable.pan1,R.drawable.pan2,R.drawable.pan3,R.drawable.pan4,
            R.drawable.music1,R.drawable.music2,R.drawable.music3,R.drawable.music4};

    private GridViewAdapter gridViewAdapter;
    SharedPreferences sharedPreferences;
    /**
     * types and selected are parallel: entry i of selected is 1 when cell i shows the selection
     * marker.
     */
    private ArrayList<Integer> types=new ArrayList<>();
    private ArrayList<Integer> selected=new ArrayList<>();
    private ImageView back;
    private TextView title;
    private GridView gridView;
    private String account;
    private static final int SETVALUE=1;
    private static final int RESULT=2;
    /**
     * Returned to the caller; set to 1 after the first successful change and never reset.
     */
    private int change=0;
    /**
     * Built while the activity is constructed on the main thread, so its messages and posted
     * runnables run on that thread.
     */
    MyHandler handler=new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences=getSharedPreferences("study4login", MODE_PRIVATE);
        Tools.setTheme(this,sharedPreferences);
        setContentView(R.layout.activity_house);
        Tools.setOrientation(this,sharedPreferences);
        back=findViewById(R.id.back);
        title=findViewById(R.id.title);
        gridView=findViewById(R.id.gridview);
        SharedPreferences preferences=getSharedPreferences("study4login", MODE_PRIVATE);
        // An empty string when no account is stored, and it is sent to the server as is.
        account=preferences.getString("account","");
        back.setOnClickListener(this);

        gridViewAdapter=new GridViewAdapter();

        gridView.setAdapter(gridViewAdapter);

        // The grid starts with no cells, since types stays empty until this fetch returns.
        new GetUserSignsThread().start(); //勋章由handler的SETVALUE显示
        GridViewClickListener gridViewClickListener=new GridViewClickListener();
        gridView.setOnItemClickListener(gridViewClickListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.back){
            Intent intent=new Intent();
            intent.putExtra("change",change);
            // Result code 2 with the change extra lets the caller tell whether any sign change
            // succeeded here.
            setResult(RESULT,intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed; other keys return false without calling the superclass.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            Intent intent=new Intent();
            intent.putExtra("change",change);
            setResult(RESULT,intent);
            finish();
            return true;
        }
        return false;
    }

    class GridViewClickListener implements AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid position is also the index into types, so the thread sends the type shown
            // in the tapped cell.
            new ChangeSignThread(position).start(); //结果由handler的RESULT显示
        }

        class ChangeSignThread extends Thread{

            private int position;
            public ChangeSignThread(int position){
                this.position=position;
            }

            @Override
            public void run() {
                Socket socket=new Socket();
                InetSocketAddress isa=new InetSocketAddress(ForInet.usedip,ForInet.port);
                try {
                    socket.connect(isa,ForInet.delayMilli);
                    //IO流
                    PrintStream ps=new PrintStream(socket.getOutputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // The request is marker, account, separator, type number, marker; for account
                    // a1 and type 12, the part between the markers is a1▼12.
                    String mes=ForInet.ChangeUserSignProtocol+account+ForInet.interProtocol+types.get(position)+ForInet.ChangeUserSignProtocol;
                    ps.println(mes);

                    // Only the stripped reply is passed on; MyHandler compares it with
                    // successProtocol, which is 1.
                    String result=ForInet.getRealMsg(br.readLine());

                    Message message=new Message();
                    message.what=RESULT;
                    message.obj=result;
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    class MyHandler extends Handler
    {
        /**
         * Held weakly; once the activity has been collected, incoming messages are ignored.
         */
        WeakReference<House> weakReference;

        public MyHandler(House house){
            weakReference=new WeakReference<>(house);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            House activity=weakReference.get();
            if (activity!=null){
                switch (msg.what){
                    case SETVALUE:
                        activity.gridViewAdapter.notifyDataSetChanged();
                        break;
                    case RESULT:
                        // Success reloads the signs so that the new selection marker appears; any
                        // other reply only shows the failure toast.
                        if (msg.obj.equals(ForInet.successProtocol)){
                            Toast.makeText(activity,"修改成功！",Toast.LENGTH_SHORT).show();
                            change=1;
                            new GetUserSignsThread().start();
                        }else {
                            Toast.makeText(activity,"修改失败！",Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        // This class sends only SETVALUE and RESULT; any other code throws on the
                        // main thread.
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }
            }
        }
    }

    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            // The cell count follows types, so the grid is empty until a fetch fills it.
            return types.size();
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
            // A fresh view is inflated each time, so the marker is made visible only when selected
            // holds 1 for this cell.
            convertView= LayoutInflater.from(House.this).inflate(R.layout.grid_signs,null);
            holder.icon=convertView.findViewById(R.id.icon);
            holder.selected=convertView.findViewById(R.id.selected);
            convertView.setTag(holder);
            holder.icon.setImageResource(signs[types.get(position)]);
            if (selected.get(position)==1){
                holder.selected.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class Holder{
            ImageView icon;
            ImageView selected;
        }
    }

    class GetUserSignsThread extends Thread{
        @Override
        public void run() {
            Socket socket=new Socket();
            InetSocketAddress isa=new InetSocketAddress(ForInet.usedip,ForInet.port);
            try {
                socket.connect(isa,ForInet.delayMilli);
                //IO流
                PrintStream ps=new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String mes=ForInet.GetUserSignsProtocol+account+ForInet.GetUserSignsProtocol;
                ps.println(mes);
                // The reply is JSON holding two integer arrays, types and selected, which are read
                // as lists of equal length.
                JSONObject jsonObject=JSONObject.parseObject(ForInet.getRealMsg(br.readLine()));

                ArrayList<Integer> type=(ArrayList<Integer>)JSON.parseArray(jsonObject.getJSONArray("types").toJSONString(),Integer.class);
                ArrayList<Integer> select=(ArrayList<Integer>)JSON.parseArray(jsonObject.getJSONArray("selected").toJSONString(),Integer.class);
                // This is posted before SETVALUE is sent to the same handler, so the lists are
                // replaced before notifyDataSetChanged runs. When types comes back empty, both
                // lists stay cleared and the selection flags are not copied.
                handler.post(()->{ //adapter读的列表只在主线程改
                    types.clear();
                    selected.clear();
                    if (type.size()!=0){
                        Log.d("勋章",type+"");
                        types.addAll(type);
                        selected.addAll(select);
                    }
                });
                Message message=new Message();
                message.what=SETVALUE;
                handler.sendMessage(message);
            }catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
