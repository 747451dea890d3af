/*
 * Walks the visible view tree depth-first from the window's decor view, collecting content
 * descriptions and TextView texts, and can also gather the TextViews themselves as tap targets.
 * Every read starts a fresh walk, so it sees the screen as it is now. tap and confirm idle the
 * main looper after clicking, so work posted by the click has run before the caller looks at the
 * screen again; until keeps idling and polling for work finishing on other threads.
 */
package com.solsarex.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;

/** Reads and works an activity's screen as a person would: its texts, and the views to tap. */
public final class Screen {

    private Screen() {}

    /** Each shown TextView's text and each view's content description, in screen order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        // A null views list makes the walk gather texts only.
        collect(activity.getWindow().getDecorView(), out, null);
        return out;
    }

    /** The shown TextView (a button, a switch) whose text is start, else the first that starts so. */
    public static TextView view(Activity activity, String start) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), new ArrayList<>(), found);
        // An exact match wins over a prefix match, so with "Apple" listed before "A", start "A"
        // still returns "A"; "Apple" is returned only when no view reads exactly "A".
        for (TextView view : found) if (view.getText().toString().equals(start)) return view;
        for (TextView view : found) if (view.getText().toString().startsWith(start)) return view;
        throw new AssertionError("no \"" + start + "\" on the screen: " + texts(activity));
    }

    /**
     * view throws AssertionError listing the screen texts when nothing matches, so a missing
     * button fails the test before any click.
     */
    public static void tap(Activity activity, String start) {
        view(activity, start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the positive button of the dialog on top. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until some text on the screen starts with start (workers run meanwhile). */
    public static void until(Activity activity, String start) throws InterruptedException {
        // 600 rounds with a 50 ms sleep each give about 30 seconds, plus the time spent idling,
        // before giving up.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The check comes right after each idle, so text posted by a worker is seen as soon as
            // its message has run.
            for (String text : texts(activity)) if (text.startsWith(start)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("\"" + start + "\" never showed: " + texts(activity));
    }

    /**
     * A view that is INVISIBLE or GONE is skipped with its whole subtree. A TextView with a
     * content description adds two entries, description first. views may be null.
     */
    private static void collect(View view, List<String> texts, List<TextView> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getContentDescription() != null) texts.add(view.getContentDescription().toString());
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) views.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, views);
        }
    }
}
