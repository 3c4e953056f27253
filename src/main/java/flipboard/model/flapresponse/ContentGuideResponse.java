package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.ConfigFolder;

/** The content guide of a section: groups of sections. */
public class ContentGuideResponse extends FlipboardBaseResponse {
    public List<ConfigFolder> groups;

    public List<ConfigFolder> getGroups() {
        return groups != null ? groups : java.util.Collections.<ConfigFolder>emptyList();
    }
}
