package com.rallelio.sdk.purchasepath;

import android.support.annotation.Nullable;

/**
 * Stand-in for the purchase-path SDK's browser interface (not in the first commit): what
 * extensions and cards may do with the purchase path's browser.
 */
public interface BrowserInterface {
    @Nullable
    CardList getCardList();

    void hideTopCard();

    void showTopCard();
}
