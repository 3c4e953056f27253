package com.rallelio.sdk.purchasepath;

/**
 * Stand-in for the purchase-path SDK's purchase page type (not in the first commit): the page
 * loaded after a checkout form was submitted.
 */
public class PurchasePage extends BrowserPage {

    public PurchasePage(String url) {
        super(url);
    }
}
