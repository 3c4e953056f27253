package flipboard.model;

import flipboard.json.BaseModel;

/** An invitation to contribute to a magazine. */
public class Invite extends BaseModel {
    public String title;
    public String magazineTarget;
    public String inviteToken;
    public String authorDisplayName;
    public String authorImage;
}
