/*
 * Stand-in for the app's Flap API server (see FlapStubServer): the /v1/... endpoints that
 * FlapNetwork (through FlapService) and the URL-built FlapClient call. Each answer is computed
 * from the request and the state in FlapStore.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.FlapStore.Acc;
import stubs.server.FlapStore.Comment;
import stubs.server.FlapStore.Item;
import stubs.server.FlapStore.Sect;
import stubs.server.FlapStubServer.Reply;
import stubs.server.FlapStubServer.Req;

import static stubs.server.FlapStore.map;

final class FlapApi {

    // Error codes the app sees in UserInfo.errorcode and friends.
    static final int WRONG_CREDENTIALS = 1101;
    static final int ACCOUNT_DISABLED = 1102;
    static final int NO_SUCH_ACCOUNT = 1103;
    static final int INVALID_EMAIL = 1104;
    static final int WEAK_PASSWORD = 1105;
    static final int NOT_LOGGED_IN = 1106;
    static final int EMAIL_TAKEN = 3109;
    static final int USERNAME_TAKEN = 3110;

    private final FlapStore store;

    FlapApi(FlapStore store) {
        this.store = store;
    }

    Reply handle(Req req) {
        synchronized (store) {
            if (req.path.startsWith("/v1/static/")) {
                return staticFile(req, req.path.substring("/v1/static/".length()));
            }
            Acc me = store.accounts.get(req.uid());
            String base = req.base;
            switch (req.endpoint()) {
                // ---- accounts
                case "/v1/flipboard/userInfo":
                    return me == null ? fail(NOT_LOGGED_IN, "unknown user") : Reply.json(store.userInfo(base, me));
                case "/v1/flipboard/login":
                case "/v1/users/xauthLogin":
                    return login(req);
                case "/v1/flipboard/connect":
                    return signUp(req, me);
                case "/v1/flipboard/loginWithToken":
                case "/v1/flipboard/loginWithSSOWithToken":
                    return tokenLogin(req, me, false);
                case "/v1/flipboard/connectWithSSOWithToken":
                    return tokenLogin(req, me, true);
                case "/v1/flipboard/updateAccountProfile":
                    return updateProfile(req, me);
                case "/v1/flipboard/updateEmail":
                    return updateEmail(req, me);
                case "/v1/flipboard/changePassword":
                    return changePassword(req, me);
                case "/v1/flipboard/checkEmail":
                    return checkEmail(req.param("email"));
                case "/v1/flipboard/checkUsername":
                    return checkUsername(req.param("username"), me);
                case "/v1/flipboard/deactivate":
                    if (me == null || !req.param("password").equals(me.password)) {
                        return fail(WRONG_CREDENTIALS, "Incorrect password");
                    }
                    me.disabled = true;
                    return ok();
                case "/v1/flipboard/logout":
                case "/v1/flipboard/removeService":
                case "/v1/flipboard/authorizeToken":
                case "/v1/users/convertToken":
                    return me == null ? fail(NOT_LOGGED_IN, "unknown user") : ok();
                case "/v1/users/getApiToken":
                    return me == null ? fail(NOT_LOGGED_IN, "unknown user")
                            : Reply.json(map("success", true, "result", "token-" + me.uid + "-" + req.param("client_id")));
                case "/v1/flipboard/uploadImage":
                case "/v1/social/imageURL":
                    return upload(req, me);
                case "/v1/social/registerNotification":
                case "/v1/social/unregisterNotification":
                    return pushToken(req, me);
                // ---- user state and favourites
                case "/v1/social/getState":
                    return me == null ? fail(NOT_LOGGED_IN, "unknown user") : Reply.json(store.userState(me, true, null));
                case "/v1/social/putState":
                    return putState(req, me);
                case "/v1/userstate/getCarouselFavorites":
                    return getFavorites(req, me);
                case "/v1/userstate/addCarouselFavorites":
                    return addFavorites(req, me);
                case "/v1/userstate/removeCarouselFavorites":
                case "/v1/userstate/moveCarouselFavorite":
                case "/v1/userstate/optoutCarouselFavorite":
                    return changeFavorites(req, me);
                // ---- feeds and search
                case "/v1/users/updateFeed":
                    return feed(req, me);
                case "/v1/social/sectionSearch":
                    return search(req);
                case "/v1/flipboard/sectionContentGuide":
                    return contentGuide(req);
                case "/v1/flipboard/negativePreferences":
                    if (me == null) {
                        return fail(NOT_LOGGED_IN, "unknown user");
                    }
                    String pref = req.param("type") + ":" + req.param("entity");
                    if (req.boolParam("undo")) {
                        me.negativePreferences.remove(pref);
                    } else {
                        me.negativePreferences.add(pref);
                    }
                    return ok();
                // ---- boards
                case "/v1/flipboard/boards":
                case "/v1/flipboard/createBoard":
                case "/v1/flipboard/updateBoard":
                case "/v1/flipboard/deleteBoards":
                    return boards(req, me);
                case "/v1/flipboard/recommendBoards":
                    return recommendBoards(req);
                case "/v1/flipboard/customizeBoard":
                    return customizeBoard(req);
                // ---- social
                case "/v1/social/like":
                case "/v1/social/unlike":
                    return like(req, me);
                case "/v1/social/commentary":
                case "/v1/social/comments":
                case "/v1/social/activity":
                case "/v1/social/likes":
                    return commentary(req);
                case "/v1/social/reply":
                    return comment(req, me);
                case "/v1/social/replyRemove":
                    return removeComment(req, me);
                case "/v1/social/vote":
                    return vote(req, me);
                case "/v1/social/follow":
                case "/v1/social/unfollow":
                case "/v1/social/block":
                case "/v1/social/unblock":
                    return follow(req, me);
                case "/v1/social/followers":
                case "/v1/social/blocks":
                case "/v1/social/suggestedFollows":
                case "/v1/social/suggestedFollowsFromEmail":
                    return people(req, me);
                case "/v1/social/unreadCount":
                    return unreadCount(me);
                case "/v1/social/flagItem":
                case "/v1/social/share":
                    return me == null ? fail(NOT_LOGGED_IN, "unknown user") : ok();
                case "/v1/social/save":
                    if (me == null || req.param("url") == null) {
                        return fail(0, "nothing to save");
                    }
                    me.savedUrls.add(req.param("url"));
                    return ok();
                case "/v1/social/read":
                case "/v1/social/unread":
                    return readState(req, me);
                case "/v1/social/compose":
                    return compose(req, me);
                case "/v1/social/destroy":
                    return removeItem(req, me);
                case "/v1/social/shortenSection":
                case "/v1/social/shortenURL":
                case "/v1/social/reserveURL":
                    return shorten(req, me);
                case "/v1/social/lengthenURL":
                    return lengthen(req);
                // ---- magazines and groups
                case "/v1/curator/createMagazine":
                    return createMagazine(req, me);
                case "/v1/curator/destroyMagazine":
                case "/v1/curator/editMagazine":
                case "/v1/curator/removeContributor":
                case "/v1/curator/moveMagazineAfterMagazine":
                    return editMagazine(req, me);
                case "/v1/curator/acceptContributorInvite":
                    return acceptInvite(req, me);
                case "/v1/curator/magazineContributors":
                case "/v1/community/members":
                    return contributors(req);
                case "/v1/curator/magazines":
                case "/v1/curator/contributorMagazines":
                    return magazines(req, me);
                case "/v1/community/join":
                case "/v1/community/unjoin":
                case "/v1/community/member":
                    return groups(req, me);
                default:
                    return null;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    static Reply ok() {
        return Reply.json(map("success", true, "code", 200));
    }

    static Reply fail(int code, String message) {
        return Reply.json(map("success", false, "errorcode", code, "code", code, "errormessage", message));
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private String freeUsername(String wanted) {
        String base = wanted.replaceAll("[^A-Za-z0-9_]", "");
        if (base.length() < 3) {
            base = "user" + base;
        }
        base = base.length() > 12 ? base.substring(0, 12) : base;
        String name = base;
        for (int i = 2; store.byUsername(name) != null; i++) {
            name = base + i;
        }
        return name;
    }

    // ---------------------------------------------------------------------------------------
    // Accounts

    private Reply login(Req req) {
        String username = req.param("username");
        if (username == null) {
            username = req.param("email");
        }
        Acc acc = store.byUsername(username);
        if (acc == null || acc.password == null || !acc.password.equals(req.param("password"))) {
            return Reply.json(map("success", false, "errorcode", WRONG_CREDENTIALS,
                    "errormessage", "Incorrect username or password", "loginDetails", map("error", 1)));
        }
        if (acc.disabled) {
            return Reply.json(map("success", false, "errorcode", ACCOUNT_DISABLED,
                    "errormessage", "This account has been deactivated", "loginDetails", map("error", 2)));
        }
        return Reply.json(store.userInfo(req.base, acc));
    }

    /** connect: sign-up with e-mail and password; an anonymous account (from putState) becomes the new account. */
    private Reply signUp(Req req, Acc me) {
        String email = req.param("email");
        String password = req.param("password");
        if (!validEmail(email)) {
            return fail(INVALID_EMAIL, "Please enter a valid e-mail address");
        }
        if (store.byUsername(email) != null) {
            return fail(EMAIL_TAKEN, "An account already uses this e-mail address");
        }
        if (password == null || password.length() < 6) {
            return fail(WEAK_PASSWORD, "The password must have at least 6 characters");
        }
        Acc acc = upgrade(me, freeUsername(email.substring(0, email.indexOf('@'))), email, req.param("realName"));
        acc.password = password;
        if (req.param("image") != null) {
            acc.imagePath = req.param("image");
        }
        return Reply.json(store.userInfo(req.base, acc));
    }

    private Acc upgrade(Acc me, String username, String email, String realName) {
        if (me != null && me.anonymous) {
            me.anonymous = false;
            me.username = username;
            me.email = email;
            me.realName = realName == null ? username : realName;
            return me;
        }
        return store.newAccount(username, email, null, realName);
    }

    /** Token sign-in of the sign-in stand-ins: the (service, token) pair names the account. */
    private Reply tokenLogin(Req req, Acc me, boolean createIfMissing) {
        String service = req.param("service");
        String token = req.param("access_token");
        if (service == null || token == null || token.isEmpty()) {
            return fail(WRONG_CREDENTIALS, "Missing service or token");
        }
        if (me != null && me.refusedSignIns.remove(service)) { // a relogin: the new sign-in is accepted
            me.ssoTokens.put(service, token);
            return Reply.json(store.userInfo(req.base, me));
        }
        for (Acc a : store.accounts.values()) {
            if (token.equals(a.ssoTokens.get(service))) {
                return a.disabled ? fail(ACCOUNT_DISABLED, "This account has been deactivated") : Reply.json(store.userInfo(req.base, a));
            }
        }
        if (!createIfMissing) {
            return fail(NO_SUCH_ACCOUNT, "No account is linked to this " + service + " sign-in; sign up first");
        }
        String email = req.param("tokenType");
        Acc acc = upgrade(me, freeUsername(service + FlapStore.slugify(token).replace("-", "")), validEmail(email) ? email : null, null);
        acc.ssoTokens.put(service, token);
        return Reply.json(store.userInfo(req.base, acc));
    }

    private Reply updateProfile(Req req, Acc me) {
        if (me == null || me.anonymous) {
            return fail(NOT_LOGGED_IN, "Sign in first");
        }
        String username = req.param("username");
        if (req.boolParam("generateUsername") && (username == null || username.isEmpty())) {
            username = freeUsername(me.realName == null ? "user" : me.realName);
        }
        if (username != null && !username.isEmpty() && !username.equalsIgnoreCase(me.username)) {
            if (!username.matches("[A-Za-z0-9_]{3,15}")) {
                return fail(USERNAME_TAKEN, "Usernames have 3 to 15 letters, digits or underscores");
            }
            if (store.byUsername(username) != null) {
                return fail(USERNAME_TAKEN, "This username is taken");
            }
            me.username = username;
        }
        if (req.param("realName") != null && !req.param("realName").isEmpty()) {
            me.realName = req.param("realName");
        }
        if (req.param("description") != null) {
            me.description = req.param("description");
        }
        if (req.param("image") != null && !req.param("image").isEmpty()) {
            me.imagePath = req.param("image");
        }
        if (req.param("privateProfile") != null) {
            me.privateProfile = req.boolParam("privateProfile");
        }
        return Reply.json(store.userInfo(req.base, me));
    }

    private Reply updateEmail(Req req, Acc me) {
        String email = req.param("email");
        if (me == null || me.anonymous) {
            return fail(NOT_LOGGED_IN, "Sign in first");
        }
        if (!validEmail(email)) {
            return fail(INVALID_EMAIL, "Please enter a valid e-mail address");
        }
        Acc other = store.byUsername(email);
        if (other != null && other != me) {
            return fail(EMAIL_TAKEN, "An account already uses this e-mail address");
        }
        me.email = email;
        return Reply.json(map("success", true, "code", 200, "result", email));
    }

    private Reply changePassword(Req req, Acc me) {
        if (me == null || me.password == null || !me.password.equals(req.param("password"))) {
            return fail(WRONG_CREDENTIALS, "The current password is incorrect");
        }
        String newPassword = req.param("newPassword");
        if (newPassword == null || newPassword.length() < 6) {
            return fail(WEAK_PASSWORD, "The password must have at least 6 characters");
        }
        me.password = newPassword;
        return ok();
    }

    private Reply checkEmail(String email) {
        if (!validEmail(email)) {
            return Reply.json(map("success", false, "valid", false, "email", email, "errorcode", INVALID_EMAIL, "errormessage", "invalid e-mail address"));
        }
        if (store.byUsername(email) != null) {
            return Reply.json(map("success", false, "valid", false, "email", email, "errorcode", EMAIL_TAKEN, "errormessage", "e-mail address in use"));
        }
        return Reply.json(map("success", true, "valid", true, "email", email));
    }

    private Reply checkUsername(String username, Acc me) {
        if (username == null) {
            return fail(USERNAME_TAKEN, "no username");
        }
        Acc owner = store.byUsername(username);
        boolean available = username.matches("[A-Za-z0-9_]{3,15}") && (owner == null || owner == me);
        return Reply.json(map("success", true, "username", username, "available", available,
                "errormessage", available ? null : owner != null ? "This username is taken" : "Usernames have 3 to 15 letters, digits or underscores"));
    }

    private Reply upload(Req req, Acc me) {
        if (me == null) {
            return fail(NOT_LOGGED_IN, "Sign in first");
        }
        if (req.body.length == 0) {
            return fail(0, "empty image");
        }
        String id = store.newId("u");
        store.uploads.put(id, req.body);
        store.uploadTypes.put(id, req.contentType.isEmpty() ? "image/jpeg" : req.contentType);
        String url = req.base + "/img/u/" + id;
        if ("Avatar".equals(req.param("type"))) {
            me.imagePath = url;
        }
        return Reply.json(map("success", true, "code", 200, "result", url));
    }

    private Reply pushToken(Req req, Acc me) {
        String token = req.param("registrationId");
        if (me == null || token == null) {
            return fail(NOT_LOGGED_IN, "unknown user or token");
        }
        if (req.endpoint().endsWith("/registerNotification")) {
            me.pushTokens.add(token);
        } else {
            me.pushTokens.remove(token);
        }
        return ok();
    }

    // ---------------------------------------------------------------------------------------
    // User state and favourites

    /** putState: body data=<JSON of state.data> (inflated already); the revision must match the server's. */
    private Reply putState(Req req, Acc me) {
        String data = req.param("data");
        JsonElement parsed;
        try {
            parsed = data == null ? null : new JsonParser().parse(data);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject()) {
            return fail(0, "state data missing or not JSON");
        }
        if (me == null) {
            // An unregistered device gets an account of its own; the reply carries its userid.
            me = store.newAccount(null, null, null, null);
            me.anonymous = true;
        }
        int revision = req.intParam("revision", me.stateRevision);
        if (me.stateData != null && revision != me.stateRevision) {
            return Reply.json(store.userState(me, false, "revision " + revision + " is out of date; the server has " + me.stateRevision));
        }
        me.stateData = parsed;
        me.stateRevision++;
        return Reply.json(store.userState(me, true, null));
    }

    private Map<String, Object> favoriteJson(String base, Acc me) {
        List<Object> results = new ArrayList<>();
        for (String id : me.favorites) {
            Sect s = store.section(id);
            results.add(s != null ? store.feedSection(base, s) : map("remoteid", id, "title", id, "service", "flipboard"));
        }
        return map("success", true, "results", results, "version", me.favoritesVersion);
    }

    private Reply getFavorites(Req req, Acc me) {
        if (me == null) {
            return fail(NOT_LOGGED_IN, "unknown user");
        }
        if (req.intParam("version", -1) == me.favoritesVersion) {
            // The app's copy is current: no results.
            return Reply.json(map("success", true, "version", me.favoritesVersion));
        }
        return Reply.json(favoriteJson(req.base, me));
    }

    private Reply addFavorites(Req req, Acc me) {
        if (me == null) {
            return fail(NOT_LOGGED_IN, "unknown user");
        }
        List<String> adding = req.params("sections");
        if (req.param("sectionId") != null) {
            adding.add(req.param("sectionId"));
        }
        int count = me.favorites.size();
        for (String id : adding) {
            if (!me.favorites.contains(id)) {
                count++;
            }
        }
        if (count > FlapStore.MAX_FAVORITES) {
            return Reply.json(map("success", false, "maxReached", true, "errormessage", "Home is full", "favorites", favoriteJson(req.base, me)));
        }
        for (String id : adding) {
            if (!me.favorites.contains(id)) {
                me.favorites.add(id);
                me.hiddenFromCarousel.remove(id);
            }
        }
        me.favoritesVersion++;
        return Reply.json(map("success", true, "maxReached", false, "favorites", favoriteJson(req.base, me)));
    }

    private Reply changeFavorites(Req req, Acc me) {
        if (me == null) {
            return fail(NOT_LOGGED_IN, "unknown user");
        }
        String endpoint = req.endpoint();
        if (endpoint.endsWith("/moveCarouselFavorite")) {
            int from = req.intParam("fromIndex", -1);
            int to = req.intParam("toIndex", -1);
            if (from < 0 || from >= me.favorites.size() || to < 0 || to >= me.favorites.size()) {
                return fail(400, "index out of range");
            }
            me.favorites.add(to, me.favorites.remove(from));
        } else if (endpoint.endsWith("/removeCarouselFavorites")) {
            me.favorites.removeAll(req.params("sections"));
        } else {
            for (String id : req.params("addSections")) {
                me.hiddenFromCarousel.add(id);
                me.favorites.remove(id);
            }
            me.favoritesVersion++;
            return Reply.json(favoriteJson(req.base, me));
        }
        me.favoritesVersion++;
        return Reply.json(map("success", true, "code", 200, "result", me.favoritesVersion));
    }

    // ---------------------------------------------------------------------------------------
    // Feeds

    /** The stories of a section as this viewer sees them, newest first; null for an unknown section. */
    private List<Map<String, Object>> feedItems(String base, Acc me, String id) {
        long viewer = me == null ? 0 : me.uid;
        List<Map<String, Object>> out = new ArrayList<>();
        if (id.equals(FlapStore.NOTIFICATIONS) || id.endsWith("/notifications")) {
            if (me != null) {
                List<Map<String, Object>> all = me.notifications;
                for (int i = all.size() - 1; i >= 0; i--) {
                    out.add(store.notificationItem(base, all.get(i), i >= me.notificationsSeen));
                }
                me.notificationsSeen = all.size();
            }
            return out;
        }
        List<Item> list = new ArrayList<>();
        if (id.equals(FlapStore.COVER_STORIES) || id.endsWith("/coverstories")) {
            List<String> sources = new ArrayList<>(store.tocOf(me));
            if (me != null) {
                sources.addAll(me.favorites);
            }
            for (String sid : sources) {
                Sect s = store.section(sid);
                if (s != null) {
                    list.addAll("board".equals(s.feedType) ? store.boardItems(s) : s.items);
                }
            }
            if (me != null) {
                for (long followed : me.following) {
                    for (Item i : store.items.values()) {
                        if (i.authorUid == followed) {
                            list.add(i);
                        }
                    }
                }
            }
            if (list.isEmpty()) {
                for (Sect s : store.sections.values()) {
                    if ("topic".equals(s.feedType)) {
                        list.addAll(s.items);
                    }
                }
            }
            if (me != null) {
                list.removeIf(i -> me.negativePreferences.contains("url:" + i.domain) || me.negativePreferences.contains("topic:" + i.topic));
            }
        } else if (id.equals(FlapStore.PROFILE) || FlapStore.profileUid(id) > 0) {
            long uid = id.equals(FlapStore.PROFILE) ? viewer : FlapStore.profileUid(id);
            Acc owner = store.accounts.get(uid);
            if (owner == null) {
                return null;
            }
            if (!owner.privateProfile || uid == viewer || owner.following.contains(viewer)) {
                for (Item i : store.items.values()) {
                    if (i.authorUid == uid) {
                        list.add(i);
                    }
                }
            }
        } else if (id.replace("%2F", "/").startsWith("flipboard/likes/")) {
            long uid;
            try {
                uid = Long.parseLong(id.replace("%2F", "/").substring("flipboard/likes/".length()));
            } catch (NumberFormatException e) {
                return null;
            }
            for (Item i : store.items.values()) {
                if (i.likes.contains(uid)) {
                    list.add(i);
                }
            }
        } else if (id.startsWith("related/")) {
            Item item = store.items.get(id.substring("related/".length()));
            if (item == null) {
                return null;
            }
            List<Object> group = new ArrayList<>();
            Sect topic = store.section(item.topic);
            for (Item i : topic == null ? Collections.<Item>emptyList() : topic.items) {
                if (i != item && group.size() < 5 && !i.url.equals(item.url)) {
                    group.add(store.item(base, i, viewer, id));
                }
            }
            out.add(map("type", "group", "id", "group-" + item.id, "title", "More stories", "sectionID", id, "items", group));
            return out;
        } else if (id.startsWith("search/") || id.startsWith("flipboard/search%2F")) {
            String q = id.substring(id.startsWith("search/") ? "search/".length() : "flipboard/search%2F".length()).toLowerCase(Locale.ROOT);
            for (Sect s : store.sections.values()) {
                if ("topic".equals(s.feedType)) {
                    for (Item i : s.items) {
                        if (contains(i.title, q) || contains(i.excerpt, q)) {
                            list.add(i);
                        }
                    }
                }
            }
        } else {
            Sect s = store.section(id);
            if (s == null) {
                return null;
            }
            if ("magazine".equals(s.feedType) && "private".equals(s.visibility) && s.owner != viewer && !s.contributors.contains(viewer)) {
                return out;
            }
            list.addAll("board".equals(s.feedType) ? store.boardItems(s) : s.items);
        }
        List<Item> unique = new ArrayList<>();
        for (Item i : list) {
            if (!unique.contains(i)) {
                unique.add(i);
            }
        }
        unique.sort((a, b) -> Long.compare(b.date, a.date));
        for (Item i : unique) {
            out.add(store.item(base, i, viewer, id));
        }
        Sect s = store.section(id);
        if (s != null) { // a feed's groups follow its loose items
            for (Map.Entry<String, List<Item>> g : s.grouped.entrySet()) {
                out.add(store.group(base, s, g.getKey(), g.getValue(), viewer, id));
            }
        }
        return out;
    }

    /**
     * updateFeed: for each section in `sections` (comma-separated), a metadata object
     * {type:"metadata", sectionID, section, pageKey, neverLoadMore} followed by up to `limit` items
     * from `pageKey` on. Streamed one JSON value per line; with nostream=true one FeedItemStream
     * object {success, items, sections, pageKey} instead.
     */
    private Reply feed(Req req, Acc me) {
        String ids = req.param("sections");
        if (ids == null || ids.isEmpty()) {
            return fail(400, "sections missing");
        }
        int limit = Math.max(1, req.intParam("limit", 20));
        int from = Math.max(0, req.intParam("pageKey", 0));
        List<Object> stream = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        String lastPageKey = null;
        for (String asked : ids.split(",")) {
            String id = store.resolve(asked);
            List<Map<String, Object>> all = feedItems(req.base, me, id);
            if (all == null) {
                stream.add(map("type", "metadata", "sectionID", asked, "success", false, "errormessage", "unknown section", "neverLoadMore", true));
                continue;
            }
            int end = Math.min(all.size(), from + limit);
            String next = end < all.size() ? String.valueOf(end) : null;
            Sect s = store.section(id);
            Map<String, Object> meta = map("type", "metadata", "sectionID", asked, "success", true, "pageKey", next,
                    "neverLoadMore", next == null, "itemCount", all.size(),
                    "section", s != null ? ("magazine".equals(s.feedType) || "community".equals(s.feedType) ? store.magazine(req.base, s) : store.feedSection(req.base, s))
                            : map("remoteid", id, "title", sectionTitle(id)));
            if (s != null && !s.contributors.isEmpty()) {
                List<Object> people = new ArrayList<>();
                for (long uid : s.contributors) {
                    people.add(store.person(req.base, store.accounts.get(uid), me == null ? 0 : me.uid));
                }
                meta.put("contributors", people);
            }
            if (s != null && "community".equals(s.feedType)) {
                // a group's sidebar counts its members (the group header's metric bar); its section says whether the viewer is one
                ((Map<String, Object>) meta.get("section")).put("isMember", me != null && s.members.contains(me.uid));
                meta.put("sidebarGroups", List.of(map("title", "Members", "usageType", "magazines", "renderHints", List.of(map("type", "sidebar")), "items", List.of(),
                        "metrics", List.of(map("type", "contributors", "value", String.valueOf(s.members.size()), "raw", s.members.size(), "displayName", "members")))));
            }
            Acc profile = store.accounts.get(FlapStore.profileUid(id));
            if (profile != null) {
                // a profile's feed is laid out under its author's header
                ((Map<String, Object>) meta.get("section")).put("nglFeedConfig", map("headerAuthorName", FlapStore.display(profile), "headerAuthorRemoteId", id,
                        "headerAuthorAvatarURL", FlapStore.imageUrl(req.base, profile.imagePath), "headerDescription", profile.description));
                List<Object> mags = new ArrayList<>();
                for (Sect m : store.magazinesOf(profile.uid, true)) {
                    if (!"private".equals(m.visibility)) {
                        mags.add(store.link(req.base, m));
                    }
                }
                meta.put("sidebarGroups", List.of(map("title", "Magazines", "usageType", "magazines", "renderHints", List.of(map("type", "sidebar")),
                        "items", mags, "metrics", profileMetrics(profile))));
            }
            stream.add(meta);
            for (int i = from; i < end; i++) {
                stream.add(all.get(i));
                items.add(all.get(i));
            }
            lastPageKey = next;
        }
        if (req.boolParam("nostream")) {
            return Reply.json(map("success", true, "items", items, "pageKey", lastPageKey));
        }
        return Reply.stream(stream);
    }

    private String sectionTitle(String id) {
        if (id.endsWith("/coverstories")) {
            return "Cover Stories";
        }
        if (id.endsWith("/notifications")) {
            return "Notifications";
        }
        Acc a = store.accounts.get(FlapStore.profileUid(id));
        return a != null ? FlapStore.display(a) : id.startsWith("search/") ? id.substring(7) : id;
    }

    // ---------------------------------------------------------------------------------------
    // Search

    private static final String[][] CATEGORIES = {
            {"topic", "Topics"}, {"magazine", "Magazines"}, {"profile", "Profiles"}, {"community", "Groups"}, {"story", "Stories"}};

    private List<Map<String, Object>> searchCategory(String base, String q, String category) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (category.equals("profile")) {
            for (Acc a : store.accounts.values()) {
                if (!a.anonymous && !a.disabled && (contains(a.username, q) || contains(a.realName, q))) {
                    out.add(store.searchResult(base, a));
                }
            }
        } else if (category.equals("story")) {
            for (Item i : store.items.values()) {
                if (i.flippedFrom == null && (contains(i.title, q) || contains(i.excerpt, q))) {
                    Map<String, Object> m = map("remoteid", "search/" + q, "feedType", "search", "title", i.title,
                            "description", i.excerpt, "service", "flipboard", "imageURL", FlapStore.imageUrl(base, i.imagePath),
                            "categoryList", "story", "categoryTitle", "Stories", "category", "story", "itemId", i.id, "sourceURL", FlapStore.imageUrl(base, i.url));
                    out.add(m);
                }
            }
        } else {
            for (Sect s : store.sections.values()) {
                if (category.equals(s.feedType) && !"private".equals(s.visibility) && (contains(s.title, q) || contains(s.description, q))) {
                    out.add(store.searchResult(base, s, category, titleOf(category)));
                }
            }
        }
        return out;
    }

    private static String titleOf(String category) {
        for (String[] c : CATEGORIES) {
            if (c[0].equals(category)) {
                return c[1];
            }
        }
        return category;
    }

    private static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * sectionSearch: with nostream=true a SearchResultStream {stream: [category...]}, each category
     * {category, categoryTitle, searchResultItems, moreResult}; see_more=<category>[:<from>] (a
     * moreResult) gives that one in full, or the rest from that index. Streamed with categories=...: one SectionSearchResponse {type, categoryTitle,
     * searchResultItems} per category (see_more=autosuggest: one with the best matches of all).
     * Streamed without categories: the SearchResultItems themselves (full search).
     */
    private Reply search(Req req) {
        String q = req.param("q") == null ? "" : req.param("q").trim().toLowerCase(Locale.ROOT);
        String seeMore = req.param("see_more");
        String[] more = seeMore == null ? new String[0] : seeMore.split(":");
        if (q.startsWith("@") || q.startsWith("#")) {
            q = q.substring(1);
        }
        boolean nostream = req.boolParam("nostream");
        boolean categorized = req.param("categories") != null;
        List<Object> out = new ArrayList<>();
        if (q.isEmpty()) {
            return nostream ? Reply.json(map("success", true, "stream", out)) : Reply.stream(out);
        }
        if (!nostream && categorized && "autosuggest".equals(seeMore)) {
            List<Object> best = new ArrayList<>();
            for (String[] c : CATEGORIES) {
                for (Map<String, Object> m : searchCategory(req.base, q, c[0])) {
                    if (best.size() < 8) {
                        best.add(m);
                    }
                }
            }
            out.add(map("type", "autosuggest", "categoryTitle", "Suggestions", "searchResultItems", best));
            return Reply.stream(out);
        }
        for (String[] c : CATEGORIES) {
            if (seeMore != null && !seeMore.isEmpty() && !more[0].equals(c[0])) {
                continue;
            }
            List<Map<String, Object>> found = searchCategory(req.base, q, c[0]);
            if (!categorized) {
                out.addAll(found);
                continue;
            }
            boolean full = seeMore != null && !seeMore.isEmpty();
            List<Map<String, Object>> shown = full ? found.subList(Math.min(more.length > 1 ? Integer.parseInt(more[1]) : 0, found.size()), found.size()) : found.subList(0, Math.min(3, found.size()));
            out.add(map("category", c[0], "type", c[0], "categoryTitle", c[1], "searchResultItems", shown,
                    "moreResult", !full && found.size() > shown.size() ? c[0] + ":" + shown.size() : null));
        }
        return nostream ? Reply.json(map("success", true, "stream", out)) : Reply.stream(out);
    }

    /** sectionContentGuide: ContentGuideResponse {success, groups: [{title, sections}]} around one section. */
    private Reply contentGuide(Req req) {
        Sect s = store.section(req.param("section"));
        if (s == null) {
            return fail(404, "unknown section");
        }
        List<Object> groups = new ArrayList<>();
        List<Object> related = new ArrayList<>();
        List<Object> mags = new ArrayList<>();
        if ("board".equals(s.feedType)) {
            for (String id : s.boardSections) {
                Sect sub = store.section(id);
                if (sub != null) {
                    related.add(store.feedSection(req.base, sub));
                }
            }
        } else {
            for (Sect other : store.sections.values()) {
                if (other == s) {
                    continue;
                }
                if ("topic".equals(other.feedType)) {
                    related.add(store.feedSection(req.base, other));
                } else if ("magazine".equals(other.feedType) && !"private".equals(other.visibility)) {
                    for (Item i : other.items) {
                        if (s.remoteid.equals(i.topic) || (!"topic".equals(s.feedType) && s.items.stream().anyMatch(x -> x.topic.equals(i.topic)))) {
                            mags.add(store.magazine(req.base, other));
                            break;
                        }
                    }
                }
            }
        }
        groups.add(map("title", "board".equals(s.feedType) ? "Sources" : "Related topics", "sections", related));
        if (!mags.isEmpty()) {
            groups.add(map("title", "Magazines", "sections", mags));
        }
        return Reply.json(map("success", true, "section", store.feedSection(req.base, s), "groups", groups));
    }

    // ---------------------------------------------------------------------------------------
    // Boards

    private Reply boards(Req req, Acc me) {
        if (me == null) {
            return fail(NOT_LOGGED_IN, "unknown user");
        }
        String endpoint = req.endpoint();
        List<Sect> result = new ArrayList<>();
        if (endpoint.endsWith("/createBoard")) {
            String title = req.param("title");
            if (title == null || title.trim().isEmpty()) {
                return fail(400, "A board needs a title");
            }
            result.add(store.newBoard(me, title.trim(), req.param("description"), req.param("rootTopic"), req.params("addSection")));
        } else if (endpoint.endsWith("/boards")) {
            String ids = req.param("boardIds");
            for (Sect b : store.boardsOf(me.uid)) {
                if (ids == null || List.of(ids.split(",")).contains(b.target)) {
                    result.add(b);
                }
            }
            // a topic named among the ids answers as its own board: no root topic, no other topics in it
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                Sect t = store.section(id);
                if (t != null && "topic".equals(t.feedType)) {
                    result.add(t);
                }
            }
        } else {
            Sect b = store.section(req.param("boardId"));
            if (b == null || !"board".equals(b.feedType) || b.owner != me.uid) {
                return fail(404, "unknown board");
            }
            if (endpoint.endsWith("/deleteBoards")) {
                store.sections.remove(b.remoteid);
                me.favorites.remove(b.remoteid);
                return ok();
            }
            int version = req.intParam("version", b.version);
            if (version != b.version) {
                return Reply.json(map("success", false, "errormessage", "board version " + version + " is out of date", "results", List.of(store.feedSection(req.base, b))));
            }
            for (String id : req.params("addSection")) {
                if (!b.boardSections.contains(id)) {
                    b.boardSections.add(id);
                }
            }
            b.boardSections.removeAll(req.params("removeSection"));
            b.exclusions.addAll(req.params("addExclusion"));
            for (String target : req.params("addMagazines")) {
                Sect mag = store.section(target);
                if (mag != null && !b.boardSections.contains(mag.remoteid)) {
                    b.boardSections.add(mag.remoteid);
                }
            }
            if (req.param("title") != null && !req.param("title").trim().isEmpty()) {
                b.title = req.param("title").trim();
            }
            if (req.param("description") != null) {
                b.description = req.param("description");
            }
            b.version++;
            result.add(b);
        }
        List<Object> out = new ArrayList<>();
        for (Sect b : result) {
            Map<String, Object> m = store.feedSection(req.base, b);
            m.putIfAbsent("subsections", List.of());
            out.add(m);
        }
        return Reply.json(map("success", true, "results", out));
    }

    /** recommendBoards: RecommendedBoards {success, editorialResults: [TopicInfo]} (topics first, then public magazines). */
    private Reply recommendBoards(Req req) {
        List<Object> topics = new ArrayList<>();
        for (Sect s : store.sections.values()) {
            if ("topic".equals(s.feedType)) {
                topics.add(store.topicInfo(req.base, s, false));
            }
        }
        return Reply.json(map("success", true, "editorialResults", topics, "results", topics));
    }

    /** customizeBoard: CustomizeBoardResponse {success, groups: [{title, subsections: [TopicInfo]}]}. */
    private Reply customizeBoard(Req req) {
        Sect root = store.section(req.param("topicId"));
        if (root == null) {
            return fail(404, "unknown topic");
        }
        List<Object> topics = new ArrayList<>();
        List<Object> sources = new ArrayList<>();
        topics.add(store.topicInfo(req.base, root, true));
        for (Sect s : store.sections.values()) {
            if ("topic".equals(s.feedType) && s != root) {
                topics.add(store.topicInfo(req.base, s, false));
            } else if ("magazine".equals(s.feedType) && !"private".equals(s.visibility)
                    && s.items.stream().anyMatch(i -> root.remoteid.equals(i.topic))) {
                sources.add(store.topicInfo(req.base, s, false));
            }
        }
        List<Object> groups = new ArrayList<>();
        groups.add(map("title", "Topics", "subsections", topics));
        if (!sources.isEmpty()) {
            groups.add(map("title", "Magazines", "subsections", sources));
        }
        return Reply.json(map("success", true, "groups", groups));
    }

    // ---------------------------------------------------------------------------------------
    // Social

    /** The item an oid names; ids of flipped copies and of their originals both work. */
    private Item item(String oid) {
        return oid == null ? null : store.items.get(oid);
    }

    private Reply like(Req req, Acc me) {
        if (me == null) {
            return fail(NOT_LOGGED_IN, "Sign in first");
        }
        Item i = item(req.param("oid"));
        if (i == null) {
            return fail(404, "unknown item");
        }
        if (me.refusedSignIns.contains(i.service)) {
            return Reply.json(map("success", false, "action", "relogin", "service", i.service,
                    "errormessage", "Your " + i.service + " sign-in has expired; sign in again"));
        }
        if (req.endpoint().endsWith("/like")) {
            if (i.likes.add(me.uid) && i.authorUid != 0) {
                store.notify(i.authorUid, "like", me, FlapStore.display(me) + " liked \"" + i.title + "\"", null, i.id);
            }
        } else {
            i.likes.remove(me.uid);
        }
        return ok();
    }

    /** commentary / comments / activity / likes: CommentaryResult {success, items: [{id, ttl, commentary, commentCount}]}; comments lists all of a thread's comments. */
    private Reply commentary(Req req) {
        List<Object> out = new ArrayList<>();
        for (String oid : req.params("oid")) {
            Item i = item(oid);
            java.util.regex.Matcher profile = java.util.regex.Pattern.compile("flipboard-_posts_:m:(\\d+)-0").matcher(oid);
            Acc owner = profile.matches() ? store.accounts.get(Long.parseLong(profile.group(1))) : null;
            if (owner != null) {
                out.add(map("id", oid, "ttl", 60, "commentary", new ArrayList<>(), "commentCount", 0, "profileMetrics", profileMetrics(owner)));
                continue;
            }
            out.add(i != null ? store.commentary(req.base, i, req.endpoint().equals("/v1/social/comments")) : map("id", oid, "ttl", 10, "commentary", new ArrayList<>(), "commentCount", 0));
        }
        return Reply.json(map("success", true, "items", out));
    }

    /** The counters of a user's profile (Metric: type, value, raw): followers, flips, likes, magazines and groups. */
    private List<Object> profileMetrics(Acc a) {
        Map<String, Object> stats = store.statistics(a);
        List<Object> metrics = new ArrayList<>();
        String[][] types = {{"follower", "followers"}, {"articles", "flips"}, {"favorite", "likes"}, {"magazineCount", "magazines"}};
        for (String[] t : types) {
            int n = (Integer) stats.get(t[1]);
            metrics.add(map("type", t[0], "value", String.valueOf(n), "raw", n));
        }
        int groups = store.groupsOf(a.uid).size();
        metrics.add(map("type", "groupCount", "value", String.valueOf(groups), "raw", groups));
        return metrics;
    }

    private Reply comment(Req req, Acc me) {
        if (me == null || me.anonymous) {
            return fail(NOT_LOGGED_IN, "Sign in to comment");
        }
        Item i = item(req.param("oid"));
        String text = req.param("text");
        if (i == null) {
            return fail(404, "unknown item");
        }
        if (text == null || text.trim().isEmpty()) {
            return fail(400, "A comment needs some text");
        }
        Comment c = new Comment();
        c.id = store.newId("c");
        c.uid = me.uid;
        c.text = text.trim();
        c.parent = req.param("parent");
        c.date = System.currentTimeMillis() / 1000L;
        i.comments.add(c);
        store.notify(i.authorUid, "comment", me, FlapStore.display(me) + " commented on \"" + i.title + "\"", null, i.id);
        for (Comment other : i.comments) {
            if (other.id.equals(c.parent)) {
                store.notify(other.uid, "reply", me, FlapStore.display(me) + " replied to your comment", null, i.id);
            }
        }
        return Reply.json(map("success", true, "code", 200, "result", store.commentary(req.base, i)));
    }

    private Reply removeComment(Req req, Acc me) {
        Item i = item(req.param("oid"));
        if (me == null || i == null) {
            return fail(404, "unknown item");
        }
        boolean removed = i.comments.removeIf(c -> c.id.equals(req.param("target")) && (c.uid == me.uid || i.authorUid == me.uid));
        return removed ? Reply.json(map("success", true, "code", 200, "result", store.commentary(req.base, i))) : fail(404, "no such comment of yours");
    }

    private Reply vote(Req req, Acc me) {
        if (me == null) {
            return fail(NOT_LOGGED_IN, "Sign in first");
        }
        for (Item i : store.items.values()) {
            for (Comment c : i.comments) {
                if (c.id.equals(req.param("oid"))) {
                    if ("up".equals(req.param("vote"))) {
                        c.votes.add(me.uid);
                    } else {
                        c.votes.remove(me.uid);
                    }
                    return ok();
                }
            }
        }
        return fail(404, "unknown comment");
    }

    private Reply follow(Req req, Acc me) {
        if (me == null || me.anonymous) {
            return fail(NOT_LOGGED_IN, "Sign in first");
        }
        List<String> ids = req.params("serviceUserid");
        if (ids.isEmpty() && req.param("username") != null) {
            Acc named = store.byUsername(req.param("username"));
            if (named != null) {
                ids.add(String.valueOf(named.uid));
            }
        }
        if (ids.isEmpty()) {
            return fail(400, "nobody to follow");
        }
        String endpoint = req.endpoint();
        for (String id : ids) {
            Acc other;
            try {
                other = store.accounts.get(Long.parseLong(id));
            } catch (NumberFormatException e) {
                other = null;
            }
            if (other == null || other == me) {
                return fail(404, "unknown user " + id);
            }
            if (endpoint.endsWith("/follow")) {
                if (me.following.add(other.uid)) {
                    store.notify(other.uid, "follow", me, FlapStore.display(me) + " started following you", "flipboard/user%2F" + me.uid, null);
                }
            } else if (endpoint.endsWith("/unfollow")) {
                me.following.remove(other.uid);
            } else if (endpoint.endsWith("/block")) {
                me.blocked.add(other.uid);
                me.following.remove(other.uid);
            } else {
                me.blocked.remove(other.uid);
            }
        }
        return ok();
    }

    /** followers / blocks / suggested follows: {success, items: [person], pageKey}. */
    private Reply people(Req req, Acc me) {
        String endpoint = req.endpoint();
        long viewer = me == null ? 0 : me.uid;
        List<Object> out = new ArrayList<>();
        if (endpoint.endsWith("/followers")) {
            long uid = req.param("serviceUserid") == null ? viewer : Long.parseLong(req.param("serviceUserid"));
            for (Acc a : store.accounts.values()) {
                if (a.following.contains(uid)) {
                    out.add(store.person(req.base, a, viewer));
                }
            }
        } else if (endpoint.endsWith("/blocks")) {
            if (me != null) {
                for (long uid : me.blocked) {
                    out.add(store.person(req.base, store.accounts.get(uid), viewer));
                }
            }
        } else {
            for (Acc a : store.accounts.values()) {
                if (!a.anonymous && a.uid != viewer && (me == null || !me.following.contains(a.uid))) {
                    out.add(store.person(req.base, a, viewer));
                }
            }
        }
        return Reply.json(map("success", true, "items", out, "users", out));
    }

    /** unreadCount: {success, unreadCount, unreadCounts: {<profile / notifications remote id>: n}}. */
    private Reply unreadCount(Acc me) {
        if (me == null) {
            return fail(NOT_LOGGED_IN, "unknown user");
        }
        int unread = me.notifications.size() - me.notificationsSeen;
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put(FlapStore.PROFILE, unread);
        counts.put(FlapStore.NOTIFICATIONS, unread);
        counts.put("auth/flipboard/curator", unread);
        counts.put("flipboard/user%2F" + me.uid, unread);
        return Reply.json(map("success", true, "unreadCount", unread, "unreadCounts", counts));
    }

    private Reply readState(Req req, Acc me) {
        if (me == null) {
            return fail(NOT_LOGGED_IN, "unknown user");
        }
        List<String> oids = req.params("oid");
        if (req.endpoint().endsWith("/read")) {
            me.readItems.addAll(oids);
        } else {
            oids.forEach(me.readItems::remove);
        }
        return ok();
    }

    /**
     * compose: flips the story at `url` (with `message` as caption) into each `target` magazine or
     * group, and shares the flip with each user its `link` mentions.
     */
    private Reply compose(Req req, Acc me) {
        if (me == null || me.anonymous) {
            return fail(NOT_LOGGED_IN, "Sign in to flip");
        }
        List<String> targets = req.params("target");
        if (targets.isEmpty()) {
            return fail(400, "Pick a magazine to flip into");
        }
        String url = req.param("url");
        Item orig = null;
        for (Item i : store.items.values()) {
            if (FlapStore.imageUrl(req.base, i.url).equals(url) && (orig == null || i.flippedFrom == null)) {
                orig = i;
            }
        }
        if (orig == null) {
            if (url == null || !url.matches("https?://.+")) {
                return fail(400, "Nothing to flip");
            }
            orig = new Item();
            orig.id = store.newId("web-");
            orig.url = url;
            orig.domain = url.replaceAll("https?://([^/]+).*", "$1");
            orig.title = req.param("message") != null && !req.param("message").isEmpty() ? req.param("message") : orig.domain;
            orig.excerpt = "";
            orig.date = System.currentTimeMillis() / 1000L;
            orig.imagePath = "/img/item-" + orig.id + ".png";
            store.items.put(orig.id, orig);
        }
        String result = null;
        for (String target : targets) {
            Sect mag = store.section(target);
            if (mag == null || !canEdit(mag, me) && !mag.members.contains(me.uid)) {
                return fail(403, "You can't flip into " + target);
            }
            result = store.flip(me, mag, orig, req.param("message")).id;
        }
        // each user mentioned (a `link` MentionLink {userid, type:"user"}) gets the flip shared with them
        for (String link : req.params("link")) {
            JsonElement mention = new JsonParser().parse(link);
            if (mention.isJsonObject() && mention.getAsJsonObject().has("userid")) {
                store.notify(Long.parseLong(mention.getAsJsonObject().get("userid").getAsString()), "sharedwith", me,
                        FlapStore.display(me) + " shared \"" + orig.title + "\" with you", targets.get(0), result);
            }
        }
        return Reply.json(map("success", true, "code", 200, "result", result));
    }

    private static boolean canEdit(Sect s, Acc me) {
        return me != null && (s.owner == me.uid || s.contributors.contains(me.uid));
    }

    /** destroy: removes an item (oid or url) from a magazine the user owns or contributes to. */
    private Reply removeItem(Req req, Acc me) {
        Sect mag = store.section(req.param("target"));
        if (mag == null || !canEdit(mag, me)) {
            return fail(403, "Not your magazine");
        }
        String oid = req.param("oid");
        String url = req.param("url");
        boolean removed = mag.items.removeIf(i -> i.id.equals(oid) || (oid == null && FlapStore.imageUrl(req.base, i.url).equals(url)));
        if (removed && oid != null && oid.equals(mag.coverItemId)) {
            mag.coverItemId = null;
            mag.coverImage = null;
        }
        return removed ? ok() : fail(404, "The item isn't in this magazine");
    }

    /** shortenSection / shortenURL / reserveURL: {success, result: <base>/s/<code>, permalink}. */
    private Reply shorten(Req req, Acc me) {
        String endpoint = req.endpoint();
        Map<String, Object> entry = new LinkedHashMap<>();
        String code = store.newId("s");
        if (endpoint.endsWith("/shortenSection")) {
            Sect s = store.section(req.param("sectionid"));
            if (s == null) {
                return fail(404, "unknown section");
            }
            entry.put("sectionid", s.remoteid);
            entry.put("title", req.param("title") != null ? req.param("title") : s.title);
            entry.put("url", "flipboard://showSection/" + s.remoteid);
            if ("inviteToContribute".equals(req.param("createAction"))) {
                if (!canEdit(s, me) || (s.owner != me.uid && !s.canInvite)) {
                    return fail(403, "You can't invite contributors to this magazine");
                }
                String token = store.newId("invite-");
                store.invites.put(token, new String[]{s.remoteid, String.valueOf(me.uid)});
                entry.put("inviteToken", token);
                entry.put("magazineTarget", s.target);
                entry.put("authorDisplayName", FlapStore.display(me));
            }
        } else if (endpoint.endsWith("/shortenURL")) {
            String url = req.param("url");
            if (url == null || !url.matches("[a-z]+://.+")) {
                return fail(400, "not a URL");
            }
            entry.put("url", url);
        } else {
            entry.put("url", req.base + "/s/" + code);
        }
        store.shortLinks.put(code, entry);
        String shortUrl = req.base + "/s/" + code;
        return Reply.json(map("success", true, "code", 200, "result", shortUrl, "permalink", entry.get("url"),
                "inviteToken", entry.get("inviteToken")));
    }

    /** lengthenURL: LengthenURLResponse {success, result: {url (flipboard://showSection/... for sections), sectionid, title, invite}}. */
    private Reply lengthen(Req req) {
        String url = req.param("url");
        String code = url == null ? "" : url.replaceAll("[?#].*$", "").replaceAll("^.*/", "");
        Map<String, Object> entry = store.shortLinks.get(code);
        if (entry == null) {
            return fail(404, "unknown short link");
        }
        Map<String, Object> m = map("url", entry.get("url"), "sectionid", entry.get("sectionid"), "title", entry.get("title"));
        if (entry.containsKey("inviteToken")) {
            m.put("invite", map("inviteToken", entry.get("inviteToken"), "magazineTarget", entry.get("magazineTarget"),
                    "title", entry.get("title"), "authorDisplayName", entry.get("authorDisplayName")));
        }
        return Reply.json(map("success", true, "result", m));
    }

    // ---------------------------------------------------------------------------------------
    // Magazines and groups

    /** createMagazine: {success, magazine, result} with the new Magazine. */
    private Reply createMagazine(Req req, Acc me) {
        if (me == null || me.anonymous) {
            return fail(NOT_LOGGED_IN, "Sign in to create a magazine");
        }
        String title = req.param("title") == null ? "" : req.param("title").trim();
        if (title.isEmpty()) {
            return fail(400, "A magazine needs a title");
        }
        for (Sect s : store.magazinesOf(me.uid, true)) {
            if (s.title.equalsIgnoreCase(title)) {
                return fail(409, "You already have a magazine called " + title);
            }
        }
        String visibility = "private".equals(req.param("magazineVisibility")) ? "private" : "public";
        Sect mag = store.newMagazine(me, title, req.param("description"), visibility, req.param("magazineCategory"));
        Item linked = null;
        if (req.param("link") != null) {
            for (Item i : store.items.values()) {
                if (FlapStore.imageUrl(req.base, i.url).equals(req.param("link"))) {
                    linked = i;
                }
            }
        }
        if (linked != null) {
            store.flip(me, mag, linked, null);
        }
        Map<String, Object> json = store.magazine(req.base, mag);
        return Reply.json(map("success", true, "code", 200, "magazine", json, "result", json));
    }

    /** destroyMagazine, editMagazine (key[]/value[] paired by position), removeContributor, moveMagazineAfterMagazine. */
    private Reply editMagazine(Req req, Acc me) {
        String endpoint = req.endpoint();
        if (endpoint.endsWith("/moveMagazineAfterMagazine")) {
            Sect moved = store.section(req.param("moveId"));
            Sect anchor = store.section(req.param("anchorId"));
            if (me == null || moved == null || moved.owner != me.uid || (anchor != null && anchor.owner != me.uid)) {
                return fail(404, "unknown magazine");
            }
            List<Sect> order = new ArrayList<>(store.sections.values());
            order.remove(moved);
            order.add(anchor == null ? 0 : order.indexOf(anchor) + 1, moved);
            store.sections.clear();
            order.forEach(s -> store.sections.put(s.remoteid, s));
            return ok();
        }
        Sect mag = store.section(req.param("target"));
        if (mag == null || !canEdit(mag, me)) {
            return fail(403, "Not your magazine");
        }
        if (endpoint.endsWith("/destroyMagazine")) {
            if (mag.owner != me.uid) {
                return fail(403, "Only the owner can delete a magazine");
            }
            store.sections.remove(mag.remoteid);
            me.favorites.remove(mag.remoteid);
            return ok();
        }
        if (endpoint.endsWith("/removeContributor")) {
            long uid;
            try {
                uid = Long.parseLong(req.param("contributorid"));
            } catch (NumberFormatException | NullPointerException e) {
                return fail(400, "contributorid missing");
            }
            if (mag.owner != me.uid && uid != me.uid) {
                return fail(403, "Only the owner can remove others");
            }
            return mag.contributors.remove(uid) ? ok() : fail(404, "not a contributor");
        }
        List<String> keys = req.params("key");
        List<String> values = req.params("value");
        if (keys.size() != values.size()) {
            return fail(400, keys.size() + " keys but " + values.size() + " values");
        }
        // Checked in full first, so a bad pair changes nothing.
        for (boolean apply : new boolean[]{false, true}) {
            for (int i = 0; i < keys.size(); i++) {
                String error = editKey(mag, keys.get(i), values.get(i), apply);
                if (error != null) {
                    return fail(400, error);
                }
            }
        }
        return Reply.json(map("success", true, "code", 200, "result", store.magazine(req.base, mag)));
    }

    /** Checks one editMagazine key/value pair, and applies it when apply is set; returns an error or null. */
    private static String editKey(Sect mag, String key, String value, boolean apply) {
        switch (key) {
            case "title":
                if (value.trim().isEmpty()) {
                    return "A magazine needs a title";
                }
                if (apply) {
                    mag.title = value.trim();
                }
                return null;
            case "description":
                if (apply) {
                    mag.description = value;
                }
                return null;
            case "magazineVisibility":
                if (!value.equals("public") && !value.equals("private")) {
                    return "visibility must be public or private";
                }
                if (apply) {
                    mag.visibility = value;
                }
                return null;
            case "magazineContributorsCanInviteOthers":
                if (!value.equals("true") && !value.equals("false")) {
                    return "magazineContributorsCanInviteOthers must be true or false";
                }
                if (apply) {
                    mag.canInvite = Boolean.parseBoolean(value);
                }
                return null;
            case "magazineCategory":
                if (apply) {
                    mag.category = value;
                }
                return null;
            case "coverItemId": {
                Item cover = mag.items.stream().filter(x -> x.id.equals(value)).findFirst().orElse(null);
                if (!value.isEmpty() && cover == null) {
                    return "The item isn't in this magazine";
                }
                if (apply) {
                    mag.coverItemId = cover == null ? null : cover.id;
                    mag.coverImage = cover == null ? null : cover.imagePath;
                }
                return null;
            }
            case "imageURL":
                if (apply) {
                    mag.coverImage = value;
                }
                return null;
            default:
                return "unknown key " + key;
        }
    }

    /** acceptContributorInvite: AcceptInviteResponse {success, created (the user newly contributes), results: [Magazine]}. */
    private Reply acceptInvite(Req req, Acc me) {
        if (me == null || me.anonymous) {
            return fail(NOT_LOGGED_IN, "Sign in to accept the invite");
        }
        String[] invite = store.invites.get(req.param("inviteToken"));
        Sect mag = store.section(req.param("target"));
        if (invite == null || mag == null || !invite[0].equals(mag.remoteid)) {
            return fail(404, "This invite is not valid");
        }
        boolean created = mag.owner != me.uid && mag.contributors.add(me.uid);
        if (created) {
            store.notify(mag.owner, "contributor", me, FlapStore.display(me) + " now contributes to " + mag.title, mag.remoteid, null);
        }
        return Reply.json(map("success", true, "created", created, "results", List.of(store.magazine(req.base, mag))));
    }

    /** magazineContributors / community members: ContributorsResponse {success, contributors, pageKey}. */
    private Reply contributors(Req req) {
        Sect s = store.section(req.param("sectionid") != null ? req.param("sectionid") : req.param("target"));
        if (s == null) {
            return fail(404, "unknown section");
        }
        List<Long> uids = new ArrayList<>();
        if (s.owner != 0) {
            uids.add(s.owner);
        }
        if ("community".equals(s.feedType)) {
            boolean experts = "experts".equals(req.param("filter"));
            for (long uid : s.members) {
                if (!uids.contains(uid) && (!experts || s.items.stream().anyMatch(i -> i.authorUid == uid))) {
                    uids.add(uid);
                }
            }
        } else {
            for (long uid : s.contributors) {
                if (!uids.contains(uid)) {
                    uids.add(uid);
                }
            }
        }
        int from = Math.max(0, req.intParam("pageKey", 0));
        int limit = Math.max(1, req.intParam("limit", 50));
        List<Object> out = new ArrayList<>();
        long viewer = req.uid();
        for (int i = from; i < Math.min(uids.size(), from + limit); i++) {
            out.add(store.person(req.base, store.accounts.get(uids.get(i)), viewer));
        }
        String next = from + limit < uids.size() ? String.valueOf(from + limit) : null;
        return Reply.json(map("success", true, "contributors", out, "pageKey", next));
    }

    /** magazines (ownerid) / contributorMagazines (contributorid): MagazineListResult {success, magazines}. */
    private Reply magazines(Req req, Acc me) {
        boolean owned = req.endpoint().endsWith("/magazines");
        String id = req.param(owned ? "ownerid" : "contributorid");
        long uid;
        try {
            uid = id == null ? (me == null ? 0 : me.uid) : Long.parseLong(id);
        } catch (NumberFormatException e) {
            return fail(400, "bad user id");
        }
        List<Object> out = new ArrayList<>();
        for (Sect s : store.magazinesOf(uid, owned)) {
            if (!"private".equals(s.visibility) || (me != null && canEdit(s, me))) {
                Map<String, Object> m = store.magazine(req.base, s);
                if (!owned) {
                    m.put("remoteid", "auth/" + s.remoteid); // a contributor's list names magazines in their "auth/" form
                }
                out.add(m);
            }
        }
        return Reply.json(map("success", true, "magazines", out));
    }

    /** join / unjoin / member: CommunityListResult {success, communities: [Magazine]} of the user's groups. */
    private Reply groups(Req req, Acc me) {
        String endpoint = req.endpoint();
        long uid = me == null ? 0 : me.uid;
        if (endpoint.endsWith("/member")) {
            try {
                uid = req.param("ownerid") == null ? uid : Long.parseLong(req.param("ownerid"));
            } catch (NumberFormatException e) {
                return fail(400, "bad user id");
            }
        } else {
            if (me == null || me.anonymous) {
                return fail(NOT_LOGGED_IN, "Sign in to join groups");
            }
            Sect group = store.section(req.param("target"));
            if (group == null || !"community".equals(group.feedType)) {
                return fail(404, "unknown group");
            }
            if (endpoint.endsWith("/join")) {
                if (group.members.add(me.uid)) {
                    store.notify(group.owner, "join", me, FlapStore.display(me) + " joined " + group.title, group.remoteid, null);
                }
            } else if (group.owner == me.uid) {
                return fail(403, "The owner can't leave the group");
            } else {
                group.members.remove(me.uid);
            }
        }
        List<Object> out = new ArrayList<>();
        for (Sect s : store.groupsOf(uid)) {
            out.add(store.magazine(req.base, s));
        }
        return Reply.json(map("success", true, "communities", out));
    }

    // ---------------------------------------------------------------------------------------
    // Static files

    /**
     * v1/static/{file}: services.json from the data file; config.json (usage host, ad pacing, legal pages); contentGuide.json, firstLaunchFeedDirect.json, firstLaunch.json
     * and editorialBoards.json built from the sections. ETag and Last-Modified make conditional
     * requests answer 304.
     */
    private Reply staticFile(Req req, String name) {
        Object content;
        switch (name) {
            case "services.json":
                content = store.services;
                break;
            case "config.json":
                // The app's settings: where usage goes (this server's /usage) and the ad pacing
                // (items before the first, second, ... ad of a feed), and the shopping domains whose links
                // go to the purchase path; the legal and help pages are this server's own (/legal/...); home's most favourites.
                content = map("usageV2Host", req.base + "/usage", "adPacing", map("feed", List.of(3, 6)), "maxFavoritesCount", FlapStore.MAX_FAVORITES,
                        "buttonDomainConfigs", List.of(map("domains", List.of("shopfront.example"))),
                        "TermsOfUseURLString", req.base + "/legal/terms", "PrivacyPolicyURLString", req.base + "/legal/privacy",
                        "AccountHelpURLString", req.base + "/legal/account-help", "copyrightUrl", req.base + "/legal/copyright",
                        "trademarkUrl", req.base + "/legal/trademark");
                break;
            case "firstLaunchFeedDirect.json": {
                List<Object> defaults = new ArrayList<>();
                for (Sect s : store.sections.values()) {
                    if ("topic".equals(s.feedType) && defaults.size() < 4) {
                        defaults.add(map("remoteid", s.remoteid, "title", s.title, "imageURL", FlapStore.imageUrl(req.base, s.imagePath)));
                    }
                }
                Map<String, Object> byLanguage = new LinkedHashMap<>();
                byLanguage.put("en", defaults);
                String lang = req.param("lang");
                if (lang != null && !lang.equals("en")) {
                    byLanguage.put(lang, defaults);
                }
                content = byLanguage;
                break;
            }
            case "firstLaunch.json": {
                // ConfigFirstLaunch: the topics of the category picker, and the ones first launch adds
                List<Object> topics = new ArrayList<>();
                for (Sect s : store.sections.values()) {
                    if ("topic".equals(s.feedType)) {
                        topics.add(map("remoteid", s.remoteid, "title", s.title, "feedType", s.feedType, "service", "flipboard",
                                "imageURL", FlapStore.imageUrl(req.base, s.imagePath), "preselected", false));
                    }
                }
                content = map("SectionsToChooseFrom", topics, "DefaultSections", topics.subList(0, Math.min(2, topics.size())),
                        "TopicPickerDefaultSections", topics.subList(0, Math.min(2, topics.size())));
                break;
            }
            case "contentGuide.json":
            case "editorialBoards.json": {
                List<Object> topics = new ArrayList<>();
                List<Object> mags = new ArrayList<>();
                for (Sect s : store.sections.values()) {
                    if ("topic".equals(s.feedType)) {
                        topics.add(store.feedSection(req.base, s));
                    } else if ("magazine".equals(s.feedType) && !"private".equals(s.visibility)) {
                        mags.add(store.magazine(req.base, s));
                    }
                }
                content = map("success", true, "lang", req.param("lang"), "locale", req.param("locale"),
                        "sections", topics, "results", topics,
                        "groups", List.of(map("title", "Topics", "sections", topics), map("title", "Magazines", "sections", mags)));
                break;
            }
            default:
                return Reply.json(404, map("success", false, "errormessage", "no static file " + name));
        }
        Reply reply = Reply.json(content);
        String etag = "\"" + Integer.toHexString(new String(reply.body, StandardCharsets.UTF_8).hashCode()) + "\"";
        String lastModified = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                java.time.Instant.ofEpochSecond(store.startedAt).atZone(java.time.ZoneOffset.UTC));
        String ifNoneMatch = req.headers.getFirst("If-None-Match");
        if (etag.equals(ifNoneMatch)) {
            reply = Reply.bytes(304, "application/json", new byte[0]);
        }
        reply.headers.put("ETag", etag);
        reply.headers.put("Last-Modified", lastModified);
        return reply;
    }
}
