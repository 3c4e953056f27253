/*
 * Wraps one service account of a user: the server's UserService record plus local Meta flags, read
 * from or written to a row of the accounts table. The setters for name, username and avatar change
 * the wrapped record and set Meta.modified, so the change is known to be unsaved. Identity is the
 * service:userid key, and equality also compares the full JSON of both records.
 */
package flipboard.service;

import flipboard.json.JsonSerializer;
import flipboard.model.UserService;

/**
 * A service account of a user (the app's own account, or a connected service), stored in the
 * accounts table: the server's {@link UserService} as descriptor plus local metadata.
 */
public class Account {
    /**
     * Local data about the account; modified marks changes not yet written.
     */
    public static class Meta {
        /**
         * Set by each setter here that changes the wrapped record; nothing in this class clears
         * it.
         */
        public boolean modified;
        public boolean readLater;
    }

    private final UserSessionManager user;
    private UserService userService;
    /**
     * -1 until the account has a table row id, which comes from the row or through setId.
     */
    private long id = -1;
    private Meta metaData = new Meta();

    public Account(UserSessionManager user, UserService userService) {
        this(user, userService, false);
    }

    public Account(UserSessionManager user, UserService userService, boolean readLater) {
        this.user = user;
        this.userService = userService;
        metaData.readLater = readLater;
    }

    /**
     * Reads the handler's current row of the accounts table.
     */
    public Account(UserSessionManager user, DatabaseHandler handler) {
        this.user = user;
        id = handler.getLong("id");
        byte[] descriptor = handler.getBlob("descriptor");
        // A null descriptor yields an empty UserService rather than null, so a row without one
        // still gives a usable record.
        userService = descriptor == null ? new UserService() : JsonSerializer.fromJson(descriptor, UserService.class);
        byte[] meta = handler.getBlob("metaData");
        // A row without meta data keeps the fresh default Meta, with both flags false.
        Meta stored = meta == null ? null : JsonSerializer.fromJson(meta, Meta.class);
        if (stored != null) {
            metaData = stored;
        }
    }

    /**
     * "service:userid", unique among a user's accounts.
     */
    public String getKey() {
        // E.g. service flipboard and userid 42 give flipboard:42; a missing userid shows up as the
        // text null.
        return getService() + ":" + userService.getUserid();
    }

    public String getService() {
        return userService.getService();
    }

    public UserService getUserService() {
        return userService;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Meta getMetaData() {
        return metaData;
    }

    public void setMetaData(Meta metaData) {
        this.metaData = metaData;
    }

    public boolean isReadLater() {
        return metaData.readLater;
    }

    public boolean matches(String service, String userid) {
        // A null service or userid never matches, even if the account's own value is null.
        return service != null && service.equals(getService()) && userid != null && userid.equals(userService.getUserid());
    }

    public String getUsername() {
        // Username and screen name both read the record's screenname.
        return userService.getScreenname();
    }

    public void setUsername(String username) {
        userService.setScreenname(username);
        metaData.modified = true;
    }

    public String getScreenName() {
        return userService.getScreenname();
    }

    public String getName() {
        return userService.getName();
    }

    public void setName(String name) {
        userService.setName(name);
        metaData.modified = true;
    }

    public String getEmail() {
        return userService.getEmail();
    }

    public String getImageUrl() {
        return userService.getProfileImage();
    }

    public void setAvatarUrl(String url) {
        userService.setProfileImage(url);
        metaData.modified = true;
    }

    public UserService.Profile getProfile() {
        return userService.getProfile();
    }

    public boolean isSubscriber() {
        return userService.isSubscriber();
    }

    public boolean isEntitled() {
        return userService.isEntitled();
    }

    public String getSubscriptionType() {
        return userService.subscriptionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Account)) {
            return false;
        }
        Account other = (Account) o;
        // Equal only with the same key and identical JSON of the records; local meta and id are
        // not compared.
        return getKey().equals(other.getKey()) && JsonSerializer.toJson(userService).equals(JsonSerializer.toJson(other.userService));
    }

    @Override
    public int hashCode() {
        // Uses only the key, which equal accounts share, so it stays consistent with equals.
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return "Account[" + id + ": " + getKey() + " of " + (user == null ? null : user.userId) + "]";
    }
}
