package flipboard.model;

import flipboard.json.BaseModel;

/** What a short link stands for. */
public class LengthenURLResponse extends BaseModel {
    public boolean success;
    public String errormessage;
    public Result result;

    public static class Result extends BaseModel {
        public String url;
        public String sectionid;
        public String oid;
        public String type;
        public String title;
        /** Set when the link invites the user to contribute to the magazine sectionid. */
        public Invite invite;
    }
}
