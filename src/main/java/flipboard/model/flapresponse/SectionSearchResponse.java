package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.SearchResultItem;

/** One category of a streamed section search. */
public class SectionSearchResponse extends FlipboardBaseResponse {
    public String category;
    public String categoryTitle;
    public List<SearchResultItem> searchResultItems;
}
