/*
 * A titled group of topics; the board-customization reply lists these in its groups.
 */
package flipboard.model.flapresponse;

import java.util.List;

import flipboard.json.BaseModel;
import flipboard.model.TopicInfo;

/** A group of topics. */
public class TopicGroup extends BaseModel {
    public String title;
    public List<TopicInfo> subsections;
}
