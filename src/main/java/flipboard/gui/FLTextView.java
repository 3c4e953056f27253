package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import flipboard.app.R;

/**
 * The app's text view. Inverted, it draws its text in white for dark backgrounds; back to normal,
 * it takes the colours it had before. A tap on a link in its text (a {@link ClickableSpan}) runs the link.
 */
public class FLTextView extends AppCompatTextView implements FLTextIntf {

    private ColorStateList normalColors;

    public FLTextView(Context context) {
        super(context);
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInverted(boolean inverted) {
        if (inverted) {
            if (normalColors == null) {
                normalColors = getTextColors();
            }
            setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        } else if (normalColors != null) {
            setTextColor(normalColors);
            normalColors = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getMovementMethod() == null && getText() instanceof Spanned && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
            if (links.length > 0) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    links[0].onClick(this);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
