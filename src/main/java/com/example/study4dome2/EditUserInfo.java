/*
 * Lets the logged-in user view and edit their profile. Nickname, gender and introduction are sent
 * to a socket server, and a new avatar is taken with the camera or picked from the gallery and
 * then uploaded. onResume starts a RequestInfoThread that posts LOADVALUE to the handler, which
 * fills the rows and shows the cached avatar. Each edit dialog starts an UpdateThread whose reply
 * comes back as SAVESUCCESS or SAVEFAIL. An avatar flows from the bottom popup through
 * onActivityResult into displayImage, which runs an upload thread that reports UPLOADPROGRESS and
 * afterwards starts a download into the local touxiang folder.
 */
package com.example.study4dome2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.study4dome2.utils.BitmapUtils;
import com.example.study4dome2.utils.CameraUtils;
import com.example.study4dome2.utils.LoadPicture;
import com.example.study4dome2.utils.RequestInfoThread;
import com.example.study4dome2.utils.Tools;
import com.example.study4dome2.utils.UploadPicture;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditUserInfo extends AppCompatActivity implements View.OnClickListener {
    private ImageView back;
    private ConstraintLayout headportrait, nickname, gender, birthday, introduction,studyid;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int TAKE_PHOTO = 1;
    private static final int SELECT_PHOTO = 2;
    /**
     * Message code handled by MyHandler alongside SAVESUCCESS..UPLOADPROGRESS; its value 6 keeps
     * it apart from codes 1 to 5.
     */
    public static final int CHANGE =6;

    /**
     * Set by takePhoto and read by onActivityResult, so a camera result is always taken from the
     * file named by the most recent takePhoto call.
     */
    private File outputImagePath;
    private MyPopupBottomWindow myPopupBottomWindow;
    private ImageView portrait;
    private RxPermissions rxPermissions;
    /**
     * Written asynchronously by the checkVersion subscriber; takePhoto and openAlbum refuse to
     * start while it is false.
     */
    private boolean hasPermission=false;
    /**
     * Skips both Glide caches so the avatar is reloaded from its path every time, even when a new
     * image is stored under a path Glide has already seen.
     */
    private RequestOptions requestOptions = RequestOptions.fitCenterTransform()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true);

    //编辑信息
    EditText newname,oldpswEdit,newpswEdit;
    /**
     * Shared by every dialog here; MyHandler dismisses whatever dialog was assigned most recently,
     * so opening a new dialog replaces the one it will close.
     */
    AlertDialog alertdialog;//编辑信息的弹出框
    String newpswtext;
    String oldpswtext;
    /**
     * Filled from the server by LOADVALUE and overwritten on each keystroke by the dialog
     * watchers, so reopening a dialog shows the last text typed even if it was never saved.
     */
    String nownickname;
    String nowintroduction;
    /**
     * The last avatar path passed to displayImage; Glide shows it once the upload reports
     * completion.
     */
    public String imagePath;
    //上传图片
    private Bitmap orc_bitmap;//压缩后的bitmap
    private String base64Pic;
    private String infos;
    String account;
    SharedPreferences sharedPreferences;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("study4login", MODE_PRIVATE);//存储初始化
        // Theme is applied before setContentView because a theme set after inflation does not
        // restyle views already created.
        Tools.setTheme(this,sharedPreferences);
        setContentView(R.layout.activity_edit_user_info);

        Tools.setOrientation(this,sharedPreferences);

        back=findViewById(R.id.back);
        headportrait=findViewById(R.id.headportrait);
        nickname=findViewById(R.id.nickname);
        gender=findViewById(R.id.gender);
        birthday=findViewById(R.id.birthday);
        introduction=findViewById(R.id.introduction);
        studyid=findViewById(R.id.studyid);

        // The avatar ImageView is looked up inside the headportrait row, not from the activity
        // root.
        portrait=headportrait.findViewById(R.id.protrait);

        back.setOnClickListener(this);
        headportrait.setOnClickListener(this);
        nickname.setOnClickListener(this);
        gender.setOnClickListener(this);
        birthday.setOnClickListener(this);
        introduction.setOnClickListener(this);
        studyid.setOnClickListener(this);

        myPopupBottomWindow=new MyPopupBottomWindow();
        // Requests camera and storage permission up front so the avatar buttons can work without a
        // second prompt.
        checkVersion();//检查权限
        initPhotoError();//文件访问权限问题




        // Read here because onResume runs after onCreate and both RequestInfoThread and setValue
        // need the account.
        account=sharedPreferences.getString("account","");

    }


    public void setValue() {
        // Builds the local cache path, e.g. account "abc" gives <filesDir>/touxiang/abc.jpg; this
        // local shadows the imagePath field.
        String imagePath=getApplication().getFilesDir().getAbsolutePath()+"/touxiang/"+account+".jpg";
        Log.d("头像地址","edi"+imagePath);
        // decodeFile returns null when the file is absent or unreadable, which leaves the
        // ImageView empty.
        portrait.setImageBitmap(BitmapFactory.decodeFile(imagePath));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches profile data on each return to the screen; the values arrive later on the UI
        // thread via LOADVALUE, while the cached avatar is shown at once.
        new RequestInfoThread(account,handler).start(); //信息由handler的LOADVALUE填上
        setValue();
    }




