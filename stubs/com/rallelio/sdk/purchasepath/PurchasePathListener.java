package com.rallelio.sdk.purchasepath;

import android.support.annotation.Nullable;

/**
 * Stand-in for the purchase-path SDK's fetch callback (not in the first commit): a purchase path,
 * or null and the reason.
 */
public interface PurchasePathListener {
    void onComplete(@Nullable PurchasePath purchasePath, @Nullable Throwable throwable);
}
