package flipboard.model.utils;

import flipboard.json.JsonSerializer;
import flipboard.model.Commentary;
import flipboard.model.Image;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.DatabaseHandler;

/**
 * Builds models from other forms: a row of the magazines table, the user's own account.
 */
public class ConversionHelper {

    /** The magazine stored in the current row (its JSON descriptor). */
    public static Magazine databaseHandlerToMagazine(DatabaseHandler handler) {
        return JsonSerializer.fromJson(handler.getBlob("descriptor"), Magazine.class);
    }

    /** A commentary entry (a like or share) made by the user through {@code account}. */
    public static Commentary accountToCommentary(String type, String text, Account account) {
        Commentary commentary = new Commentary();
        commentary.type = type;
        commentary.text = text;
        commentary.service = account.getService();
        commentary.userid = account.getUserService().getUserid();
        commentary.authorDisplayName = account.getName();
        commentary.authorUsername = account.getUsername();
        String imageUrl = account.getImageUrl();
        commentary.authorImage = imageUrl != null ? new Image(imageUrl) : null;
        commentary.dateCreated = System.currentTimeMillis() / 1000;
        return commentary;
    }
}
