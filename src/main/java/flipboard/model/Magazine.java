/*
 * Holds one magazine parsed from server JSON, with its owner nested in Author; its only logic is a
 * visibility check on one field.
 */
package flipboard.model;

import flipboard.json.BaseModel;
import flipboard.service.MagazineVisibility;

/**
 * A magazine the user owns or contributes to.
 */
public class Magazine extends BaseModel {
    public String remoteid;
    public String magazineTarget;
    public MagazineVisibility magazineVisibility;
    public String title;
    public String description;
    public String magazineCategory;
    public boolean magazineContributorsCanInviteOthers;
    public String feedType;
    public String service;
    public String imageURL;
    public Image image;
    public Author author;

    public static class Author extends BaseModel {
        public String userid;
        public String authorDisplayName;
    }

    /**
     * Any value but privateMagazine counts as visible, so a magazine whose visibility was never
     * set (null) is reported visible.
     */
    public boolean isMagazineVisible() {
        return magazineVisibility != MagazineVisibility.privateMagazine;
    }
}
