package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** A page of sections (a service's subsections) with the key of the next page. */
public class SectionListResult extends BaseModel {
    public boolean success;
    public String pageKey;
    public List<FeedSectionLink> items;
}
