package flipboard.model;

import flipboard.json.BaseModel;

/** A push notification as received, to be shown by the notification scheduler. */
public class NotificationMessage extends BaseModel {
    public String uid;
    public String title;
    public String alert;
    public String actionURL;
    public String ignoreUid;
    public String smallImage;
    public String largeImage;
    public long dateSent;
    public long expireAt;
    public String usage_event_type;
    public String flab_cell_id;
    public String flab_experiment_id;
    public Group group;

    /** Notifications shown together under one summary. */
    public static class Group extends BaseModel {
        public String id;
        public String title;
        public String summary;
    }
}
