package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.json.BaseModel;

/** The social activity (comments, likes, shares and counters) of items, by item id. */
public class CommentaryResult extends BaseModel {
    public boolean success;
    public List<Item> items;

    /** The profile counters sent with the activity: those of the first item that has them. */
    public List<Metric> getProfileMetrics() {
        if (items != null) {
            for (Item item : items) {
                if (item.profileMetrics != null) {
                    return item.profileMetrics;
                }
            }
        }
        return null;
    }

    /** The activity of one item. */
    public static class Item extends BaseModel {
        public String id;
        /** Seconds this activity stays fresh. */
        public int ttl;
        public List<Commentary> commentary;
        public int commentCount;
        public int likeCount;
        public int shareCount;
        public Item global;
        public List<Metric> profileMetrics;
        public FeedItem item;

        /** An empty activity. */
        public static Item make() {
            Item item = new Item();
            item.commentary = new ArrayList<>();
            return item;
        }

        public List<Metric> getProfileMetrics() {
            return profileMetrics;
        }
    }
}
