/*
 * Runs the app's launch sequence against a StudyServer started on ForInet.port. It follows each
 * activity that the current screen starts until none is pending, then prints the last screen's
 * class name and the visible texts in its view tree. It makes no assertions. collect walks the
 * decor view depth-first, so texts print in child order.
 */
package com.example.study4dome2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import server.StudyServer;

/**
 * The README's start command: starts the stand-in server on this machine, then runs the launcher
 * WelcomePage in Robolectric (the host) until the next screen shows, and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        new StudyServer(ForInet.port).start();
        Activity screen = Robolectric.buildActivity(WelcomePage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next;
        // Each started intent is built into a real activity from the class named in its component,
        // and that activity is checked next. The loop ends on the first screen that starts nothing
        // further.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + "\nIt shows:" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, so a field with hint Name shows as
            // [Name]. A null hint prints [null] through string concatenation.
            texts.append("\n  ").append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
