package flipboard.model;

import java.util.List;

/** A row of tiles that scrolls sideways. */
public class CarouselCard extends ContentDrawerListItem {
    public List<ConfigSection> sections;

    @Override
    public int getItemType() {
        return TYPE_CAROUSEL;
    }
}
