package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** A group of links or items shown beside a section's feed. */
public class SidebarGroup extends BaseModel {
    public String title;
    public String groupId;
    public String usageType;
    public List<RenderHints> renderHints;
    public List<FeedItem> items;
    public List<Metric> metrics;

    public static class RenderHints extends BaseModel {
        public String type;
    }
}
