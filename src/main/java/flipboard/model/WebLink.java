package flipboard.model;

import flipboard.json.BaseModel;

/** A link of a user's service account (profile page, website). */
public class WebLink extends BaseModel {
    public String type;
    public String url;
    public String title;
}
