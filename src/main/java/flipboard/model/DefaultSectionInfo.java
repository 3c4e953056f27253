package flipboard.model;

import flipboard.json.BaseModel;

/** A default section of the first-launch feed list, by locale. */
public class DefaultSectionInfo extends BaseModel {
    public String remoteid;
    public String title;
    public String imageURL;
}