//传递的值，在其他的活动里面可以接收
    private int change=0;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                Intent intent=new Intent();
                // change stays 0 unless an avatar upload started or a nickname or introduction
                // save succeeded; the caller reads it from result code 2 to decide whether to
                // refresh.
                intent.putExtra("change", change);
                EditUserInfo.this.setResult(2,intent);
                EditUserInfo.this.finish();
                break;
            case R.id.headportrait:
                // Shows the full-screen album/camera popup anchored to the bottom of the root
                // layout.
                myPopupBottomWindow.showAtLocation((View) findViewById(R.id.linearlayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;

            case R.id.nickname:
                View view = View.inflate(EditUserInfo.this, R.layout.changenickname, null);
                newname = view.findViewById(R.id.newname);
                TextView wordco = view.findViewById(R.id.wordcount);
                // Caps the nickname at 10 characters: pasting 12 characters makes onTextChanged
                // cut it to the first 10, move the cursor to the end and warn, while
                // afterTextChanged updates the counter and remembers the trimmed text.
                newname.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String input=s.toString();
                        if (input.length()>10){
                            newname.setText(input.substring(0,10));
                            newname.requestFocus();
                            newname.setSelection(newname.getText().length());
                            showMsg("昵称不能超过10个字");
                        }

                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        if(s.length()<=10){
                            wordco.setText(s.length()+"/10字");//显示字数
                        }else {
                            wordco.setText("10/10字");//显示字数
                        }
                        nownickname=s.toString().trim();
                    }
                });
                // Prefilling after the watcher is attached makes the counter show the current
                // length, e.g. "4/10字" for a four-character name, as soon as the dialog opens.
                newname.setText(nownickname);
                // The positive button gets a null listener here and its real listener after
                // show(), because AlertDialog closes itself on a button listener set in the
                // builder; this way the dialog stays open until SAVESUCCESS dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(EditUserInfo.this).setView(view)
                        .setPositiveButton("保存", null)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showMsg("取消");
                            }
                        });
                alertdialog = builder.create();
                alertdialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
                alertdialog.show();
                // getButton only returns the button after show(), so this override must follow it.
                alertdialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the trimmed field text, not nownickname, as the new value.
                        new UpdateThread("nickname",newname.getText().toString().trim()).start();
                    }
                });
                alertdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.gender:
                final String[] genders = {"男", "女"};
                alertdialog = new AlertDialog.Builder(EditUserInfo.this)
                        .setItems(genders, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //点击之后取值步骤。。。
                                new UpdateThread("gender",genders[which]).start();

                            }
                        }).create();
                // The darker background is picked only when uiMode equals exactly normal type plus
                // night mode; any other combination falls to the light background.
                if(EditUserInfo.this.getApplicationContext().getResources().getConfiguration().uiMode
                        == (Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES)){
                    alertdialog.getWindow().setBackgroundDrawableResource(R.drawable.deepcolordiarybg);
                }else {
                    alertdialog.getWindow().setBackgroundDrawableResource(R.drawable.diarybg);
                }
                alertdialog.show();
                break;
            case R.id.birthday:
                showMsg("您的生辰，已定为注册日期，不可修改！除非...");
                break;
            case R.id.introduction:
                View view3 = View.inflate(EditUserInfo.this, R.layout.edit_introduction, null);
                EditText editText = view3.findViewById(R.id.editText);
                TextView wordcount = view3.findViewById(R.id.wordcount);//字数统计
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String input = s.toString();
                        // Same truncation rule as the nickname but with a 200-character limit;
                        // e.g. 205 characters are cut back to 200.
                        if (input.length() > 200) {
                            editText.setText(input.substring(0, 200));
                            editText.requestFocus();
                            editText.setSelection(editText.getText().length());
                            showMsg("简介不能超过200字");

                        }
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        if(s.length()<=200){
                            wordcount.setText(s.length()+"/200字");//显示字数
                        }else {
                            wordcount.setText("200/200字");//显示字数
                        }
                        nowintroduction=s.toString().trim();
                    }
                });
                // Prefills with the last loaded or typed introduction so the counter starts
                // correct.
                editText.setText(nowintroduction);
                alertdialog = new AlertDialog.Builder(EditUserInfo.this).setView(view3).setPositiveButton("保存", null).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMsg("取消");
                    }
                }).create();
                alertdialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);//自定义图片背景
                alertdialog.show();
                alertdialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new UpdateThread("introduction",editText.getText().toString()).start();

                    }
                });
                alertdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
                alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.studyid:
                showMsg("这是您在Study里的身份标识！");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the last UpdateThread socket makes a read still blocked on it throw, so that
        // thread ends instead of waiting on a screen that is gone.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //打开相机
    private void takePhoto(){
        // Without permission it warns and asks again instead of launching the camera; the user
        // must tap again after granting.
        if(!hasPermission){
            showMsg("未获取到权限");
            checkVersion();
            return;
        }
        // Names the photo by the current time to the second, so two shots in the same second go to
        // the same file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String filename = sdf.format(new Date());
        // The photo goes into the app's external cache directory, and the same File is kept for
        // onActivityResult.
        outputImagePath = new File(EditUserInfo.this.getExternalCacheDir(), filename + ".jpg");
        Intent intent = CameraUtils.getTakePhotoIntent(EditUserInfo.this, outputImagePath);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    //打开相册
    private void openAlbum(){
        if(!hasPermission){
            showMsg("未取得权限");
            checkVersion();
            return;
        }
        Intent intent = CameraUtils.getSelectPhotoIntent();
        startActivityForResult(intent, SELECT_PHOTO);
    }

    private void initPhotoError() {
        // The VM policy is installed from a fresh builder before any detection is added, so the
        // active policy flags nothing, including file URIs handed to the camera app; the later
        // detect call changes only the builder.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks (resultCode not RESULT_OK) are ignored, leaving the current
        // avatar unchanged.
        switch (requestCode) {
            case TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    displayImage(outputImagePath.getAbsolutePath());
                    Log.d("图片路径",outputImagePath.getAbsolutePath().toString());
                }
                break;
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    String imagePath = "";
                    // API 19 and newer return gallery results as content URIs that need a
                    // different path lookup than older releases.
                    if (Build.VERSION.SDK_INT >= 19) {
                        imagePath = CameraUtils.getImageOnKitKatPath(data, this);
                    } else {
                        imagePath = CameraUtils.getImageBeforeKitKatPath(data, this);
                    }
                    displayImage(imagePath);
                    Log.d("图片路径","" +imagePath);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back returns the same result code 2 and change extra as the back icon, so both
        // exits report edits the same way; other keys return false and get no handling here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent=new Intent();
            intent.putExtra("change", change);
            EditUserInfo.this.setResult(2,intent);
            EditUserInfo.this.finish();
            return true;
        } else {
            return false;
        }
    }

    //本地文件夹目录：/data/data/com.example.study4dome2/files/touxiang
    ProgressBar progressBar;
    UploadPicture uploadPicture;//上传头像的线程
    LoadPicture loadPicture;//下载头像的线程
    public int portraitsize = 0;//图片大小
    public void displayImage(String imagePath) {
        // An empty or null path means the image could not be located, so nothing is uploaded.
        if (!TextUtils.isEmpty(imagePath)) {
            this.imagePath=imagePath;
            // Produces a compressed bitmap and its Base64 form; the upload thread is given the
            // original file path.
            orc_bitmap = CameraUtils.compression(BitmapFactory.decodeFile(imagePath));//压缩好比例大小
            base64Pic = BitmapUtils.bitmapToBase64(orc_bitmap);//转换为base64格式
            // The upload reports progress to the shared handler as UPLOADPROGRESS messages.
            uploadPicture=new UploadPicture(account,imagePath,handler);

            File file = new File(imagePath);
            // File size in bytes becomes the progress bar maximum, and UPLOADPROGRESS treats an
            // arg1 equal to this value as finished.
            portraitsize=(int)file.length();//byte为单位
            Log.d("上传头像长度","" + portraitsize);
            //progressBar显示进度


            View view=View.inflate(EditUserInfo.this,R.layout.alertprogressbar,null);
            progressBar =view.findViewById(R.id.progressbar);
            progressBar.setMin(0);
            progressBar.setMax(portraitsize);
            progressBar.setProgress(0);//设置了进度条。

            // The dialog cannot be dismissed by back or outside taps; only the cancel button or a
            // completed upload closes it.
            AlertDialog.Builder builder=new AlertDialog.Builder(EditUserInfo.this)
                    .setTitle("头像上传进度")
                    .setView(view)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //停止线程
                            if(!uploadPicture.isInterrupted()){
                                // Cancelling interrupts the upload thread, and whether it stops
                                // depends on that thread checking its interrupt state.
                                uploadPicture.interrupt();
                            }
                            dialog.dismiss();
                            showMsg("取消上传！");
                        }
                    })
                    .setCancelable(false);
            alertdialog=builder.create();
            alertdialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);//自定义图片背景
            alertdialog.show();

            alertdialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));

            Log.d("上传进度条显示了","adsf");
            uploadPicture.start();
            //下载线程在上传完成后启动
            loadPicture=new LoadPicture(account,imagePath,getApplication().getFilesDir().getAbsolutePath());
            // Marked changed as soon as an upload starts, even if it is later cancelled.
            change=1;
        }else {
            showMsg("图片获取失败");
        }
    }

    public void showMsg(String str){
        Toast.makeText(EditUserInfo.this,str, Toast.LENGTH_SHORT).show();
    }

