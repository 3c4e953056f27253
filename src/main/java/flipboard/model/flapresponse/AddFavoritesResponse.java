package flipboard.model.flapresponse;

/** The answer to adding favourites: the new favourites, or maxReached when they are full. */
public class AddFavoritesResponse extends FlipboardBaseResponse {
    public FavoritesResponse favorites;
    public boolean maxReached;
}
