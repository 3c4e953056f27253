package flipboard.model.flapresponse;

import java.util.List;

/** The topics a board can be customized with, in groups. */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
    public List<TopicGroup> groups;
}
