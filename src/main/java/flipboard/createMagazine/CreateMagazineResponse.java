package flipboard.createMagazine;

import flipboard.json.BaseModel;
import flipboard.model.Magazine;

/**
 * Reply of v1/curator/createMagazine: the new magazine, or an error.
 */
public class CreateMagazineResponse extends BaseModel {
    public boolean success;
    public String errormessage;
    public int errorcode;
    public Magazine magazine;
}
