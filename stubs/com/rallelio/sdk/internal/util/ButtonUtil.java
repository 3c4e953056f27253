package com.rallelio.sdk.internal.util;

import android.graphics.Color;

/**
 * Stand-in for the purchase-path SDK's utilities (not in the first commit).
 */
public final class ButtonUtil {

    private ButtonUtil() {
    }

    /**
     * A colour string such as "#1a73e8" as a colour int; 0 (the cards' "use the default") when it
     * is missing or not a colour.
     */
    public static int safeColorValue(String color) {
        if (color == null) {
            return 0;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            ButtonLog.warn("ButtonUtil", "Not a colour: " + color);
            return 0;
        }
    }
}
