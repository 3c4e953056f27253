/*
 * A content-guide folder row, typed TYPE_FOLDER, whose sections also serve as its children.
 */
package flipboard.model;

import java.util.List;

/** A group of the content guide (a folder of sections). */
public class ConfigFolder extends ContentDrawerListItem {
    public String groupid;
    public String title;
    public List<ConfigSection> sections;

    public String getGroupid() {
        return groupid;
    }

    public List<ConfigSection> getSections() {
        return sections;
    }

    /**
     * id must not be null, since it is the receiver; a null groupid never matches.
     */
    public boolean isGroup(String id) {
        return id.equals(groupid);
    }

    @Override
    public int getItemType() {
        return TYPE_FOLDER;
    }

    @Override
    public List<ConfigSection> getChildren() {
        return sections;
    }
}
