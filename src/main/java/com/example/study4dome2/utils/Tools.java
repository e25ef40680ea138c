/*
 * Static helpers that activities share. A click throttle keeps the time of the last call in static
 * state common to every caller. A ListView's scroll position is saved to and restored from a
 * SharedPreferences file named by a key. Theme and screen orientation are applied from stored
 * preference values. setTheme only affects views created after it runs.
 */
package com.example.study4dome2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.example.study4dome2.R;

public class Tools {

    /**
     * Holds only the most recent result; callers use the return value.
     */
    private static boolean flag = false;
    /**
     * Starts at 0, so the first call always returns true. The value is shared by every button in
     * the app, so a tap on one button within 500 ms of a tap on another is rejected.
     */
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 500;//500ms

    //    判断点击时间，防止按按钮过快
    public static boolean isClickAllowed() {
        long curClickTime = System.currentTimeMillis();
        // Returns true when at least 500 ms have passed since the previous call, e.g. calls at 0,
        // 300 and 900 ms return true, false, true; true means the click should be handled. Every
        // call updates lastClickTime, even a rejected one.
        if (curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            flag = true;
        } else {
            flag = false;
        }
        lastClickTime = curClickTime;
        return flag;
    }

//    恢复listview的位置
    public static void restoreListPosition(String key,ListView listView,Context context){
        // Each key names its own preferences file holding "index" and "top". When nothing was
        // saved, both read as 0 and the list scrolls to its very top.
        SharedPreferences sharedPreferences=context.getSharedPreferences(key,Context.MODE_PRIVATE);
        int index=sharedPreferences.getInt("index",0);
        int top=sharedPreferences.getInt("top",0);
        Log.d("读取",index+":"+top);
        // Puts item index at top pixels below the list's upper edge, which restores a partly
        // scrolled row as well as the row number.
        listView.setSelectionFromTop(index,top);
    }

//    保存listview的位置
    public static void saveListPosition(String key,ListView listView,Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(key,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        int index=listView.getFirstVisiblePosition();
        // The first visible child's top is 0 or negative when that row is partly scrolled off; for
        // example, -40 means 40 px are hidden.
        View view=listView.getChildAt(0);//获取滑动了多少
        int top=(view==null)?0:view.getTop();//防止报空指针
        Log.d("保存",index+":"+top);
        editor.putInt("index", index);
        editor.putInt("top", top);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

//    设置主题
    public static void setTheme(Activity activity, SharedPreferences sharedPreferences){
        // With no stored value, suit is 1, the black theme. Values outside 1..16 match no branch
        // and leave the activity's current theme.
        int suit=sharedPreferences.getInt("suit",1);
        if(suit==1) activity.setTheme(R.style.BlackTheme);
        else if(suit==2) activity.setTheme(R.style.BlueTheme);
        else if(suit==3) activity.setTheme(R.style.YellowTheme);
        else if(suit==4) activity.setTheme(R.style.PinkTheme);
        else if(suit==5) activity.setTheme(R.style.RedTheme);
        else if(suit==6) activity.setTheme(R.style.PurpleTheme);
        else if(suit==7) activity.setTheme(R.style.GreenTheme);
        else if(suit==8) activity.setTheme(R.style.CyanTheme);
        else if(suit==9) activity.setTheme(R.style.BlackGradientTheme);
        else if(suit==10) activity.setTheme(R.style.BlueGradientTheme);
        else if(suit==11) activity.setTheme(R.style.YellowGradientTheme);
        else if(suit==12) activity.setTheme(R.style.PinkGradientTheme);
        else if(suit==13) activity.setTheme(R.style.RedGradientTheme);
        else if(suit==14) activity.setTheme(R.style.PurpleGradientTheme);
        else if(suit==15) activity.setTheme(R.style.GreenGradientTheme);
        else if(suit==16) activity.setTheme(R.style.CyanGradientTheme);
        Log.d("看看主题","" +suit);
    }

//    设置屏幕方向
    public static void setOrientation(Activity activity, SharedPreferences sharedPreferences){
        // With no stored value, orientation is 0, meaning portrait. -1 selects landscape and 1
        // selects reverse landscape; any other value changes nothing.
        int orientation=sharedPreferences.getInt("orientation",0);
        if(orientation==-1) {
            // Compares against the orientation already requested, not the device's physical
            // orientation, so a call with an unchanged preference makes no new request.
            if(activity.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //强制横屏
        }
        else if(orientation==0){
            if(activity.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(orientation==1) {
            if(activity.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

}
