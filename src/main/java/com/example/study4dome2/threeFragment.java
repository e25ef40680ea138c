/*
 * Shows one account's diary entries in a list, loads them from a socket server, and lets the user
 * edit and save an entry in a dialog. On view creation a background GetDiaryDateThread fetches the
 * date and content lists. It fills the shared lists through the handler, which then refreshes the
 * adapter. Saving runs SaveDiaryThread, which sends the edited text, reloads the lists on success,
 * and reports the outcome through MyHandler. The dialog closes only when that report is the
 * success text.
 */
package com.example.study4dome2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link threeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class threeFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private DrawerLayout drawerLayout;
    private ImageView report,search;
    private ListView diarylist;
    private AlertDialog dialog;
    private EditText editText;
    MyListAdapter adapter;
    private ConstraintLayout progressbar;
    /**
     * Parallel lists where the same index in each is one entry. The adapter holds these same list
     * objects, so they must be changed only on the main thread and cleared or filled together.
     */
    private ArrayList<String> dates=new ArrayList<>();
    private ArrayList<String>contents=new ArrayList<>();
    private View root;
    private String account;
    Toast toast;
    /**
     * Set from the server reply in GetDiaryDateThread. A value of 1 lets the report button open
     * ReportActivity.
     */
    private int hasreport=0;
    /**
     * Holds the text of the entry being edited. It starts as the stored content and is updated,
     * trimmed, on every edit.
     */
    private String newcontent="";
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the fragment. Background threads use it to reach the UI.
     */
    private MyHandler handler=new MyHandler(this);
    /**
     * Message codes for MyHandler: SETVALUE refreshes the list, and SAVE shows a save result.
     */
    private final static int SETVALUE=1;
    private final static int SAVE=2;
    public threeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment threeFragment.
     */
    public static threeFragment newInstance(String param1, String param2) {
        threeFragment fragment = new threeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Removes any saved fragment state under this key before super.onCreate reads the bundle,
        // so that state is not restored.
        if(savedInstanceState!=null){
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    public threeFragment(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root= inflater.inflate(R.layout.fragment_three, container, false);
        // The account comes from the login preferences, and every request sent to the server is
        // keyed by it.
        account=getActivity().getSharedPreferences("study4login",Context.MODE_PRIVATE).getString("account","");
        report=root.findViewById(R.id.report);
        diarylist=root.findViewById(R.id.diarylist);
        progressbar=root.findViewById(R.id.progressbar);
        search=root.findViewById(R.id.search);
        report.setOnClickListener(this);
        search.setOnClickListener(this);

        // Tapping a row opens an edit dialog for that row's date and content.
        diarylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View v = View.inflate(getActivity(), R.layout.diaryedit,null);
                editText = v.findViewById(R.id.edit);
                TextView wordcount = v.findViewById(R.id.wordcount);
                TextView date = v.findViewById(R.id.date);
                newcontent=contents.get(position);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        wordcount.setText(s.length()+"字");
                        newcontent=s.toString().trim();
                    }
                });
                // If the last row still holds the placeholder text, it is shown as a hint rather
                // than as editable text, so the user starts with an empty field.
                if(position==contents.size()-1&&contents.get(position).equals("新的一天，写下心中所想！")){
                    editText.setHint(newcontent);
                }else{
                    editText.setText(newcontent);
                }
                date.setText(dates.get(position));
                // The positive button gets a null listener here and is replaced after show(). This
                // stops the dialog from closing on its own when the button is pressed.
                dialog = new AlertDialog.Builder(getActivity()).setView(v)
                        .setPositiveButton("保存", null)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showMsg("取消");
                            }
                        }).create();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
                dialog.show();
                // getButton returns the buttons only after show(), so this styling must come after
                // the show call.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //保存
                        String date=dates.get(position);
                        String content=editText.getText().toString();
                        new SaveDiaryThread(date,content).start();
                    }
                });
            }
        });
        // The adapter is built over the fragment's own lists, so a later notifyDataSetChanged
        // shows whatever the load thread placed in them.
        adapter=new MyListAdapter(getActivity(), dates, contents);
        diarylist.setAdapter(adapter);
        // The load starts after the adapter is set. Until it finishes, the list is empty.
        GetDiaryDateThread getDiaryDateThread=new GetDiaryDateThread();
        getDiaryDateThread.start();
        return root;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.report:
                // hasreport stays 0 until a load succeeds, so the report screen stays locked
                // before then.
                if(hasreport==1) {
                    Intent intent = new Intent(getActivity(), ReportActivity.class);
                    startActivity(intent);
                }else{
                    showMsg("B站最新视频投币评论后解锁该功能");
                }
                break;
            case R.id.search:
                Intent intent = new Intent(getActivity(), SearchPage.class);
                // Both lists are passed as Serializable extras, so SearchPage sees them as they
                // were when the button was pressed.
                intent.putExtra("dates",dates);
                intent.putExtra("contents",contents);
                startActivity(intent);
                break;
        }
    }
    public void showMsg(String m){
        // One Toast is reused, so a new message replaces the text of the one showing instead of
        // stacking another.
        if(toast==null)
            toast = Toast.makeText(getActivity(), m, Toast.LENGTH_SHORT);
        else
            toast.setText(m);
        toast.show();
    }

    class GetDiaryDateThread extends Thread{
        @Override
        public void run() {
                Socket socket = new Socket();
                InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);//定义通信地址
                try {
                    // Fails with an exception if the server does not connect within 3000 ms. The
                    // catch then prints the error, and the list keeps its old contents.
                    socket.connect(isa, 3000);
                    PrintStream ps = new PrintStream(socket.getOutputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    //向服务器发送信息
                    String msg = "☹♥"+account+"☹♥";
                    ps.println(msg);
                    // Reads a single reply line and passes it through ForInet.getRealMsg before
                    // JSON parsing. The reply must hold "dates", "contents" and "hasreport".
                    String result = ForInet.getRealMsg(br.readLine());
                    //取出后台返回来的json字符串
                    com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(result);
                    ArrayList<String> date= (ArrayList<String>) JSON.parseArray(object.getJSONArray("dates").toJSONString(), String.class);
                    ArrayList<String> content= (ArrayList<String>) JSON.parseArray(object.getJSONArray("contents").toJSONString(), String.class);
                    hasreport=object.getIntValue("hasreport");
                    // The runnable and the SETVALUE message go to the same main-thread queue in
                    // this order. So the lists are refilled before notifyDataSetChanged runs. An
                    // empty date list leaves both lists cleared.
                    handler.post(() -> { //adapter读的列表只在主线程改
                        dates.clear();
                        contents.clear();
                        if(date.size()!=0){
                            dates.addAll(date);
                            contents.addAll(content);
                        }
                    });

                    //返回主线程更改UI
                    Message message = new Message();
                    message.what=SETVALUE;
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Closing in finally releases the socket whether the request succeeded or
                        // threw.
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

        }
    }

    class SaveDiaryThread extends Thread{
        private String date;
        private String content;
        public SaveDiaryThread(String date,String content){
            this.date=date;
            this.content=content;
        }
        @Override
        public void run() {
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);//定义通信地址
            try {
                // Uses ForInet.delayMilli as the connect timeout, unlike the fixed 3000 ms used by
                // the load thread.
                socket.connect(isa, ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                //向服务器发送信息
                JSONObject object=new JSONObject();
                object.put("account",account);
                object.put("date",date);
                object.put("content",content);
                // The JSON payload is wrapped on both sides by the save protocol marker, and
                // println ends it with a newline.
                String msg = ForInet.savediaryProtocol+object+ForInet.savediaryProtocol;
                ps.println(msg);
                String result = ForInet.getRealMsg(br.readLine());
                Message message=new Message();
                message.what=SAVE;
                // The server reply selects the toast text. Only ForInet.success gives the success
                // text, which is the one MyHandler uses to close the dialog.
                if(result.equals(ForInet.success)){
                    message.obj="保存成功！";
                    GetDiaryDateThread getDiaryDateThread=new GetDiaryDateThread();
                    getDiaryDateThread.start();
                    // Joining means the reloaded lists and the SETVALUE message are queued before
                    // this thread sends the SAVE result. The toast therefore follows the refresh.
                    getDiaryDateThread.join();
                }else if(result.equals(ForInet.fail)){
                    message.obj="保存失败！";
                }else if(result.equals(ForInet.encodefail)){
                    message.obj="请删除非法字符！比如表情。";
                }else{
                    message.obj="保存失败！";
                }
                //返回主线程更改UI
                handler.sendMessage(message);
            } catch (Exception e) {
                // Any failure, including a connect timeout or an interrupted join, is reported as
                // a failed save, so the dialog stays open.
                e.printStackTrace();
                Message message=new Message();
                message.what=SAVE;
                message.obj="保存失败！";
                handler.sendMessage(message);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
    /**
     * Reads straight from the lists it was given. The count comes from dates, so contents must be
     * at least as long.
     */
    static class MyListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<String> dates, contents;
        public MyListAdapter(Context context, ArrayList<String> dates, ArrayList<String> contents) {
            this.context = context;
            this.dates = dates;
            this.contents = contents;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dates.size();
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
            // A new row view is inflated on every call and convertView is ignored, so each call
            // costs one inflation.
            Holder holder = new Holder();
            convertView = inflater.inflate(R.layout.diarylistitem, null);
            holder.date = convertView.findViewById(R.id.date);
            holder.content = convertView.findViewById(R.id.content);
            convertView.setTag(holder);
            holder.date.setText(dates.get(position));
            holder.content.setText(contents.get(position));
            return convertView;
        }

        class Holder {
            TextView date;
            TextView content;
        }
    }
    static class MyHandler extends Handler{
        /**
         * The weak reference lets the fragment be collected while messages are still queued.
         */
        WeakReference<threeFragment>weakReference;
        public MyHandler(threeFragment activity){
            weakReference=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            threeFragment activity = weakReference.get();
            if(activity!=null&&activity.isAdded()){ //离开以后到的结果不再显示
                switch (msg.what){
                    case SETVALUE:
                        activity.adapter.notifyDataSetChanged();
                    break;
                    case SAVE:
                        // Comparing against the exact success text decides whether to close the
                        // edit dialog. Failure texts leave it open for another try.
                        String result=msg.obj.toString();
                        activity.showMsg(result);
                        if(result.equals("保存成功！"))
                            activity.dialog.dismiss();
                    break;
                }
            }

        }
    }
}
