package com.rallelio.sdk.purchasepath;

/**
 * Stand-in for the purchase-path SDK's page type (not in the first commit): a page the purchase
 * path's browser has loaded.
 */
public class BrowserPage {

    private final String url;

    public BrowserPage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
