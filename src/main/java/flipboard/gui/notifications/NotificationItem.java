package flipboard.gui.notifications;

import flipboard.model.FeedItem;

/**
 * A row of the notification lists: a notification (type 0, with its feed item), the empty and the
 * sign-in placeholders (1 and 2), or the header row that opens the shared-with-you magazine (3).
 */
public class NotificationItem {
    public static final int TYPE_NOTIFICATION = 0;
    public static final int TYPE_EMPTY = 1;
    public static final int TYPE_LOGIN = 2;
    public static final int TYPE_HEADER = 3;

    public final int type;
    public final FeedItem feedItem;

    private NotificationItem(int type, FeedItem feedItem) {
        this.type = type;
        this.feedItem = feedItem;
    }

    public static NotificationItem fromFeedItem(FeedItem item) {
        return new NotificationItem(TYPE_NOTIFICATION, item);
    }

    public static NotificationItem emptyPlaceholder() {
        return new NotificationItem(TYPE_EMPTY, null);
    }

    public static NotificationItem loginPlaceholder() {
        return new NotificationItem(TYPE_LOGIN, null);
    }

    public static NotificationItem headerItem() {
        return new NotificationItem(TYPE_HEADER, null);
    }
}
