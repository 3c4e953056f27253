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
    }
}
