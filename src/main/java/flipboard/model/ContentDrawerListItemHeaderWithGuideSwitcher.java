/*
 * The guide's header row that holds the edition switch instead of text, typed
 * TYPE_HEADER_WITH_GUIDE_SWITCHER.
 */
package flipboard.model;

/** The header row that carries the edition switch. */
public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemHeader {
    public final GuideSwitch guideSwitch;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitch) {
        // No title or action text; the switch is the row's content.
        super(null, null);
        this.guideSwitch = guideSwitch;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER_WITH_GUIDE_SWITCHER;
    }
}
