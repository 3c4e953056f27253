package flipboard.gui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The app's button. While it shows progress it is not clickable, shows a spinner and a loading
 * text in place of its label, and gets its label back when the progress is hidden.
 */
public class IconButton extends AppCompatButton {

    private int backgroundTintColor;
    private CharSequence label;
    private CircularProgressDrawable spinner;

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getBackgroundTintColor() {
        return backgroundTintColor;
    }

    public void setBackgroundTintColor(int color) {
        backgroundTintColor = color;
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
    }

    /** Shows a spinner with the given text (none for null) and stops taking taps. */
    public void showProgress(CharSequence loadingText) {
        if (spinner == null) {
            label = getText();
            spinner = new CircularProgressDrawable(getContext());
            spinner.setStyle(CircularProgressDrawable.DEFAULT);
            spinner.setColorSchemeColors(getCurrentTextColor());
            int size = (int) getTextSize();
            spinner.setBounds(0, 0, size, size);
            setCompoundDrawablesRelative(spinner, null, null, null);
            spinner.start();
        }
        setText(loadingText);
        setClickable(false);
    }

    /** Back to the label the button had before showProgress. */
    public void hideProgress() {
        if (spinner != null) {
            spinner.stop();
            spinner = null;
            setCompoundDrawablesRelative(null, null, null, null);
            setText(label);
        }
        setClickable(true);
    }

    /** A short pulse that draws the eye to the button. */
    public void animateButton() {
        ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(SCALE_X, 1f, 1.08f, 1f),
                PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 1.08f, 1f))
                .setDuration(400)
                .start();
    }
}
