package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** The ad server's answer: the ads to place. */
public class FlintObject extends BaseModel {
    public boolean success;
    public List<Ad> ads;
}
