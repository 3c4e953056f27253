package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** One comment, like or share of an item. */
public class Commentary extends BaseModel {
    public String id;
    public String type;
    public String service;
    public String text;
    public String userid;
    public String authorDisplayName;
    public String authorDescription;
    public String authorUsername;
    public Image authorImage;
    public long dateCreated;
    public List<FeedSectionLink> sectionLinks;

    public boolean isComment() {
        return "comment".equals(type);
    }

    /** The link to the author's own section, if the comment has one. */
    public FeedSectionLink findAuthorSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (FeedSectionLink.TYPE_AUTHOR.equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }
}
