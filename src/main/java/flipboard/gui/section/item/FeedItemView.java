package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one feed item of a section (an article card, a storyboard, an ad). A view
 * overrides what it offers; the defaults stand for a view without that feature.
 */
public interface FeedItemView {
    /** The view to put in the layout (the item view itself, or the wrapper that holds it). */
    View getView();

    void bind(Section section, FeedItem item);

    default FeedItem getItem() {
        return null;
    }

    default boolean isFullBleed() {
        return false;
    }

    default boolean isFullBleedCapable() {
        return false;
    }

    default void setClickListener(int id, View.OnClickListener listener) {
    }

    default boolean canClick(int id) {
        return false;
    }

    default View findActionView(int id) {
        return null;
    }

    default void setActionClickListener(int id, View.OnClickListener listener) {
        View actionView = findActionView(id);
        if (actionView != null) {
            actionView.setOnClickListener(listener);
        }
    }

    /** Pads the content below a header laid over the item; returns whether the view did so. */
    default boolean setContentTopPadding(int topPadding) {
        return false;
    }
}
