/*
 * Keeps the most recently shown dialog in a static field so shutdowndialog can dismiss it from
 * anywhere. Each showDialog call overwrites that reference.
 */
package com.example.study4dome2;

import android.app.Activity;
import android.app.AlertDialog;

//提示框：显示后保留，由shutdowndialog关闭
public class MyAlterDialog {
    private static AlertDialog dialog;

    public static void showDialog(Activity activity, String title, String content) {
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(content).setPositiveButton("确定", null).create();
        dialog.show();
    }

    public static void shutdowndialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
