package com.rallelio.sdk.internal.models;

import android.widget.TextView;

/**
 * Stand-in for the purchase-path SDK's text model (not in the first commit): a copy and the
 * colour it is shown in.
 */
public class Text {

    private final int color;
    private final String copy;

    public Text(int color, String copy) {
        this.color = color;
        this.copy = copy;
    }

    public String getCopy() {
        return copy;
    }

    public void applyTo(TextView textView) {
        textView.setText(copy);
        textView.setTextColor(color);
    }
}
