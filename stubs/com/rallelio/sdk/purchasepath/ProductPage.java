package com.rallelio.sdk.purchasepath;

/**
 * Stand-in for the purchase-path SDK's product page type (not in the first commit). The stand-in
 * browser has no product data, so it never reports one.
 */
public class ProductPage extends BrowserPage {

    public ProductPage(String url) {
        super(url);
    }
}
