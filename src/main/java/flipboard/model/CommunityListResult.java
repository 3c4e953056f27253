/*
 * A community list reply: its success flag and the communities as magazines.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

public class CommunityListResult extends BaseModel {
    public boolean success;
    public List<Magazine> communities;
}
