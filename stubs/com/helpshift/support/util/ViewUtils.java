package com.helpshift.support.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import flipboard.app.R;

/**
 * Stand-in for the support SDK's view utilities (not in the first commit): tints message bubbles,
 * icons and progress views with the colours of values/helpshift.xml. A view without a drawable
 * is left as it is.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void tintMessageBackground(Context context, Drawable drawable) {
        tint(drawable, ContextCompat.getColor(context, R.color.hs__admin_bubble));
    }

    public static void tintIconDrawable(Context context, Drawable drawable) {
        tint(drawable, ContextCompat.getColor(context, R.color.hs__icon));
    }

    public static void tintProgressContainerBackground(Context context, Drawable drawable) {
        tint(drawable, ContextCompat.getColor(context, R.color.hs__progress_container));
    }

    public static void tintProgressBar(Context context, ProgressBar progressBar) {
        tint(progressBar.getIndeterminateDrawable(), ContextCompat.getColor(context, R.color.hs__accent));
    }

    private static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
