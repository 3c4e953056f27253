package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSection;

/** The user's favourite sections (home carousel) and their version. */
public class FavoritesResponse extends FlipboardBaseResponse {
    public List<FeedSection> results;
    public int version;
}
