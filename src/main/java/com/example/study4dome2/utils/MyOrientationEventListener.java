/*
 * Enforces a screen mode chosen in SharedPreferences on an activity while the device rotates. On
 * every sensor callback it reads "orientation": 0 locks the activity to portrait. A value of 1
 * switches between landscape and reverse landscape according to the rotation angle. Any other
 * value leaves the activity unchanged. As with any OrientationEventListener, callbacks arrive only
 * after enable() is called.
 */
package com.example.study4dome2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.OrientationEventListener;

public class MyOrientationEventListener extends OrientationEventListener {
    private Activity activity;
    private SharedPreferences sharedPreferences;
    public MyOrientationEventListener(Context context, Activity activity, SharedPreferences sharedPreferences) {
        super(context);
        this.activity=activity;
        this.sharedPreferences=sharedPreferences;
    }

    @Override
    public void onOrientationChanged(int degree) {
        Log.d("旋转角度",degree+"");
        // The preference is read on every callback, so a change takes effect at the next sensor
        // event; a missing key counts as 0, which means portrait.
        int orientation=sharedPreferences.getInt("orientation",0);
        Log.d("看看是横屏竖屏：",orientation+"");
        //竖屏或横屏
        if(orientation==0){
            // The current request is compared first so that repeated callbacks do not request the
            // same orientation again.
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else if(orientation==1){
            // For example, 270 gives landscape while 90 gives reverse landscape.
            // ORIENTATION_UNKNOWN (-1), reported when the device lies flat, also falls to reverse
            // landscape.
            if (degree>=225&&degree<=315) {
                //根据重力方向设置屏幕方向
                if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }else{
                if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        }
    }
}
