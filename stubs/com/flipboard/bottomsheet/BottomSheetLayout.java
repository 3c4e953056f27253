package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's bottom-sheet library (com.flipboard.bottomsheet.BottomSheetLayout, not
 * usable here), with only the members the app calls. A layer that shows one sheet view at a time
 * at its bottom edge over a shade: first peeked (at the peek translation, when that is smaller than
 * the sheet), then expanded to its full height. A tap on the shade dismisses the sheet. There is no
 * drag and no animation: states change at once.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {HIDDEN, PREPARING, PEEKED, EXPANDED}

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private final List<OnSheetStateChangeListener> stateListeners = new ArrayList<>();
    private final View shade;
    private State state = State.HIDDEN;
    private View sheetView;
    private ViewTransformer viewTransformer;
    private ViewTransformer defaultViewTransformer;
    private float peekSheetTranslation;
    private float sheetTranslation;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade = new View(context);
        shade.setBackgroundColor(Color.BLACK);
        shade.setAlpha(0f);
        shade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    /** Shows sheetView as the sheet, in place of any sheet shown now. */
    public void showWithSheetView(View sheetView, ViewTransformer viewTransformer) {
        if (state != State.HIDDEN) {
            dismissSheet();
        }
        this.sheetView = sheetView;
        this.viewTransformer = viewTransformer;
        addView(shade, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams given = sheetView.getLayoutParams();
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                given != null && given.height != ViewGroup.LayoutParams.MATCH_PARENT ? given.height : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        addView(sheetView, params);
        setState(State.PREPARING);
        if (sheetView.getHeight() > 0 || getHeight() == 0) {
            peekSheet();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (state == State.PREPARING) {
                        peekSheet();
                    }
                }
            });
        }
    }

    public void showWithSheet(View sheetView, ViewTransformer viewTransformer) {
        showWithSheetView(sheetView, viewTransformer);
    }

    /** Shows the sheet at the peek translation, or whole when it is no taller than that. */
    public void peekSheet() {
        if (sheetView == null) {
            return;
        }
        float full = sheetHeight();
        // With the peek translation left at its starting value of 0, this stub expands the sheet
        // at once. The library instead peeks at a default height that it works out when no peek
        // translation has been set.
        if (peekSheetTranslation > 0 && (full == 0 || peekSheetTranslation < full)) {
            setSheetTranslation(peekSheetTranslation);
            setState(State.PEEKED);
        } else {
            expandSheet();
        }
    }

    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        setSheetTranslation(sheetHeight());
        setState(State.EXPANDED);
    }

    /** Removes the sheet and tells the dismissed listeners (which may remove themselves). */
    public void dismissSheet() {
        if (state == State.HIDDEN) {
            return;
        }
        removeView(shade);
        removeView(sheetView);
        sheetView = null;
        viewTransformer = null;
        sheetTranslation = 0;
        setState(State.HIDDEN);
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public State getState() {
        return state;
    }

    public View getSheetView() {
        return sheetView;
    }

    public float getSheetTranslation() {
        return sheetTranslation;
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public float getPeekSheetTranslation() {
        return peekSheetTranslation;
    }

    /** The transformer used for sheets shown without one. */
    public void setDefaultViewTransformer(ViewTransformer defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    private float sheetHeight() {
        int height = sheetView.getHeight();
        return height > 0 ? height : getHeight();
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        float full = sheetHeight();
        sheetView.setTranslationY(Math.max(0f, full - translation));
        ViewTransformer transformer = viewTransformer != null ? viewTransformer : defaultViewTransformer;
        if (transformer != null) {
            transformer.transformView(translation, full, peekSheetTranslation, this, sheetView);
            shade.setAlpha(transformer.getDimAlpha(translation, full, peekSheetTranslation, this, sheetView));
        } else {
            shade.setAlpha(full <= 0 ? 0f : BaseViewTransformer.MAX_DIM_ALPHA * Math.min(1f, translation / full));
        }
    }

    private void setState(State state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        for (OnSheetStateChangeListener listener : new ArrayList<>(stateListeners)) {
            listener.onSheetStateChanged(state);
        }
    }
}
