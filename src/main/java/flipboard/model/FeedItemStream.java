package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** A feed answered in one piece (nostream). */
public class FeedItemStream extends BaseModel {
    public boolean success;
    public List<FeedItem> items;
}
