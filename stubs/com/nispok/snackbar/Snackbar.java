/*
 * Stand-in for the nispok Snackbar library (com.nispok:snackbar), which is not served: the builder
 * the app calls (with, text, duration, swipeToDismiss, show into a parent), shown through the
 * support design Snackbar.
 */
package com.nispok.snackbar;

import android.content.Context;
import android.view.ViewGroup;

public class Snackbar {

    private final Context context;
    private CharSequence text = "";
    private long duration = 2000L;

    private Snackbar(Context context) {
        this.context = context;
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    public Snackbar text(int textRes) {
        text = context.getText(textRes);
        return this;
    }

    public Snackbar duration(long durationMs) {
        duration = durationMs;
        return this;
    }

    public Snackbar swipeToDismiss(boolean swipeToDismiss) {
        return this;
    }

    public void show(ViewGroup parent) {
        android.support.design.widget.Snackbar.make(parent, text, (int) duration).show();
    }
}
