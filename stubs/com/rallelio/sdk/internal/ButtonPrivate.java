package com.rallelio.sdk.internal;

import android.content.Context;

import com.rallelio.sdk.internal.purchasepath.PurchasePathManager;
import com.rallelio.sdk.internal.secure.SecureStore;

/**
 * Stand-in for the purchase-path SDK's internal state (com.rallelio.sdk.internal.ButtonPrivate,
 * not in the first commit): the configured application id, the user identifier and the repository
 * with the user store.
 */
public final class ButtonPrivate {

    private static ButtonPrivate button;

    private final PurchasePathManager purchasePathManager = new PurchasePathManager();
    private String applicationId;
    private String userIdentifier;
    private ButtonRepository repository;

    public static synchronized ButtonPrivate getButton() {
        if (button == null) {
            button = new ButtonPrivate();
        }
        return button;
    }

    public void configure(Context context, String applicationId) {
        this.applicationId = applicationId;
        this.repository = new ButtonRepository(new SecureStore(context));
    }

    public boolean isConfigured() {
        return applicationId != null;
    }

    public ButtonRepository getRepository() {
        return repository;
    }

    public PurchasePathManager getPurchasePathManager() {
        return purchasePathManager;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }
}
