package flipboard.model;

import flipboard.json.BaseModel;

/** A tile of the content guide: its image and how many tiles share a row. */
public class Brick extends BaseModel {
    public String imageURL;
    public int width;
    public int height;
    public int perRow = 1;
    public boolean showTitle;
    /** The section this tile opens. */
    public transient ConfigSection section;

    /** Takes over the other tile's values. */
    public void setBrick(Brick other) {
        imageURL = other.imageURL;
        width = other.width;
        height = other.height;
        perRow = other.perRow;
        showTitle = other.showTitle;
        section = other.section;
    }
}
