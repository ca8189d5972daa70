/*
 * Gives each test a freshly set-up MainActivity, plus helpers that click menu items and views and
 * then run the main looper, so posted work is done before the test looks. Results are read back
 * through the toolbar subtitle and the latest toast. await covers work that arrives from other
 * threads.
 */
package com.example.admin.hoinprinter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher does and drives it through its views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post to it. */
    protected void await(BooleanSupplier condition) {
        // Gives up after five seconds. Each pass runs the looper, checks the condition and yields,
        // so worker threads get time to post.
        long end = System.currentTimeMillis() + 5000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.yield();
        }
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected TextView view(int id) {
        return activity.findViewById(id);
    }

    protected String subtitle() {
        CharSequence subtitle = ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle();
        // Null when no subtitle was ever set, which the tests check to see that no connection was
        // made.
        return subtitle == null ? null : subtitle.toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
