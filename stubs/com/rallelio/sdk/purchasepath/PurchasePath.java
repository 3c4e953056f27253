package com.rallelio.sdk.purchasepath;

import android.content.Context;

import com.rallelio.sdk.internal.ButtonRepository;
import com.rallelio.sdk.internal.purchasepath.PurchasePathBrowser;

/**
 * Stand-in for the purchase-path SDK's purchase path (not in the first commit): a fetched shop
 * link that start() opens in the SDK's browser with its card stack.
 */
public class PurchasePath {

    private final String url;
    private final ButtonRepository repository;

    public PurchasePath(String url, ButtonRepository repository) {
        this.url = url;
        this.repository = repository;
    }

    public String getUrl() {
        return url;
    }

    public void start(Context context) {
        new PurchasePathBrowser(context, repository).open(url);
    }
}
