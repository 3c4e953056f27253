package com.rallelio.sdk.internal;

import com.rallelio.sdk.internal.secure.SecureStore;
import com.rallelio.sdk.internal.user.UserImpl;

/**
 * Stand-in for the purchase-path SDK's repository (not in the first commit): gives the user store
 * backed by the SDK's secure store.
 */
public class ButtonRepository {

    private final SecureStore secureStore;

    public ButtonRepository(SecureStore secureStore) {
        this.secureStore = secureStore;
    }

    public UserImpl getUser() {
        return UserImpl.getInstance(secureStore);
    }
}
