package flipboard.model.flapresponse;

/** A short link; result is the short URL. */
public class ShortenURLResponse extends FlipboardBaseResponse {
    public String result;
}
