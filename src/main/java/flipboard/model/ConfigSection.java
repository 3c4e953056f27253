package flipboard.model;

/** A section of the content guide, shown as a row or as a tile (brick). */
public class ConfigSection extends ContentDrawerListItem {
    public String remoteid;
    public String title;
    public String description;
    public String feedType;
    public String service;
    public String imageURL;
    public Image image;
    public String subhead;
    public Brick brick;

    @Override
    public int getItemType() {
        return TYPE_SECTION;
    }
}
