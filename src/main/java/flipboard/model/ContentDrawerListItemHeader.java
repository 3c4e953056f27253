package flipboard.model;

/** A header row with its title and an optional action text. */
public class ContentDrawerListItemHeader extends ContentDrawerListItem {
    public String title;
    public String actionTitle;

    public ContentDrawerListItemHeader(String title, String actionTitle) {
        this.title = title;
        this.actionTitle = actionTitle;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER;
    }
}
