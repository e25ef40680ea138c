/*
 * Ticks a loading animation for as long as a dialog is showing. About every 500 ms it passes
 * Login.MyHandler a LOADING message that carries a tick count starting at 0.
 */
package com.example.study4dome2.Thread;

import android.app.AlertDialog;
import android.os.Message;
import android.util.Log;

import com.example.study4dome2.Login;

public class LoadingTextThread extends Thread{
    Login.MyHandler handler;
    AlertDialog dialog;
    public LoadingTextThread(AlertDialog dialog, Login.MyHandler handler) {
        this.dialog=dialog;
        this.handler=handler;
    }
    @Override
    public void run() {
        int cycletimes=0;
        // The condition is checked once per tick, so the loop ends within about one sleep after
        // the dialog is dismissed.
        while(dialog.isShowing()){
            Message message=new Message();
            message.what=Login.LOADING;
            message.obj=cycletimes;
            // handleMessage is called directly rather than sent, so it runs synchronously on this
            // worker thread.
            handler.handleMessage(message);
            cycletimes++;
            Log.d("线程","启动"+cycletimes);
            try {
                sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("线程","停止"+cycletimes);
    }
}
