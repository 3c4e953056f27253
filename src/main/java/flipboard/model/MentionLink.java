package flipboard.model;

import flipboard.json.BaseModel;

/** A mention of a user inside a composed text. */
public class MentionLink extends BaseModel {
    public String userid;
    public String username;
    public String type;
    public int location;
    public int length;
}
