package com.rallelio.sdk.purchasepath;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the purchase-path SDK's card base class (not in the first commit): a card in the
 * purchase path's card stack, found by its key, with a call to action shown while it is hidden.
 */
public abstract class Card {

    private final CallToAction callToAction;
    private BrowserInterface browser;
    private Object key;

    public Card(CallToAction callToAction) {
        this.callToAction = callToAction;
    }

    protected abstract View onCreateView(ViewGroup parent);

    protected abstract void onBindView(View view);

    public View createView(ViewGroup parent) {
        return onCreateView(parent);
    }

    public void bindView(View view) {
        onBindView(view);
    }

    public CallToAction getCallToAction() {
        return callToAction;
    }

    public void setBrowser(@Nullable BrowserInterface browser) {
        this.browser = browser;
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }
}
