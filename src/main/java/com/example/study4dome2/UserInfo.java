/*
 * Shows the signed-in user's profile. The account is read from saved preferences, a
 * RequestInfoThread is started with this screen's handler, and the handler fills the text fields
 * when a message with what 4 carries the profile JSON. The portrait is loaded from a local file
 * named after the account. The edit button opens EditUserInfo for a result; if it reports a
 * change, the profile is fetched again, the portrait is reloaded, and the change flag goes back to
 * this screen's caller when the user leaves.
 */
package com.example.study4dome2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.RequestInfoThread;
import com.example.study4dome2.utils.Tools;

import java.lang.ref.WeakReference;

public class UserInfo extends AppCompatActivity implements View.OnClickListener {
    private ImageView backBn;
    private Button editInfoBn;
    private TextView accounttitle;
    private TextView nickname;
    private TextView gender;
    private TextView birthday;
    private TextView introduction;
    private TextView studyid;
    private ImageView portrait;

    String acc;
    String pas;
    SharedPreferences sharedPreferences;
    private MyHandler handler = new MyHandler(this);
    private int change = 0; //change等于1 当发生了修改
    /**
     * Request code for the edit screen; onActivityResult reacts only to results that carry it.
     */
    private int REFRESH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("study4login", Context.MODE_PRIVATE);
        Tools.setTheme(this, sharedPreferences);
        setContentView(R.layout.activity_user_info);
        Tools.setOrientation(this, sharedPreferences);
        // Empty string when no account has been saved, and that value is then sent to the server
        // and used in the portrait file name.
        acc = sharedPreferences.getString("account", "");
        pas = sharedPreferences.getString("password", "");

        backBn = findViewById(R.id.back);
        accounttitle = findViewById(R.id.accounttitle);
        editInfoBn = findViewById(R.id.editInfoBn);
        portrait = findViewById(R.id.portrait);

        nickname = findViewById(R.id.nickname);
        gender = findViewById(R.id.gender);
        birthday = findViewById(R.id.birthday);
        introduction = findViewById(R.id.introduction);
        studyid = findViewById(R.id.studyid);


        backBn.setOnClickListener(this);
        editInfoBn.setOnClickListener(this);

        new RequestInfoThread(acc, handler).start(); //信息由handler填上

        // Runs at once, independent of the network fetch, since the portrait comes from local
        // storage.
        setValue();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void setValue(){

        // The path is <files dir>/touxiang/<account>.jpg; decodeFile returns null when the file is
        // missing or cannot be decoded, which leaves the image view empty.
        portrait.setImageBitmap(BitmapFactory.decodeFile(getApplication().getFilesDir().getAbsolutePath()+"/touxiang/"+acc+".jpg"));
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                Intent intent = new Intent();
                intent.putExtra("change", change);
                // The caller looks for result code 2 with the change extra; onKeyDown returns the
                // same result, so both ways out report it.
                setResult(2, intent);
                finish();
                break;

            case R.id.editInfoBn:
                Intent editIntent = new Intent(UserInfo.this, EditUserInfo.class);
                this.startActivityForResult(editIntent, REFRESH);
                break;

        }
    }

    //按物理键的返回会将数据返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent();
            intent.putExtra("change", change);
            setResult(2, intent);
            finish();
            return true;
        }
        // Other keys are reported as unhandled.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 for the REFRESH request counts; any other result leaves change
        // untouched.
        if(resultCode == 2){
            if(requestCode == REFRESH){
                int change = data.getIntExtra("change",0);
                this.change = change;
                Log.d("change的情况", ""+change);
                // Any other value means nothing was edited, so the shown profile stays, though the
                // new value still replaces the flag that will be returned.
                if(change == 1) {
                    new RequestInfoThread(acc, handler).start();
                    portrait.setImageBitmap(BitmapFactory.decodeFile(getApplication().getFilesDir().getAbsolutePath()+"/touxiang/"+acc+".jpg"));
                }
            }
        }
    }

    /**
     * Static with a weak reference so a late message does not keep a closed screen alive; once the
     * screen is gone, the message is ignored.
     */
    public static class MyHandler extends Handler{
        WeakReference<UserInfo> weakReference;
        public MyHandler(UserInfo activity){
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            UserInfo activity = weakReference.get();
            if(activity!=null){
                switch (msg.what){
                    case 4:
                        // msg.obj must be the profile JSONObject holding these five keys.
                        JSONObject object =(JSONObject) msg.obj;
                        String nickname = object.getString("nickname");
                        String gender = object.getString("gender");
                        String birthday = object.getString("birthday");
                        String introduction = object.getString("introduction");
                        String id = object.getString("id");

                        activity.nickname.setText(nickname);
                        activity.gender.setText("性别："+gender);
                        activity.birthday.setText("诞辰："+birthday);
                        activity.introduction.setText(introduction);
                        activity.studyid.setText("StudyID："+id);


                }
            }
        }
    }
}
