package flipboard.model;

import flipboard.json.BaseModel;

/** One search result: a section (topic, magazine, profile, ...) or a story. */
public class SearchResultItem extends BaseModel {
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_STORY = "story";
    public static final String FEED_TYPE_KEYWORD_SEARCH = "search";

    /** A string for sections; the server may send other JSON values for stories. */
    public Object remoteid;
    public String title;
    public String feedType;
    public String description;
    public String imageURL;
    public String service;
    public String userid;
    public boolean isFavicon;
    public String verifiedType;
    public String magazineAuthor;
    public String metricsDisplay;
    public String categoryList;
    public String categoryTitle;
    public float categoryListWeight;
    public float categoryWeight;
}
