package flipboard.model;

/** A recent or trending search shown before typing, or a header of that list. */
public class SuggestedSearchItem {
    public static final int TYPE_RECENT = 0;
    public static final int TYPE_TRENDING = 1;

    public final String itemText;
    public final boolean isHeaderTitle;
    public final int type;

    public SuggestedSearchItem(String itemText, boolean isHeaderTitle, int type) {
        this.itemText = itemText;
        this.isHeaderTitle = isHeaderTitle;
        this.type = type;
    }
}
