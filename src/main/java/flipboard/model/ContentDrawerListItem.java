package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * A row of the content guide (explore) lists; {@link #getItemType()} tells which kind.
 */
public abstract class ContentDrawerListItem extends BaseModel {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_HEADER_WITH_GUIDE_SWITCHER = 1;
    public static final int TYPE_CAROUSEL = 2;
    public static final int TYPE_FOLDER = 3;
    public static final int TYPE_SECTION = 4;

    public abstract int getItemType();

    /** The rows inside this one (a folder's sections), or null. */
    public List<? extends ContentDrawerListItem> getChildren() {
        return null;
    }
}
