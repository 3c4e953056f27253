package com.rallelio.sdk.purchasepath;

/**
 * Stand-in for the purchase-path SDK's extension interface (not in the first commit): told of the
 * browser's start, each navigation and its closing.
 */
public interface PurchasePathExtension {
    void onInitialized(BrowserInterface browser);

    void onStartNavigate(BrowserInterface browser);

    void onPageNavigate(BrowserInterface browser, BrowserPage page);

    void onPurchaseNavigate(BrowserInterface browser, PurchasePage page);

    void onProductNavigate(BrowserInterface browser, ProductPage page);

    void onClosed();
}
