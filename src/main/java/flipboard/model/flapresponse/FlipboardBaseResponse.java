package flipboard.model.flapresponse;

import flipboard.json.BaseModel;

/** The success flag and error text every server reply carries. */
public class FlipboardBaseResponse extends BaseModel {
    public boolean success;
    public String errormessage;
    public int errorcode;
}
