package flipboard.model.flapresponse;

import java.util.Map;

/** The number of unread notifications by section id. */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
    public Map<String, Integer> unreadCounts;

    public int getUnreadCount(String remoteId) {
        Integer count = unreadCounts != null ? unreadCounts.get(remoteId) : null;
        return count != null ? count : 0;
    }
}
