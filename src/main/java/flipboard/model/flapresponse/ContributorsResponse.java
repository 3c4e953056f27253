package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.Commentary;

/** The contributors (or members) of a magazine or group, with the key of the next page. */
public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> contributors;
    public String pageKey;
}
