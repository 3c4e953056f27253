package flipboard.model.flapresponse;

/** A short link to a section; result is the short URL. */
public class ShortenSectionResponse extends FlipboardBaseResponse {
    public String result;
    public String permalink;

    public String getPermalink() {
        return permalink;
    }
}
