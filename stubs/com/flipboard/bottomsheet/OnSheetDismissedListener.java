package com.flipboard.bottomsheet;

/**
 * Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet, not usable here):
 * told when a sheet shown by a BottomSheetLayout has gone.
 */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
