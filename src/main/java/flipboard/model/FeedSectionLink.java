package flipboard.model;

import flipboard.json.BaseModel;

/** A link from an item to a section (its author, magazine or topic). */
public class FeedSectionLink extends BaseModel {
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_TOPIC = "topic";

    public String remoteid;
    public String feedType;
    public String type;
    public String userID;
    public String username;
    public String title;
    public String description;
    public String service;
    public String shortSummary;
    public String imageURL;
    public Image image;
    public String referringText;
    public boolean verified;
}
