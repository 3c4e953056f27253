package com.rallelio.sdk;

import android.content.Context;
import android.support.annotation.Nullable;

import com.rallelio.sdk.internal.ButtonPrivate;
import com.rallelio.sdk.internal.purchasepath.PurchasePathManager;

/**
 * Stand-in for the purchase-path SDK's entry point (com.rallelio.sdk.Button, not in the first
 * commit): configure with an application id ("app-" followed by hex digits), then fetch purchase
 * paths for shop links.
 */
public final class Button {

    public interface OnConfigureListener {
        void onComplete(@Nullable Throwable error);
    }

    private Button() {
    }

    public static void configure(Context context, String applicationId, OnConfigureListener listener) {
        if (applicationId == null || !applicationId.matches("app-[0-9a-fA-F]+")) {
            listener.onComplete(new IllegalArgumentException("Invalid application id: " + applicationId));
            return;
        }
        ButtonPrivate.getButton().configure(context.getApplicationContext(), applicationId);
        listener.onComplete(null);
    }

    public static PurchasePathManager purchasePath() {
        return ButtonPrivate.getButton().getPurchasePathManager();
    }
}
