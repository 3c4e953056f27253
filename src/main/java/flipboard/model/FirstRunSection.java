package flipboard.model;

import flipboard.json.BaseModel;

/** A section offered at first launch. */
public class FirstRunSection extends BaseModel {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    public String imageURL;
    public boolean preselected;
}
