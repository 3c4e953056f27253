package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TocSection;

/** The magazine joined by accepting an invite; created when the user was not a contributor yet. */
public class AcceptInviteResponse extends FlipboardBaseResponse {
    public List<TocSection> results;
    public boolean created;
}
