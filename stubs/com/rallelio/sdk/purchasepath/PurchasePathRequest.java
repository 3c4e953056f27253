package com.rallelio.sdk.purchasepath;

/**
 * Stand-in for the purchase-path SDK's request (not in the first commit): the shop link to open.
 */
public class PurchasePathRequest {

    private final String url;

    public PurchasePathRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
