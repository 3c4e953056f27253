package flipboard.gui;

/**
 * What the app's text views have in common: code holding one of them as a plain View sets its
 * text through this.
 */
public interface FLTextIntf {
    void setText(CharSequence text);
}
