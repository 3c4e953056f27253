package flipboard.gui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view for labels that are set once and not edited or selected.
 */
public class FLStaticTextView extends AppCompatTextView implements FLTextIntf {

    public FLStaticTextView(Context context) {
        super(context);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLStaticTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
