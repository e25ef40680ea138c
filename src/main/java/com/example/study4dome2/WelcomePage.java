/*
 * Splash screen that applies the saved theme and orientation, then after delayMilli opens
 * MainActivity and finishes itself, so Back does not return here.
 */
package com.example.study4dome2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.example.study4dome2.utils.Tools;

public class WelcomePage extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    private Handler handler;
    private Runnable runnable;
    /**
     * Wait before leaving the splash, in milliseconds.
     */
    private int delayMilli = 500;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("study4login", Context.MODE_PRIVATE);
        Tools.setTheme(this, sharedPreferences);
        setContentView(R.layout.activity_welcome_page);
        Tools.setOrientation(WelcomePage.this, sharedPreferences);


        handler = new Handler();
        // The runnable is kept in a field so onDestroy can cancel this same callback.
        handler.postDelayed(runnable = () -> {
            Intent intent = new Intent(WelcomePage.this, MainActivity.class);
            startActivity(intent);
            finish();
        },delayMilli);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);//提前离开时不再打开主界面
    }
}
