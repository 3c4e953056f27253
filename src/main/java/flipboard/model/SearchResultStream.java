package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** A whole search answer: its categories. */
public class SearchResultStream extends BaseModel {
    public boolean success;
    public List<SearchResultCategory> stream;
}
