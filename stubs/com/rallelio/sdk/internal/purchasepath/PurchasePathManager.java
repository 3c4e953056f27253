package com.rallelio.sdk.internal.purchasepath;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.rallelio.sdk.internal.ButtonPrivate;
import com.rallelio.sdk.purchasepath.PurchasePath;
import com.rallelio.sdk.purchasepath.PurchasePathListener;
import com.rallelio.sdk.purchasepath.PurchasePathRequest;

/**
 * Stand-in for the purchase-path SDK's purchase-path fetcher (what Button.purchasePath() returns,
 * not in the first commit). The stand-in has no affiliate server: a web link, once the SDK is
 * configured, becomes a purchase path for that same link. The answer comes on the main thread.
 */
public class PurchasePathManager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void fetch(final PurchasePathRequest request, final PurchasePathListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ButtonPrivate button = ButtonPrivate.getButton();
                String scheme = request.getUrl() == null ? null : Uri.parse(request.getUrl()).getScheme();
                if (!button.isConfigured()) {
                    listener.onComplete(null, new IllegalStateException("Button is not configured"));
                } else if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    listener.onComplete(null, new IllegalArgumentException("Not a web link: " + request.getUrl()));
                } else {
                    listener.onComplete(new PurchasePath(request.getUrl(), button.getRepository()), null);
                }
            }
        });
    }
}
