/*
 * Turns a bitmap into Base64 text of its JPEG bytes at quality 100. Base64.DEFAULT wraps lines, so
 * the text contains line breaks.
 */
package com.example.study4dome2.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    //把图片压成JPEG后转为Base64文本
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
