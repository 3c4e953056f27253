package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** The search results of one category, with the key for more of them. */
public class SearchResultCategory extends BaseModel {
    public String category;
    public String categoryTitle;
    public List<SearchResultItem> searchResultItems;
    public String moreResult;
}
