package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** A page of users (followers) with the key of the next page. */
public class UserListResult extends BaseModel {
    public boolean success;
    public String pageKey;
    public List<FeedSectionLink> items;
}
