/*
 * Follows a user from the drawer to UserInfo and then EditUserInfo. It edits name, gender and
 * introduction through dialogs and sets the portrait once from an album pick and once from a
 * camera shot. Each portrait is confirmed by fetching it from the server over a socket and
 * comparing its bytes with the written file. Results are then handed back with receiveResult, so
 * UserInfo and MainActivity show the new values and the 6 px camera image. A second test checks
 * that both info screens set up quickly while requests are held, then toast 网络异常 with deaths
 * empty.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.example.study4dome2.utils.MyDateTimeHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Drawer → UserInfo → EditUserInfo: name, gender and introduction saved and shown; the portrait from the album and the camera uploaded and shown. */
public class UserInfoTest extends AppTest {
    private static String text(Activity a, int row, int id) {
        // id is looked up inside the row view, so only that row's label is read.
        return ((TextView) a.findViewById(row).findViewById(id)).getText().toString();
    }

    /** Width of the bitmap an ImageView shows; the uploaded photo is 6 px wide. */
    private static int shownWidth(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    private static byte[] portraitOnServer(String account) throws Exception {
        // Opens its own socket, writes the account wrapped in △▽ followed by a newline, and reads
        // until the server closes the stream. It returns the raw bytes.
        try (Socket socket = new Socket(ForInet.usedip, ForInet.port)) {
            socket.getOutputStream().write(("△▽" + account + "△▽\n").getBytes("utf-8"));
            try (InputStream in = socket.getInputStream()) {
                return in.readAllBytes();
            }
        }
    }

    /** Taps the portrait row, then album or camera in the bottom window; returns the intent started for a result. */
    private static Intent choosePortrait(EditUserInfo edit, int button) {
        edit.findViewById(R.id.headportrait).performClick();
        // The bottom window's buttons are reached through the latest popup window Robolectric
        // recorded for the application.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        // The chooser is expected to start for a result, and the returned intent is later passed
        // to receiveResult.
        return shadowOf(edit).getNextStartedActivityForResult().intent;
    }

    /** Waits until the server hands out the image file's bytes as the account's portrait (△▽). */
    private void waitForPortrait(File image) throws Exception {
        byte[] bytes = Files.readAllBytes(image.toPath());
        // The server is polled until it returns exactly the file's bytes, so an unfinished upload
        // or an older portrait keeps the wait going. Socket errors are rethrown unchecked because
        // the lambda cannot throw checked exceptions.
        waitFor(() -> {
            try {
                return Arrays.equals(bytes, portraitOnServer(account));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void editInfoAndPortrait() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.userinfo).performClick();
        Intent toUserInfo = shadowOf(main.get()).getNextStartedActivity();
        UserInfo info = Robolectric.buildActivity(UserInfo.class, toUserInfo).setup().get();
        // The id comes from the server's own record, so the StudyID label can be compared with
        // what was stored.
        String id = JSONObject.parseObject(send("☀☼" + account + "☀☼")).getString("id");
        waitFor(() -> account.equals(((TextView) info.findViewById(R.id.nickname)).getText().toString()));
        assertEquals("性别：男", ((TextView) info.findViewById(R.id.gender)).getText().toString());
        assertEquals("诞辰：" + MyDateTimeHelper.getToday(), ((TextView) info.findViewById(R.id.birthday)).getText().toString());
        assertEquals("StudyID：" + id, ((TextView) info.findViewById(R.id.studyid)).getText().toString());

        info.findViewById(R.id.editInfoBn).performClick();
        Intent toEdit = shadowOf(info).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditUserInfo edit = Robolectric.buildActivity(EditUserInfo.class, toEdit).setup().get();
        waitFor(() -> account.equals(text(edit, R.id.nickname, R.id.nameText)));
        assertEquals(id, text(edit, R.id.studyid, R.id.studyidtext));

        edit.findViewById(R.id.nickname).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newname)).setText("小明同学");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(edit, R.id.nickname, R.id.nameText).equals("小明同学"));
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.gender).performClick();
        ListView genders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the gender list is 女.
        shadowOf(genders).performItemClick(1);
        waitFor(() -> text(edit, R.id.gender, R.id.genderText).equals("女"));

        edit.findViewById(R.id.introduction).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("每天学习\n一小时");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(edit, R.id.introduction, R.id.introductionText).equals("每天学习\n一小时"));

        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        // A 4 × 4 PNG is written to the cache directory and returned as the album pick's data URI.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Intent pick = choosePortrait(edit, R.id.album);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitForPortrait(png);

        Intent shot = choosePortrait(edit, R.id.shot);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera intent names its output file in EXTRA_OUTPUT. A 6 × 6 JPEG is written there
        // as the shot, and RESULT_OK is reported with no data.
        File photo = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(edit).receiveResult(shot, Activity.RESULT_OK, null);
        waitForPortrait(photo);

        edit.findViewById(R.id.back).performClick();
        // Robolectric does not pass results between activities, so each screen's result code and
        // intent are copied into its parent by hand.
        shadowOf(info).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> ((TextView) info.findViewById(R.id.nickname)).getText().toString().equals("小明同学"));
        assertEquals("性别：女", ((TextView) info.findViewById(R.id.gender)).getText().toString());
        assertEquals("每天学习\n一小时", ((TextView) info.findViewById(R.id.introduction)).getText().toString());
        // A width of 6 shows the camera image, not the 4 px album image, is displayed.
        assertEquals(6, shownWidth(info, R.id.portrait));

        info.findViewById(R.id.back).performClick();
        shadowOf(main.get()).receiveResult(toUserInfo, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        waitFor(() -> ((TextView) main.get().findViewById(R.id.nickname)).getText().toString().equals("小明同学"));
        assertEquals(6, shownWidth(main.get(), R.id.portrait));
    }

    @Test
    public void infoScreensDoNotWaitForTheServer() throws Exception {
        try (Listener nothing = new Listener(request -> null)) {
            // Each setup must finish in under half of HOLD_MILLIS while no reply comes, and both
            // requests must then be held.
            assertTrue(millis(() -> Robolectric.buildActivity(UserInfo.class).setup()) < HOLD_MILLIS / 2);
            assertTrue(millis(() -> Robolectric.buildActivity(EditUserInfo.class).setup()) < HOLD_MILLIS / 2);
            waitFor(() -> nothing.held.size() == 2);
        }
        // Once the listener closes, the screens are expected to toast 网络异常.
        waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", deaths.toString());
    }
}
