/*
 * Runs the form that creates a new item or, when the launching intent carries a "header" extra,
 * edits the item with that header. onCreate fills the widgets from defaults or from the intent
 * extras. Listeners then keep the shared fields start_d, end_d, nowattribute, nowpractice and
 * nowcolor in step with the widgets, while the date pickers recompute the day count, the number
 * picker and the degree label. On submit, validation runs first, then AddItemThread sends two
 * lines over a socket and posts the outcome to MyHandler. On the main thread, MyHandler shows a
 * toast and, on success, returns RESULT_OK carrying the title.
 */
package com.example.study4dome2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dingmouren.colorpicker.ColorPickerDialog;
import com.dingmouren.colorpicker.OnColorPickerListener;
import com.example.study4dome2.MyControls.ChangeTextStyleNumberPicker;
import com.example.study4dome2.utils.MyDateTimeHelper;
import com.example.study4dome2.utils.Tools;
import com.manu.mdatepicker.MDatePickerDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The activity is its own listener for clicks, both radio groups and the number picker, so each
 * callback below dispatches on the view or checked id.
 */
public class AddItemPage extends AppCompatActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener, NumberPicker.OnValueChangeListener {
    public SharedPreferences sharedPreferences;
    private ChangeTextStyleNumberPicker itemnumber;
    /**
     * start_d always holds a date, today by default, while end_d starts as "?", the marker
     * iscompleted treats as "no end date chosen yet".
     */
    private String start_d = MyDateTimeHelper.getToday();
    private String end_d = "?";
    private Button start_date;
    private Button end_date;
    private Button chooser_color;
    private EditText title;
    private EditText itemtag;
    private TextView daycount;
    private TextView task_degree;
    private ImageView back, summit;
    private RadioGroup attribute_rg, pracitce_rg;
    private String header;
    private String account;
    /**
     * Last inclusive day count computed from the two chosen dates in the date picker callback.
     */
    private long days;
    /**
     * The codes "1"/"2"/"3" for attribute and "0"/"1" for practice are set only by
     * onCheckedChanged and are sent verbatim; the defaults match the knowledge and no buttons
     * checked for a new item.
     */
    private String nowattribute = "2";
    private String nowpractice = "0";
    /**
     * Signed decimal text of the packed ARGB int, so any opaque color gives a negative number;
     * edit mode turns it back into a color with Integer.parseInt.
     */
    private String nowcolor;
    /**
     * Values for Message.what, read by MyHandler.
     */
    private static final int NOTNET = 1;
    public static final int RESULT = 2;
    public static final int THINGDETAIL = 4;
    public static final int REWARD = 3;
    /**
     * Created during construction on the main thread, so its messages are handled there even when
     * sent from AddItemThread.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * Extra keys with the same text as the literal keys onCreate reads, so callers building the
     * edit intent can use these names.
     */
    public static final String END_DATE = "end_date";
    public static final String START_DATE = "start_date";
    public static final String ITEMTAG = "itemtag";
    public static final String ITEMNUMBER = "itemnumber";
    public static final String CHOOSECOLOR = "choosecolor";
    public static final String ATTRIBUTION = "attribution";
    public static final String NEEDPRACTICE = "needpractice";
    public static final String HEADER = "header";
    public static final String ACCOUNT = "account";

