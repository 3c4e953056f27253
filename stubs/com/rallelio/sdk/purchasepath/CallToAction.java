package com.rallelio.sdk.purchasepath;

/**
 * Stand-in for the purchase-path SDK's call to action (not in the first commit): the icon, label
 * and colour the browser shows for a card while the card is hidden.
 */
public class CallToAction {

    private final int iconRes;
    private final String text;
    private final int color;

    public CallToAction(int iconRes, String text, int color) {
        this.iconRes = iconRes;
        this.text = text;
        this.color = color;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }
}
