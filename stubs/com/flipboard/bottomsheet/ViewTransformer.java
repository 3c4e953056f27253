package com.flipboard.bottomsheet;

import android.view.View;

/**
 * Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet, not usable here):
 * moves views along with a sheet. translation is how far the sheet stands out of the bottom edge,
 * between 0 and maxTranslation (the sheet's full height); peekedTranslation is its peek height.
 */
public interface ViewTransformer {
    void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);

    /** How dark the shade behind the sheet is at this translation, 0 to 1. */
    float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