    private AlertDialog.Builder dialog;
    ArrayList<String> rewardnames = new ArrayList<>();
    ArrayList<String> rewarddegrees = new ArrayList<>();
    ArrayList<Integer> rewardnums = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before setContentView so the layout inflates with it.
        super.onCreate(savedInstanceState);
        //取出XML配置文件信息
        sharedPreferences = getSharedPreferences("study4login", MODE_PRIVATE);
        //设置活动界面主题
        Tools.setTheme(this,sharedPreferences);
        setContentView(R.layout.activity_add_item_page);
        //设置横竖屏
        Tools.setOrientation(this,sharedPreferences);
        back = findViewById(R.id.back);
        summit = findViewById(R.id.summit);
        title = findViewById(R.id.title);
        start_date = findViewById(R.id.start_date);
        end_date = findViewById(R.id.end_date);
        itemtag = findViewById(R.id.itemtag);
        itemnumber = findViewById(R.id.itemnumber);
        chooser_color = findViewById(R.id.choose_color);
        attribute_rg = findViewById(R.id.attribute_rg);
        pracitce_rg = findViewById(R.id.practice_rg);
        daycount = findViewById(R.id.daycount);
        task_degree = findViewById(R.id.task_degree);
        back.setOnClickListener(this);
        summit.setOnClickListener(this);
        start_date.setOnClickListener(this);
        end_date.setOnClickListener(this);
        chooser_color.setOnClickListener(this);
        attribute_rg.setOnCheckedChangeListener(this);
        pracitce_rg.setOnCheckedChangeListener(this);
        // Every user scroll of the picker refreshes the degree label through onValueChange.
        itemnumber.setOnValueChangedListener(this);
        //标题长度限制
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 10) {
                    showMsg("标题不得超过10字");
                    title.setText(s.toString().substring(0, 10));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A null header means a new item; otherwise every extra below is expected to be present,
        // since the color and count extras go straight into Integer.parseInt.
        Intent intent = getIntent();
        account = intent.getStringExtra("account");
        Log.d("账号",account);
        header = intent.getStringExtra("header");
        // The range is 1 to 1000 with wrapping off, so scrolling stops at the ends, and blocking
        // descendant focus keeps the picker's inner text field from taking focus.
        itemnumber.setMinValue(1);
        itemnumber.setMaxValue(1000);
        itemnumber.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        itemnumber.setWrapSelectorWheel(false);
        // Defaults for a new item: the count starts at 30, which setTask_degree labels "D级任务"
        // because 30 is at least 20 but below 40.
        if (header == null) {
            start_date.setText(MyDateTimeHelper.getToday());
            end_date.setText("?");
            itemtag.setText("默认");
            attribute_rg.check(R.id.knowledge);
            pracitce_rg.check(R.id.no);
            itemnumber.setValue(30);
            chooser_color.setBackgroundColor(getResources().getColor(R.color.black));
            // nowcolor is read from the black background below.
            daycount.setText("30天");
            setTask_degree(itemnumber.getValue());
        } else {
            title.setText(intent.getStringExtra("header"));
            start_date.setText(intent.getStringExtra("start_date"));
            start_d = intent.getStringExtra("start_date");
            end_date.setText(intent.getStringExtra("end_date"));
            end_d = intent.getStringExtra("end_date");
            itemtag.setText(intent.getStringExtra("itemtag"));
            // The color extra is the decimal ARGB text that nowcolor produces, parsed back into an
            // int.
            chooser_color.setBackgroundColor(Integer.parseInt(intent.getStringExtra("choosecolor")));
            itemnumber.setValue(Integer.parseInt(intent.getStringExtra("itemnumber")));
            String attribution = intent.getStringExtra("attribution");
            if (attribution.equals("1")) {
                attribute_rg.check(R.id.healthy);
            } else if (attribution.equals("2")) {
                attribute_rg.check(R.id.knowledge);
            } else if (attribution.equals("3")) {
                attribute_rg.check(R.id.skill);
            }
            String needpractice = intent.getStringExtra("needpractice");
            if (needpractice.equals("0")) {
                pracitce_rg.check(R.id.no);
            } else if (needpractice.equals("1")) {
                pracitce_rg.check(R.id.yes);
            }
            setTask_degree(itemnumber.getValue());
            // The additions run left to right on numbers before the string join, so a day count of
            // 4 shows "5天", not "41天", giving an inclusive count.
            daycount.setText(MyDateTimeHelper.getDayCount(start_date.getText().toString(), end_date.getText().toString()) + 1 + "天");
        }
        // This runs after both branches, so nowcolor matches whichever color was applied; the cast
        // holds because setBackgroundColor installs a ColorDrawable.
        nowcolor = "" + ((ColorDrawable) chooser_color.getBackground()).getColor();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.summit:
                // The network exchange runs on a worker thread because Android does not allow
                // socket I/O on the main thread.
                if (iscompleted()){
                    //开启子线程
                    new AddItemThread().start();
                }else{
                    showMsg("请补充信息，完善功法！");
                }

                break;
            case R.id.start_date:
                // The second argument tells the date callback which end it is setting: 1 for
                // start, 2 for end.
                createMDatePickerDialog(start_date, 1).show();
                break;
            case R.id.end_date:
                createMDatePickerDialog(end_date, 2).show();
                break;
            case R.id.choose_color:
                // The picker opens on the button's current color, and only a confirm changes the
                // button and nowcolor; change and cancel events are ignored.
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, ((ColorDrawable) chooser_color.getBackground()).getColor(), true, new OnColorPickerListener() {
                    @Override
                    public void onColorCancel(ColorPickerDialog dialog) {

                    }

                    @Override
                    public void onColorChange(ColorPickerDialog dialog, int color) {

                    }

                    @Override
                    public void onColorConfirm(ColorPickerDialog dialog, int color) {
                        chooser_color.setBackgroundColor(color);
                        nowcolor = ""+color;
                    }
                });
                colorPickerDialog.getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
                colorPickerDialog.show();
                // Button colors are set after show() because the dialog's buttons exist only once
                // it has been shown.
                colorPickerDialog.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                colorPickerDialog.getDialog().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                break;
            default:
                break;
        }
    }

    /**
     * Returns false on the first failing check. Only the "/" case shows its own toast, while a
     * missing title, end date or tag falls back to the generic message in onClick.
     */
    public boolean iscompleted(){
        if (title.getText().toString().trim().equals("")){
            return false;
        }if (end_date.getText().toString().equals("?")){
            return false;
        }if (itemtag.getText().toString().trim().equals("")){
            return false;
        }if (title.getText().toString().trim().contains("/")){
            showMsg("检查是否包含非法字符");
            return false;
        }
        return true;
    }

    /**
     * Builds a date-only dialog anchored at the bottom, and its result callback updates the date
     * field named by which.
     */
    public MDatePickerDialog createMDatePickerDialog(Button btn, int which) {
        return new MDatePickerDialog.Builder(this)
                .setCanceledTouchOutside(true)
                .setGravity(Gravity.BOTTOM)
                .setSupportTime(false)
                .setOnDateResultListener(new MDatePickerDialog.OnDateResultListener() {
                    @Override
                    public void onDateResult(long date) {
                        // When no end date is set yet, the start is simply displayed, because
                        // there is no range to check.
                        if (which==1){
                            start_d = MyDateTimeHelper.getFormatDate(date);
                            if (end_date.getText().equals("?")){
                                btn.setText(start_d);
                            }else{
                                // The +1 makes the range inclusive, and a result below 1 is
                                // refused, leaving the button text, counter and picker as they
                                // were.
                                days = MyDateTimeHelper.getDayCount(start_d, end_d) + 1;
                                if (days >= 1) {
                                    btn.setText(start_d);
                                    daycount.setText(days + "天");
                                    // NumberPicker.setValue does not notify its listener, so
                                    // onValueChange is called by hand to refresh the degree label;
                                    // the old-value argument 10 is ignored there. setValue clamps
                                    // counts above 1000 to the maximum, while the counter text
                                    // shows the full count.
                                    itemnumber.setValue(Long.valueOf(days).intValue());
                                    onValueChange(itemnumber,10,Long.valueOf(days).intValue());
                                } else {
                                    showMsg("天数不能为负，请重新选择开始日期！");
                                }
                            }
                        }else if (which==2){
                            // The end branch always recomputes, because start_d always holds a
                            // date.
                            end_d = MyDateTimeHelper.getFormatDate(date);
                            days = MyDateTimeHelper.getDayCount(start_d, end_d) + 1;
                            if (days >= 1) {
                                btn.setText(end_d);
                                daycount.setText(days + "天");
                                itemnumber.setValue(Long.valueOf(days).intValue());
                                onValueChange(itemnumber,10,Long.valueOf(days).intValue());
                            } else {
                                showMsg("天数不能为负，请重新选择结束日期！");
                            }
                        }

                    }
                })
                .build();
    }

    /**
     * Both radio groups share this listener; their button ids differ, so one switch can set either
     * field.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.healthy:
                nowattribute = "1";
                break;
            case R.id.knowledge:
                nowattribute = "2";
                break;
            case R.id.skill:
                nowattribute = "3";
                break;
            case R.id.yes:
                nowpractice = "1";
                break;
            case R.id.no:
                nowpractice = "0";
                break;
            default:
                break;
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        setTask_degree(newVal);
    }

    /**
     * Maps the count to a grade by descending thresholds, so 150 gives "SS级" and 9 keeps "无等级".
     * The text is only set when it changes.
     */
    public void setTask_degree(int newVal) {
        String num = "无等级";
        if (newVal >= 200) {
            num = "SSS级";
        } else if (newVal >= 150) {
            num = "SS级";
        } else if (newVal >= 120) {
            num = "S级";
        } else if (newVal >= 90) {
            num = "A级";
        } else if (newVal >= 60) {
            num = "B级";
        } else if (newVal >= 40) {
            num = "C级";
        } else if (newVal >= 20) {
            num = "D级";
        } else if (newVal >= 10) {
            num = "E级";
        }
        if (!task_degree.getText().equals(num + "任务")) {
            task_degree.setText(num + "任务");
        }
    }

    public void showMsg(String msg) {
        Toast.makeText(AddItemPage.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * handler处理消息
     */
    static class MyHandler extends Handler {
        WeakReference<AddItemPage> weakReference;

        public MyHandler(AddItemPage activity) {
            this.weakReference = new WeakReference<AddItemPage>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            AddItemPage activity = weakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case NOTNET: {
                        activity.showMsg("无网络！");
                    }
                    break;
                    case THINGDETAIL: {
                        activity.dialog.create().show();
                    }
                    break;
                    case RESULT: {
                        activity.showMsg(msg.obj.toString());
                        // Success is recognised by comparing with the exact strings AddItemThread
                        // builds, so both places must keep the same wording. The launching intent
                        // is returned with the current title added.
                        if (msg.obj.toString().equals("添加成功！") || msg.obj.toString().equals("修改成功！")) {
                            Intent intent = activity.getIntent();
                            intent.putExtra("title", activity.title.getText().toString());
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inner, not static, so it reads the activity's fields and widget text directly from the
     * worker thread.
     */
    class AddItemThread extends  Thread{
        public AddItemThread(){

        }

        @Override
        public void run() {
            Socket socket = null;
            try {
                socket = new Socket();
                InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
                socket.connect(isa,ForInet.delayMilli);
                PrintStream ps = new PrintStream(socket.getOutputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String sendmsg;
                // The first line names the operation: "0" plus the account for a new item, or "1"
                // plus the account and the old header to select the item being edited. Fields are
                // separated by interProtocol and wrapped in setlearnitemProtocol.
                if (header == null){
                    sendmsg = ForInet.setlearnitemProtocol+"0"+ForInet.interProtocol+account+ForInet.setlearnitemProtocol;
                    ps.println(sendmsg);
                }else{
                    sendmsg = ForInet.setlearnitemProtocol+"1"+ForInet.interProtocol+account+ForInet.interProtocol+header+ForInet.setlearnitemProtocol;
                    ps.println(sendmsg);
                }
                // The second line carries title, start, end, tag, count, color, attribute and
                // practice, in that order, and the receiver depends on this order.
                String finalmsg = ForInet.setlearnitemProtocol+title.getText().toString()+ForInet.interProtocol+start_date.getText().toString()+
                        ForInet.interProtocol+end_date.getText().toString()+ ForInet.interProtocol+itemtag.getText().toString()+
                        ForInet.interProtocol+ itemnumber.getValue()+ForInet.interProtocol+ nowcolor+
                        ForInet.interProtocol+nowattribute +ForInet.interProtocol+ nowpractice +ForInet.setlearnitemProtocol;
                ps.println(finalmsg);
                Log.d("学习项目信息",finalmsg);
                // Only the first reply line is read. "9" means success and "7" means the name is
                // taken; "10", like any other code, is a failure.
                String result = ForInet.getRealMsg(br.readLine());
                Message message = new Message();
                message.what = RESULT;
                // An explicit failure and any unrecognised reply both produce the same failure
                // text.
                if (result.equals(ForInet.success)){
                    message.obj = header == null?"添加成功！":"修改成功！";
                }else if (result.equals(ForInet.fail)){
                    message.obj = header == null?"添加失败！":"修改失败！";
                }else if (result.equals(ForInet.itemtitleduplicateProtocol)){
                    message.obj = "学习项目已存在，请修改名称！";
                }else{
                    message.obj = header == null?"添加失败！":"修改失败！";
                }
                handler.sendMessage(message);
            } catch (IOException e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = NOTNET;
                handler.sendMessage(message);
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
