package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** The boards the editors recommend. */
public class EditorialBoards extends BaseModel {
    public List<TopicInfo> results;
}
