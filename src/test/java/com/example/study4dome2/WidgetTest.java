/*
 * Checks the home-screen widget provider against the shared preferences it reads and writes: the
 * done and left counts it shows, the reset when the saved day is past, and that repeated updates
 * leave no extra timer threads. The update helper sends an update broadcast through a host context
 * whose AppWidgetManager puts the pushed RemoteViews in a one-slot array. It waits until that slot
 * fills, cancels the provider's timer, read by reflection, and inflates the views so the tests can
 * look up R.id.done and R.id.notdone.
 */
package com.example.study4dome2;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.example.study4dome2.utils.MyDateTimeHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;

/** The home-screen widget shows today's done and left counts from the alreadys preference. */
public class WidgetTest extends AppTest {

    /**
     * java.util.Timer names its thread "Timer-" plus a serial number when no name is given, so
     * this is a snapshot count of the live timer threads in the JVM.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** A context whose AppWidgetManager hands each update to the given slot. */
    private static Context widgetHost(RemoteViews[] got) {
        Context app = RuntimeEnvironment.getApplication();
        // Each updateAppWidget call overwrites the one slot, so after several pushes the slot
        // holds the latest RemoteViews.
        AppWidgetManager manager = new AppWidgetManager(app, null) {
            @Override
            public void updateAppWidget(ComponentName provider, RemoteViews views) {
                got[0] = views;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only the widget service lookup is redirected, and any other service comes from
                // the real application, so the provider can still reach preferences and resources.
                return Context.APPWIDGET_SERVICE.equals(name) ? manager : super.getSystemService(name);
            }
        };
    }

    /** Sends the update broadcast and returns the widget view from the first RemoteViews it gives. */
    View update() throws Exception {
        RemoteViews[] got = new RemoteViews[1];
        AlreadyRateWidget widget = new AlreadyRateWidget();
        widget.onReceive(widgetHost(got), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        // The RemoteViews may be pushed later from another thread, so this polls until the slot is
        // filled instead of reading it at once.
        waitFor(() -> got[0] != null);
        ((Timer) ReflectionHelpers.getField(widget, "timer")).cancel();
        // apply() inflates the RemoteViews into real views, with the FrameLayout as parent, so
        // their text and colours can be asserted.
        return got[0].apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void widgetShowsDoneAndLeft() throws Exception {
        // The saved day is today, so no reset happens, and "1▼3" is read as 1 done of 3 items,
        // which gives 2 left.
        prefs().edit().putString("wedgetsaveday", MyDateTimeHelper.getToday()).putString("alreadys", "1▼3").commit();
        View view = update();
        TextView done = view.findViewById(R.id.done);
        assertEquals("1", done.getText().toString());
        assertEquals(Color.BLACK, done.getCurrentTextColor());
        assertEquals("2", ((TextView) view.findViewById(R.id.notdone)).getText().toString());
    }

    @Test
    public void widgetDayRollover() throws Exception {
        // A new day: nothing done yet, every item left; the day is saved.
        prefs().edit().putString("wedgetsaveday", "2000-01-01").putString("alreadys", "2▼3").commit();
        // The saved day lies in the past, so the done part of "2▼3" drops to 0, the left count
        // becomes the full 3, and the done text turns red.
        View view = update();
        TextView done = view.findViewById(R.id.done);
        assertEquals("0", done.getText().toString());
        assertEquals(Color.RED, done.getCurrentTextColor());
        assertEquals("3", ((TextView) view.findViewById(R.id.notdone)).getText().toString());
        assertEquals("0▼3", prefs().getString("alreadys", ""));
        assertEquals(MyDateTimeHelper.getToday(), prefs().getString("wedgetsaveday", ""));

        // The first update ever saves the day and starts at 0 and 0.
        prefs().edit().clear().commit();
        // With both keys cleared, the provider starts from 0 done of 0 and writes "0▼0" and
        // today's date back.
        view = update();
        assertEquals("0", ((TextView) view.findViewById(R.id.notdone)).getText().toString());
        assertEquals("0▼0", prefs().getString("alreadys", ""));
        assertEquals(MyDateTimeHelper.getToday(), prefs().getString("wedgetsaveday", ""));
    }

    @Test
    public void updatesKeepOneTimer() throws Exception {
        prefs().edit().putString("wedgetsaveday", MyDateTimeHelper.getToday()).putString("alreadys", "1▼3").commit();
        // The baseline keeps timer threads left by other tests from counting against this one.
        long before = timerThreads();
        RemoteViews[] got = new RemoteViews[1];
        AlreadyRateWidget widget = null;
        for (int i = 0; i < 3; i++) { // the system makes a new provider for each broadcast
            widget = new AlreadyRateWidget();
            widget.onReceive(widgetHost(got), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        }
        // After three broadcasts, at most one timer thread more than the baseline may remain, so a
        // timer started by an earlier provider must not stay alive beside the newest one.
        waitFor(() -> timerThreads() <= before + 1);
        ((Timer) ReflectionHelpers.getField(widget, "timer")).cancel();
    }
}
