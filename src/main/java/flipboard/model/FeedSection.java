package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** A section as the server describes it in feeds and favourites. */
public class FeedSection extends BaseModel {
    public String remoteid;
    public boolean _private;
    public String service;
    public String title;
    public String description;
    /** Sent as an image object; read as its URL. */
    private Image image;
    public Image tileImage;
    public String feedType;
    public String boardId;
    public List<TopicInfo> subsections;
    public Image mastheadLogoDark;
    public boolean dynamicFeed;

    public String getImage() {
        return image != null ? image.getImage() : null;
    }
}
