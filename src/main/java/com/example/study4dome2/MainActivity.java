/*
 * Main screen: a drawer holding nickname, portrait and three entries, plus tabs that switch
 * between four page fragments. onCreate first checks the saved account and redirects to Login if
 * there is none. Otherwise it applies theme and orientation, builds the fragments around the
 * drawer, and shows page 0. Theme and tab-count changes are written to preferences, and recreate()
 * rebuilds the screen so they take effect. The nickname arrives later from RequestInfoThread
 * through MyHandler.
 */
package com.example.study4dome2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.MyOrientationEventListener;
import com.example.study4dome2.utils.RequestInfoThread;
import com.example.study4dome2.utils.Tools;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

//主界面：侧边栏加四个页面
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private static final int USERINFO = 1, SETTING = 2;
    /**
     * Order matters: the chosen index plus one is stored as suit, so 黑色 is saved as 1 and 青色渐变 as
     * 16.
     */
    private static final String[] THEMES = {"黑色", "蓝色", "黄色", "粉色", "红色", "紫色", "绿色", "青色",
            "黑色渐变", "蓝色渐变", "黄色渐变", "粉色渐变", "红色渐变", "紫色渐变", "绿色渐变", "青色渐变"};
    private DrawerLayout drawerLayout;
    private ImageView portrait;
    private TextView nickname;
    private Fragment[] fragments;
    private MyOrientationEventListener orientationEventListener;
    private MyHandler handler = new MyHandler(this);
    SharedPreferences sharedPreferences;
    String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate, because that call is where the fragment manager
        // would restore the saved fragments.
        if (savedInstanceState != null) {
            //页面由构造器创建，不让系统恢复它们
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("study4login", Context.MODE_PRIVATE);
        account = sharedPreferences.getString("account", "");
        if (account.equals("")) { //没有保存的账号，先登录
            startActivity(new Intent(this, Login.class));
            // The return skips the rest of onCreate, leaving orientationEventListener and
            // fragments null; onDestroy checks for that.
            finish();
            return;
        }
        Tools.setTheme(this, sharedPreferences);
        setContentView(R.layout.activity_main);
        Tools.setOrientation(this, sharedPreferences);
        // Enabled here and disabled in onDestroy.
        orientationEventListener = new MyOrientationEventListener(this, this, sharedPreferences);
        orientationEventListener.enable();

        drawerLayout = findViewById(R.id.drawerlayout);
        portrait = findViewById(R.id.portrait);
        nickname = findViewById(R.id.nickname);
        findViewById(R.id.userinfo).setOnClickListener(this);
        findViewById(R.id.setting).setOnClickListener(this);
        findViewById(R.id.theme).setOnClickListener(this);

        // The same four instances are kept for the whole activity so showPage can add, show and
        // hide them. Each one receives the drawer.
        fragments = new Fragment[]{new oneFragment(drawerLayout), new twoFragment(drawerLayout),
                new threeFragment(drawerLayout), new fourFragment(drawerLayout)};
        TabLayout tab = findViewById(R.id.tab);
        String[] names = {"学习", "课表", "日记", "排行"};
        // Only the first pagenumber tabs are created, 4 by default. With 3, the 排行 tab is absent
        // and the fourth fragment is never added, since tab positions stop at 2.
        int pagenumber = sharedPreferences.getInt("pagenumber", 4);
        for (int i = 0; i < pagenumber; i++) {
            tab.addTab(tab.newTab().setText(names[i]));
        }
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab t) {
                showPage(t.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab t) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab t) {
            }
        });
        // The listener was attached after the tabs were added, so no selection callback has shown
        // page 0 and it is shown directly.
        showPage(0);
        loadUser();
    }

    private void showPage(int index) {
        // A fragment is added on its first selection and kept. Later switches only hide and show,
        // so each page keeps its views between tabs.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                if (!fragments[i].isAdded()) transaction.add(R.id.pages, fragments[i]);
                transaction.show(fragments[i]);
            } else if (fragments[i].isAdded()) {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commit();
    }

    //侧边栏的昵称和头像
    private void loadUser() {
        // The nickname fills in when the thread's reply reaches MyHandler with what 4. The
        // portrait is read synchronously from files/touxiang/<account>.jpg, and decodeFile yields
        // null for a missing file, which leaves the image empty.
        new RequestInfoThread(account, handler).start();
        portrait.setImageBitmap(BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/touxiang/" + account + ".jpg"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userinfo:
                startActivityForResult(new Intent(this, UserInfo.class), USERINFO);
                break;
            case R.id.setting:
                startActivityForResult(new Intent(this, SettingActivity.class), SETTING);
                break;
            case R.id.theme:
                new AlertDialog.Builder(this).setTitle("主题").setItems(THEMES, (dialog, which) -> {
                    // commit writes synchronously, so the recreated activity reads the new suit
                    // when Tools.setTheme runs in onCreate.
                    sharedPreferences.edit().putInt("suit", which + 1).commit();
                    recreate();
                }).show();
                break;
        }
        // Runs after every drawer entry, so the drawer closes behind the opened screen or dialog.
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); //页面发起的请求由super交回给页面
        // Only result code 2 with data is acted on; any other result changes nothing.
        if (resultCode != 2 || data == null) {
            return;
        }
        if (requestCode == USERINFO && data.getIntExtra("change", 0) == 1) {
            loadUser();
        } else if (requestCode == SETTING) {
            int pagenumber = data.getIntExtra("pagenumber", 4);
            // Recreates only when the count actually changed, which rebuilds the tab row from the
            // stored value.
            if (pagenumber != sharedPreferences.getInt("pagenumber", 4)) {
                sharedPreferences.edit().putInt("pagenumber", pagenumber).commit();
                recreate();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    static class MyHandler extends Handler {
        WeakReference<MainActivity> weakReference;

        public MyHandler(MainActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = weakReference.get();
            // Only what 4 is handled, and obj must be a fastjson JSONObject; its nickname value is
            // shown in the drawer.
            if (activity != null && msg.what == 4) {
                activity.nickname.setText(((JSONObject) msg.obj).getString("nickname"));
            }
        }
    }
}
