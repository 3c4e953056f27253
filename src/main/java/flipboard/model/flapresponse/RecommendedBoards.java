/*
 * Reply of editorially recommended boards, usable only when the call succeeded and returned at
 * least one.
 */
package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TopicInfo;

/** The boards recommended to the user. */
public class RecommendedBoards extends FlipboardBaseResponse {
    public List<TopicInfo> editorialResults;

    public boolean isValid() {
        return success && editorialResults != null && !editorialResults.isEmpty();
    }
}
