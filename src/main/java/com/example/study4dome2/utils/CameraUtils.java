/*
 * Builds camera and gallery intents and turns a gallery result into a file path by looking up the
 * media DATA column. The path is null when that lookup finds no row. compression scales an image
 * down so its longer side is at most 480 pixels.
 */
package com.example.study4dome2.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

//拍照、相册选图，以及把选到的图片换成文件路径
public class CameraUtils {

    //拍照的Intent，照片写进给定的文件
    public static Intent getTakePhotoIntent(Context context, File outputImagePath) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputImagePath));
        return intent;
    }

    //从相册选图的Intent
    public static Intent getSelectPhotoIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    //Android 4.4以后相册返回的Uri
    public static String getImageOnKitKatPath(Intent data, Context context) {
        Uri uri = data.getData();
        // A document URI is mapped to its row in the external images table by the numeric id. A
        // file URI already carries the path, and anything else is queried directly.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            //媒体文档的id形如 image:123
            String id = DocumentsContract.getDocumentId(uri).split(":")[1];
            return getImagePath(context, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)));
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return getImagePath(context, uri);
    }

    public static String getImageBeforeKitKatPath(Intent data, Context context) {
        return getImagePath(context, data.getData());
    }

    /**
     * Returns null when the resolver gives no cursor or an empty one. The cursor is closed whether
     * or not a row was found.
     */
    private static String getImagePath(Context context, Uri uri) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    //按比例缩小到边长不超过480像素
    public static Bitmap compression(Bitmap bitmap) {
        // The longer side sets the scale, capped at 1 so small images are never enlarged. For
        // example, 960x640 gives 480/960 = 0.5 and becomes 480x320, while 300x200 gives min(1,
        // 1.6) = 1 and keeps its size.
        float scale = Math.min(1f, 480f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
