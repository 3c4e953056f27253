package com.flipboard.bottomsheet;

import android.view.View;

/**
 * Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet, not usable here):
 * a ViewTransformer whose shade darkens as the sheet rises, up to MAX_DIM_ALPHA when fully out.
 */
public abstract class BaseViewTransformer implements ViewTransformer {
    public static final float MAX_DIM_ALPHA = 0.7f;

    @Override
    public float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        return maxTranslation <= 0 ? 0 : MAX_DIM_ALPHA * Math.min(1f, translation / maxTranslation);
    }
}
