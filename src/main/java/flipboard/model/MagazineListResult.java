/*
 * A server reply carrying a list of magazines and a success flag.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

public class MagazineListResult extends BaseModel {
    public boolean success;
    public List<Magazine> magazines;
}