/**
 * Created during field initialization on the main thread, so its messages are handled there.
 */
private MyHandler handler=new MyHandler(this);
    public static final  int SAVESUCCESS=1;
    public static final int SAVEFAIL=2;
    public static final  int NOTNET=3;
    public static final  int LOADVALUE=4;
    public static final  int UPLOADPROGRESS=5;

    /**
     * Static and holding the activity weakly, so queued messages from worker threads do not keep a
     * finished activity in memory.
     */
    public static class MyHandler extends Handler{
        WeakReference<EditUserInfo> weakReference;

        public MyHandler(EditUserInfo activity) {
            weakReference=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EditUserInfo activity=weakReference.get();
            // A collected activity means the screen is gone; the message is dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what){
                case SAVESUCCESS:
                    // msg.obj is the JSON the UpdateThread sent, so column and info echo what was
                    // saved, not a server copy.
                    String column = ((JSONObject)msg.obj).getString("column");
                    String info=((JSONObject)msg.obj).getString("info");
                    // Only the nickname and introduction dialogs stay open on save, so only those
                    // branches dismiss alertdialog.
                    if(column.equals("nickname")){
                        ((TextView)activity.nickname.findViewById(R.id.nameText)).setText(info);
                        activity.alertdialog.dismiss();
                    }else if(column.equals("gender")){
                        ((TextView)activity.gender.findViewById(R.id.genderText)).setText(info);
                    }else if(column.equals("introduction")){
                        ((TextView)activity.introduction.findViewById(R.id.introductionText)).setText(info);
                        activity.alertdialog.dismiss();
                    }
                    activity.showMsg("保存成功！");
                    break;
                case SAVEFAIL:
                    activity.showMsg("保存失败，请重试！");
                    break;
                case NOTNET:
                    activity.showMsg("网络异常");
                    break;
                case CHANGE:
                    // msg.obj is the server's reply text; only the exact success string closes the
                    // dialog and clears both password fields, and every reply is shown as a toast.
                    String result = msg.obj.toString();
                        if(result.equals("修改成功！")){
                            activity.alertdialog.dismiss();
                            activity.oldpswEdit.setText("");
                            activity.newpswEdit.setText("");
                        }
                    activity.showMsg(result);
                    break;

                case LOADVALUE:
                    // Expects a JSON object with nickname, gender, birthday, introduction and id;
                    // the nickname and introduction are also stored to prefill the edit dialogs.
                    JSONObject jsonObject=(JSONObject)msg.obj;
                    //获取昵称，性别，生日，简介，id
                    activity.nownickname=jsonObject.getString("nickname");
                    String gender=jsonObject.getString("gender");
                    String birthday=jsonObject.getString("birthday");
                    activity.nowintroduction=jsonObject.getString("introduction");
                    String id=jsonObject.getString("id");

                    ((TextView)(activity.nickname.findViewById(R.id.nameText))).setText(activity.nownickname);
                    ((TextView)(activity.gender.findViewById(R.id.genderText))).setText(gender);
                    ((TextView)(activity.birthday.findViewById(R.id.birthdayText))).setText(birthday);
                    ((TextView)(activity.introduction.findViewById(R.id.introductionText))).setText(activity.nowintroduction);
                    ((TextView)(activity.studyid.findViewById(R.id.studyidtext))).setText(id);//设置值

                    //读取本地缓存的头像
                    File file = new File(activity.getApplication().getFilesDir().getAbsolutePath()+"/touxiang/"+activity.account + ".jpg");
                    // The avatar is read from local storage, not from the server reply, and only
                    // if a cached file exists.
                    if(file.exists()){
                        String imagePath=activity.getApplication().getFilesDir().getAbsolutePath()+"/touxiang/"+activity.account + ".jpg";
                        activity.portrait.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                    }
                    break;
                case UPLOADPROGRESS:
                    //arg1 当前上传进度
                    int size=msg.arg1;
                    Log.d("现在进度arg1",""+size);
                    //上传完毕
                    if(size==activity.portraitsize){
                        // After completion the download refreshes the local cache while Glide
                        // already shows the chosen file, so the user does not wait for it.
                        activity.alertdialog.dismiss();
                        //把图片存到本地头像文件，显示用的是选好的图片，不用等它
                        activity.loadPicture.start();
                        Glide.with(activity).load(activity.imagePath).apply(activity.requestOptions).into(activity.portrait);
                    }else{
                        activity.progressBar.setProgress(size);
                        Log.d("现在进度arg2",""+100.0*size/activity.portraitsize);
                        TextView textView=activity.alertdialog.findViewById(R.id.proportion);
                        // The percentage is truncated by the int cast, e.g. 199999 of 200000 shows
                        // 99%.
                        textView.setText((int)(100.0*size/activity.portraitsize)+"%");
                    }
                    break;

            }
        }
    }

    //检查手机权限
    public void checkVersion() {
        // Runtime permission requests exist only from Android 6.0; the result arrives later
        // through the subscriber, not before this method returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rxPermissions = new RxPermissions(this);
            // granted is true only when every requested permission is granted.
            rxPermissions.request(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(granted -> {
                        if (granted) {
                            hasPermission=true;
                        } else {
                            showMsg("权限未开启");
                            hasPermission=false;
                        }
                    });
        } else {
            showMsg("无需请求动态权限");
        }
    }

    /**
     * Server address resolved once at field initialization from ForInet values.
     */
    InetSocketAddress isa = new InetSocketAddress(ForInet.usedip, ForInet.port);
    /**
     * Holds only the most recent UpdateThread's socket; earlier ones are closed by their own
     * threads.
     */
    Socket socket;//最近一次保存的连接，离开页面时关掉

    /**
     * Sends one column/info change for the current account and reports the outcome to the handler.
     */
    class UpdateThread extends Thread{
        private String column;
        private String info;

        public UpdateThread(String column,String info) {
            this.column=column;
            this.info=info;
        }
        @Override
        public void run() {
            //每次保存用自己的连接，两次保存不会共用流，连不上也不会用上一次的流
            Socket socket = new Socket();
            // A new socket per save means two saves never share streams, and a failed connect
            // cannot reuse a previous one.
            EditUserInfo.this.socket = socket;
            PrintStream ps = null;
            BufferedReader br = null;
            try {//与服务器连接
                // A connect failure or timeout after ForInet.delayMilli ms posts SAVEFAIL and
                // leaves ps and br null, so the send and read below are skipped.
                socket.connect(isa, ForInet.delayMilli);
                ps = new PrintStream(socket.getOutputStream());
                br=new BufferedReader( (new InputStreamReader(socket.getInputStream())));
            } catch (IOException e) {
                e.printStackTrace();
                Message message=new Message();
                message.what=SAVEFAIL;
                handler.sendMessage(message);
            }
            //发送修改信息给服务器
            JSONObject jsonObject=new JSONObject();
            // The JSON is wrapped in infoChangeProtocol markers on both sides and sent as one
            // line.
            if(ps!=null){
                jsonObject.put("account",account);
                jsonObject.put("column",column);
                jsonObject.put("info",info);
                ps.println(ForInet.infoChangeProtocol+jsonObject+ForInet.infoChangeProtocol);
            }
            if(br!=null){
                try {
                    // Blocks for a single reply line; getRealMsg extracts the payload before it is
                    // compared with the protocol constants.
                    String inputLine = ForInet.getRealMsg(br.readLine());
                    if(inputLine.equals(ForInet.changeSuccessProtocol)){//存储成功
                        // Only nickname and introduction saves mark the profile as changed; a
                        // gender save does not.
                        if(column.equals("nickname")||column.equals("introduction")){
                            change=1;
                            Log.d("没有执行","check =1");
                        }
                        Message message=new Message();
                        message.what=SAVESUCCESS;
                        message.obj=jsonObject;
                        handler.sendMessage(message);
                    }else if(inputLine.equals(ForInet.changeFailProtocol)){//存储失败
                        Message message=new Message();
                        message.what=SAVEFAIL;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    e.printStackTrace();
                    // Any read or parse error, including the socket being closed by onDestroy, is
                    // reported as a failed save.
                    Message message=new Message();
                    message.what=SAVEFAIL;
                    handler.sendMessage(message);
                }
            }
            try {
                // The socket is closed on every path, including after a failed connect.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Bottom sheet offering gallery or camera for a new avatar; its buttons call back into the
     * activity's openAlbum and takePhoto.
     */
    class MyPopupBottomWindow extends PopupWindow implements View.OnClickListener {
        private Button album, shot;
        private LayoutInflater inflater;
        private View popupView;

        public MyPopupBottomWindow() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            init();
        }

        @SuppressLint("ClickableViewAccessibility")
        public void init() {
            popupView = inflater.inflate(R.layout.headprotrain_layout, null);

            album=popupView.findViewById(R.id.album);
            shot=popupView.findViewById(R.id.shot);

            album.setOnClickListener(this);
            shot.setOnClickListener(this);


            this.setContentView(popupView);
            // Fills the whole screen so taps above the sheet reach popupView's touch listener and
            // can close it.
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setAnimationStyle(R.style.BottomPopWindowAnimation);
            // Focusable so the popup receives input before the activity while it is shown.
            this.setFocusable(true);

            this.popupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //pop_layout的顶部位置，点击其上方时关闭
                    int height = popupView.findViewById(R.id.pop_layout).getTop();
                    // Compares the touch y with the top of pop_layout; e.g. with the sheet
                    // starting at y=1200, a tap at y=300 dismisses the popup, while taps inside it
                    // do not.
                    int y = (int) event.getY();
                    if (y < height) {
                        dismiss();
                    }
                    // Returning true consumes every touch on the background so nothing reaches
                    // views behind the popup.
                    return true;
                }
            });
        }

        @Override
        public void onClick(View v) {
            // The popup closes after either choice, including when the action is refused for
            // missing permission.
            switch (v.getId()) {
                case R.id.album:
                    openAlbum();
                    myPopupBottomWindow.dismiss();
                    break;
                case R.id.shot:
                    takePhoto();
                    myPopupBottomWindow.dismiss();
                    break;
            }
        }
    }
}
