package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.section.CarouselPageView;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ImageManager;

/**
 * One page of an item that fills several carousel pages, or that lies over an image or a video:
 * page {@code index} shows the item's index-th overlay text (without overlays, its title, then its
 * excerpt) below the carousel's header, and an image item that has no panning background shows its
 * image. The text shows while the page is the active one.
 */
public class MultiPageItemView extends FrameLayout implements FeedItemView, CarouselPageView {
    private final ImageView image;
    private final TextView text;
    private int index;
    private FeedItem item;

    public MultiPageItemView(Context context) {
        super(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        text = new TextView(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.spacing_16);
        text.setPadding(padding, padding, padding, padding);
        text.setTextColor(Color.WHITE);
        text.setShadowLayer(4f, 0f, 0f, Color.BLACK);
        text.setTextSize(20f);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The carousel header's height, kept clear above the text, and the height left below it. */
    public void setHeights(int headerHeight, int contentHeight) {
        LayoutParams params = (LayoutParams) text.getLayoutParams();
        params.topMargin = headerHeight;
        text.setLayoutParams(params);
        text.setMaxHeight(Math.max(0, contentHeight));
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        List<String> texts = new ArrayList<>();
        if (item.overlayCustomizations != null && !item.overlayCustomizations.isEmpty()) {
            texts.addAll(item.overlayCustomizations.values());
        } else {
            texts.add(item.title);
            texts.add(item.strippedExcerptText);
        }
        text.setText(index < texts.size() ? texts.get(index) : null);
        if (item.isImage() && !item.isMultiPage()) {
            ImageManager.with(getContext()).load(item.image).into(image);
        }
    }

    @Override
    public void setCarouselPageActive(boolean active) {
        text.animate().alpha(active ? 1f : 0f);
    }
}
