/*
 * Stand-in for the app's server (see FlapStubServer): its in-memory state. Content is read from
 * stubs/stubs/server/stub-data.json (topics with items, users with magazines and boards (topics
 * of their own choosing, no root topic), community groups,
 * issue-tracker users, the services configuration); accounts, user states,
 * favourites, boards, magazines, likes, comments, notifications, links and uploads are then kept
 * here as the app changes them. Every JSON shape the app parses is built here from that state.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class FlapStore {

    static final String COVER_STORIES = "auth/flipboard/coverstories";
    static final String NOTIFICATIONS = "auth/flipboard/notifications";
    static final String PROFILE = "auth/flipboard";
    static final String SHARED_WITH_YOU = "auth/flipboard/curator/magazine/sharedwithyou";
    static final int MAX_FAVORITES = 12;

    /** A user account with its synced state, favourites and social graph. */
    static final class Acc {
        long uid;
        String username, email, password, realName, description = "", imagePath, readLater;
        boolean privateProfile, anonymous, disabled;
        final Map<String, String> ssoTokens = new HashMap<>();
        final Set<Long> following = new LinkedHashSet<>();
        final Set<Long> blocked = new LinkedHashSet<>();
        final List<Map<String, Object>> notifications = new ArrayList<>();
        int notificationsSeen;
        int stateRevision;
        JsonElement stateData;
        final List<String> favorites = new ArrayList<>();
        int favoritesVersion = 1;
        final Set<String> hiddenFromCarousel = new LinkedHashSet<>();
        final Set<String> negativePreferences = new LinkedHashSet<>();
        final Set<String> pushTokens = new LinkedHashSet<>();
        final List<String> savedUrls = new ArrayList<>();
        final Set<String> readItems = new LinkedHashSet<>();
        /** Experiments the server assigns the account; services whose sign-in it no longer accepts (until signed in again). */
        JsonObject experiments;
        final Set<String> refusedSignIns = new LinkedHashSet<>();
    }

    /** A feed: topic, magazine, community group, board or profile. */
    static final class Sect {
        String remoteid, feedType, title, description = "", imagePath, target;
        String service = "flipboard";
        long owner;
        final List<Item> items = new ArrayList<>();
        String visibility = "public", category;
        boolean canInvite = true;
        final Set<Long> contributors = new LinkedHashSet<>();
        final Set<Long> members = new LinkedHashSet<>();
        String coverItemId, coverImage, rootTopic;
        final List<String> boardSections = new ArrayList<>();
        final Set<String> exclusions = new LinkedHashSet<>();
        int version = 1;
        /** The feed's layout (NglFeedConfig) when its data names one. */
        JsonObject layout;
        /** A curated package ("curatedPackage" in the data): the app shows it as a package page. */
        boolean curatedPackage;
        /** The kind of ad the ad server gives this feed: "native" (null), "mraid" or "video". */
        String ad;
        /** The feed's groups (data "groups": title -> style, numbered, more) and their items (each item's "group"), after its loose items. */
        JsonObject groups;
        final Map<String, List<Item>> grouped = new LinkedHashMap<>();
    }

    /** One story. Flipped copies keep the original's id in flippedFrom. */
    static final class Item {
        String id, title, excerpt, url, domain, imagePath, topic, caption, flippedFrom, type = "post", service = "flipboard", artist;
        long date, authorUid;
        /** Where a crop should keep in view (x, y in 0..1), or null. */
        JsonArray focus;
        String authorName;
        /** A group's stories (item ids), or the topic a section item links to (its slug); from the data. */
        JsonArray stories;
        String linksTo;
        final Set<Long> likes = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        String id, text, parent;
        long uid, date;
        /** Counted, but listed only when the thread's comments are asked for (data: a magazine's "comments" on a flip, "more"). */
        boolean unlisted;
        final Set<Long> votes = new LinkedHashSet<>();
    }

    final Map<Long, Acc> accounts = new LinkedHashMap<>();
    final Map<String, Sect> sections = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> shortLinks = new LinkedHashMap<>();
    final Map<String, String[]> invites = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> uploadTypes = new HashMap<>();
    final List<JsonElement> usageEvents = new ArrayList<>();
    final List<Map<String, Object>> trackerUsers = new ArrayList<>();
    final Map<String, Map<String, Object>> issues = new LinkedHashMap<>();
    final Map<String, Integer> adPages = new HashMap<>();
    /** What the app reported of its ads: {kind: impression|click|metric, value, event, via: flint|url}. */
    final List<Map<String, Object>> adReports = new ArrayList<>();
    JsonObject services = new JsonObject();
    final long startedAt = System.currentTimeMillis() / 1000L;
    private long nextUid = 1000;
    private long nextId = 1;

    synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    // ---------------------------------------------------------------------------------------
    // Loading

    /** Reads the data file: -Dstubserver.data, else stubs/stubs/server/stub-data.json in this or a parent directory. */
    static FlapStore load() {
        Path file = null;
        String configured = System.getProperty("stubserver.data");
        if (configured != null) {
            file = Paths.get(configured);
        } else {
            for (Path dir = Paths.get("").toAbsolutePath(); dir != null && file == null; dir = dir.getParent()) {
                Path candidate = dir.resolve("stubs/stubs/server/stub-data.json");
                if (Files.isRegularFile(candidate)) {
                    file = candidate;
                }
            }
        }
        if (file == null) {
            throw new IllegalStateException("stub-data.json not found; set -Dstubserver.data");
        }
        try {
            FlapStore store = new FlapStore();
            store.fill(new JsonParser().parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject());
            return store;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fill(JsonObject data) {
        long day = 24 * 3600;
        int n = 0;
        for (JsonElement t : data.getAsJsonArray("topics")) {
            JsonObject topic = t.getAsJsonObject();
            String slug = str(topic, "slug");
            Sect s = new Sect();
            s.remoteid = "flipboard/topic%2F" + slug;
            s.feedType = "topic";
            s.title = str(topic, "title");
            s.description = str(topic, "description");
            s.imagePath = "/img/topic-" + slug + ".png";
            s.target = slug;
            s.layout = topic.getAsJsonObject("layout");
            s.curatedPackage = topic.has("curatedPackage") && topic.get("curatedPackage").getAsBoolean();
            s.ad = str(topic, "ad");
            s.groups = topic.getAsJsonObject("groups");
            sections.put(s.remoteid, s);
            int i = 0;
            for (JsonElement e : topic.getAsJsonArray("items")) {
                JsonObject o = e.getAsJsonObject();
                Item item = new Item();
                item.id = slug + "-" + (i++);
                item.title = str(o, "title");
                item.excerpt = str(o, "excerpt");
                item.domain = str(o, "domain");
                item.url = "/story/" + item.domain + "/" + slugify(item.title); // a page of this server (SideServices)
                // "image": "tall" (100x300), "gif" (animated) or "none"; a plain picture otherwise
                String kind = o.has("image") ? str(o, "image") : "";
                item.imagePath = kind.equals("none") ? null : "/img/item-" + item.id + (kind.equals("gif") ? ".gif" : kind.isEmpty() ? ".png" : "-" + kind + ".png");
                item.focus = o.getAsJsonArray("focus");
                item.topic = s.remoteid;
                item.authorName = str(o, "author");
                if (o.has("type")) {
                    item.type = str(o, "type");
                }
                if (o.has("service")) {
                    item.service = str(o, "service");
                }
                item.artist = str(o, "artist");
                item.stories = o.getAsJsonArray("stories");
                item.linksTo = str(o, "section");
                // a group's items are not loose items of the feed, nor do they move the dates of the items after them
                item.date = startedAt - (o.has("group") ? n : n++) * 3 * 3600 - day;
                items.put(item.id, item);
                (o.has("group") ? s.grouped.computeIfAbsent(str(o, "group"), k -> new ArrayList<>()) : s.items).add(item);
            }
        }
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject o = u.getAsJsonObject();
            Acc acc = newAccount(str(o, "username"), str(o, "email"), str(o, "password"), str(o, "realName"));
            acc.description = str(o, "description");
            acc.readLater = str(o, "readLater");
            acc.experiments = o.getAsJsonObject("experiments");
            if (o.has("refusedSignIns")) {
                o.getAsJsonArray("refusedSignIns").forEach(e -> acc.refusedSignIns.add(e.getAsString()));
            }
            for (JsonElement m : o.getAsJsonArray("magazines")) {
                JsonObject mo = m.getAsJsonObject();
                Sect mag = newMagazine(acc, str(mo, "title"), str(mo, "description"), "public", str(mo, "category"));
                if (mo.has("shortLink")) { // a short link (<base>/s/<code>) to the magazine, as shortenSection makes
                    shortLinks.put(str(mo, "shortLink"), map("url", "flipboard://showSection/" + mag.remoteid, "sectionid", mag.remoteid, "title", mag.title));
                }
                JsonObject talk = mo.has("comments") ? mo.getAsJsonObject("comments") : new JsonObject();
                for (JsonElement ref : mo.getAsJsonArray("items")) {
                    Item orig = items.get(ref.getAsString());
                    if (orig != null) {
                        Item copy = flip(acc, mag, orig, null);
                        if (talk.has(ref.getAsString())) { // the owner's comments on the flip: older unlisted ones ("more"), then listed ones ("texts")
                            JsonObject t = talk.getAsJsonObject(ref.getAsString());
                            int more = t.getAsJsonArray("more").size();
                            JsonArray texts = new JsonArray();
                            texts.addAll(t.getAsJsonArray("more"));
                            texts.addAll(t.getAsJsonArray("texts"));
                            for (JsonElement text : texts) {
                                Comment c = new Comment();
                                c.unlisted = copy.comments.size() < more;
                                c.id = newId("c");
                                c.uid = acc.uid;
                                c.text = text.getAsString();
                                c.date = copy.date + copy.comments.size();
                                copy.comments.add(c);
                            }
                        }
                    }
                }
            }
            if (o.has("boards")) {
                for (JsonElement b : o.getAsJsonArray("boards")) {
                    JsonObject bo = b.getAsJsonObject();
                    List<String> sources = new ArrayList<>();
                    bo.getAsJsonArray("topics").forEach(slug -> sources.add("flipboard/topic%2F" + slug.getAsString()));
                    newBoard(acc, str(bo, "title"), str(bo, "description"), null, sources);
                }
            }
        }
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject o = u.getAsJsonObject();
            Acc acc = byUsername(str(o, "username"));
            if (o.has("follows")) {
                for (JsonElement f : o.getAsJsonArray("follows")) {
                    Acc other = byUsername(f.getAsString());
                    if (other != null) {
                        acc.following.add(other.uid);
                    }
                }
            }
        }
        for (JsonElement g : data.getAsJsonArray("groups")) {
            JsonObject o = g.getAsJsonObject();
            Acc owner = byUsername(str(o, "owner"));
            Sect group = newMagazine(owner, str(o, "title"), str(o, "description"), "public", null);
            group.feedType = "community";
            group.remoteid = "flipboard/community%2F" + group.target;
            sections.remove("flipboard/magazine%2F" + group.target);
            sections.put(group.remoteid, group);
            for (JsonElement m : o.getAsJsonArray("members")) {
                Acc member = byUsername(m.getAsString());
                if (member != null) {
                    group.members.add(member.uid);
                }
            }
            for (JsonElement ref : o.getAsJsonArray("items")) {
                Item orig = items.get(ref.getAsString());
                if (orig != null) {
                    flip(owner, group, orig, null);
                }
            }
        }
        for (JsonElement t : data.getAsJsonArray("trackerUsers")) {
            JsonObject o = t.getAsJsonObject();
            trackerUsers.add(map("name", str(o, "name"), "key", str(o, "name"), "emailAddress", str(o, "emailAddress")));
        }
        services = data.getAsJsonObject("services");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static String slugify(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
    }

    // ---------------------------------------------------------------------------------------
    // Changes

    Acc newAccount(String username, String email, String password, String realName) {
        Acc acc = new Acc();
        acc.uid = nextUid++;
        acc.username = username;
        acc.email = email;
        acc.password = password;
        acc.realName = realName == null ? username : realName;
        acc.imagePath = "/img/avatar-" + acc.uid + ".png";
        accounts.put(acc.uid, acc);
        return acc;
    }

    Sect newMagazine(Acc owner, String title, String description, String visibility, String category) {
        Sect mag = newSect("m", "magazine", owner, title, description);
        mag.visibility = visibility == null ? "public" : visibility;
        mag.category = category;
        return mag;
    }

    /** A board of the given sources; one without a root topic is one the user made and may edit. */
    Sect newBoard(Acc owner, String title, String description, String rootTopic, List<String> sources) {
        Sect b = newSect("b", "board", owner, title, description);
        b.rootTopic = rootTopic;
        b.boardSections.addAll(sources);
        Sect root = section(rootTopic);
        if (root != null) {
            b.imagePath = root.imagePath;
            b.curatedPackage = root.curatedPackage; // laid out as its topic
        }
        return b;
    }

    /** A new feed of the owner's, of the feed type, with a new id of the given prefix. */
    private Sect newSect(String prefix, String feedType, Acc owner, String title, String description) {
        Sect s = new Sect();
        s.target = newId(prefix);
        s.remoteid = "flipboard/" + feedType + "%2F" + s.target;
        s.feedType = feedType;
        s.title = title;
        s.description = description == null ? "" : description;
        s.owner = owner.uid;
        s.imagePath = "/img/" + feedType + "-" + s.target + ".png";
        sections.put(s.remoteid, s);
        return s;
    }

    /** Puts a copy of an item into a magazine or group, newest first, and tells the magazine's owner. */
    Item flip(Acc by, Sect into, Item orig, String caption) {
        Item copy = new Item();
        copy.id = newId("flip-");
        copy.title = orig.title;
        copy.excerpt = orig.excerpt;
        copy.url = orig.url;
        copy.domain = orig.domain;
        copy.imagePath = orig.imagePath;
        copy.topic = orig.topic;
        copy.authorName = orig.authorName;
        copy.date = Math.max(orig.date, System.currentTimeMillis() / 1000L - items.size());
        copy.authorUid = by.uid;
        copy.caption = caption;
        copy.type = orig.type;
        copy.flippedFrom = orig.flippedFrom != null ? orig.flippedFrom : orig.id;
        items.put(copy.id, copy);
        into.items.add(0, copy);
        if (into.owner != by.uid) {
            notify(into.owner, "flip", by, display(by) + " flipped \"" + orig.title + "\" into " + into.title, into.remoteid, copy.id);
        }
        return copy;
    }

    void notify(long toUid, String type, Acc from, String text, String sectionId, String itemId) {
        Acc to = accounts.get(toUid);
        if (to == null || (from != null && to.uid == from.uid)) {
            return;
        }
        to.notifications.add(map("id", newId("n"), "type", type, "fromUid", from == null ? null : from.uid,
                "text", text, "sectionid", sectionId, "itemid", itemId, "date", System.currentTimeMillis() / 1000L));
    }

    // ---------------------------------------------------------------------------------------
    // Look-ups

    Acc byUsername(String name) {
        if (name == null) {
            return null;
        }
        for (Acc a : accounts.values()) {
            if (!a.anonymous && (name.equalsIgnoreCase(a.username) || name.equalsIgnoreCase(a.email))) {
                return a;
            }
        }
        return null;
    }

    /** A section by remote id, magazine/join target or board id; profiles are made on demand. */
    Sect section(String id) {
        if (id == null) {
            return null;
        }
        Sect s = sections.get(id);
        if (s != null) {
            return s;
        }
        String decoded = id.replace("%2F", "/").replace("%2f", "/");
        for (Sect c : sections.values()) {
            if (id.equals(c.target) || decoded.equals(c.remoteid.replace("%2F", "/"))) {
                return c;
            }
        }
        return id.startsWith("auth/") ? section(id.substring(5)) : null;
    }

    /**
     * The section a web link names, as the app asks for it ("resolve/flipboard/url/<encoded link>"):
     * https://<site>/@<username> is that user's profile, /@<username>/<slug of a title> one of the
     * user's magazines. Any other id is given back as it is.
     */
    String resolve(String id) {
        if (!id.startsWith("resolve/flipboard/url/")) {
            return id;
        }
        String[] path = java.net.URI.create(java.net.URLDecoder.decode(id.substring(22), StandardCharsets.UTF_8)).getPath().split("/");
        Acc a = path.length > 1 && path[1].startsWith("@") ? byUsername(path[1].substring(1)) : null;
        if (a == null) {
            return id;
        }
        if (path.length == 2) {
            return "flipboard/user%2F" + a.uid;
        }
        for (Sect m : magazinesOf(a.uid, true)) {
            if (slugify(m.title).equals(path[2])) {
                return m.remoteid;
            }
        }
        return id;
    }

    /** The uid a profile remote id (flipboard/user%2F<uid>) names, or -1. */
    static long profileUid(String remoteid) {
        String decoded = remoteid == null ? "" : remoteid.replace("%2F", "/");
        if (decoded.startsWith("flipboard/user/")) {
            try {
                return Long.parseLong(decoded.substring("flipboard/user/".length()));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    List<Sect> magazinesOf(long uid, boolean owned) {
        List<Sect> result = new ArrayList<>();
        for (Sect s : sections.values()) {
            if ("magazine".equals(s.feedType) && (owned ? s.owner == uid : s.contributors.contains(uid))) {
                result.add(s);
            }
        }
        return result;
    }

    List<Sect> groupsOf(long uid) {
        List<Sect> result = new ArrayList<>();
        for (Sect s : sections.values()) {
            if ("community".equals(s.feedType) && (s.members.contains(uid) || s.owner == uid)) {
                result.add(s);
            }
        }
        return result;
    }

    List<Sect> boardsOf(long uid) {
        List<Sect> result = new ArrayList<>();
        for (Sect s : sections.values()) {
            if ("board".equals(s.feedType) && s.owner == uid) {
                result.add(s);
            }
        }
        return result;
    }

    /** Remote ids of the sections in a user's synced table of contents (state data tocSections). */
    List<String> tocOf(Acc acc) {
        List<String> ids = new ArrayList<>();
        if (acc != null && acc.stateData != null && acc.stateData.isJsonObject()) {
            JsonElement toc = acc.stateData.getAsJsonObject().get("tocSections");
            if (toc != null && toc.isJsonArray()) {
                for (JsonElement e : toc.getAsJsonArray()) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("remoteid")) {
                        ids.add(e.getAsJsonObject().get("remoteid").getAsString());
                    }
                }
            }
        }
        return ids;
    }

    /** A board's stories: those of its sources, less its exclusions, newest first. */
    List<Item> boardItems(Sect board) {
        List<Item> result = new ArrayList<>();
        for (String id : board.boardSections) {
            Sect source = section(id);
            if (source != null && source != board) {
                for (Item i : source.items) {
                    if (!board.exclusions.contains(i.topic) && !board.exclusions.contains(i.domain) && !result.contains(i)) {
                        result.add(i);
                    }
                }
            }
        }
        result.sort((a, b) -> Long.compare(b.date, a.date));
        return result;
    }

    static String display(Acc acc) {
        return acc.realName != null ? acc.realName : acc.username;
    }

    // ---------------------------------------------------------------------------------------
    // JSON shapes (field names = the members of the app's model classes)

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put((String) kv[i], kv[i + 1]);
            }
        }
        return m;
    }

    /** Image: smallURL/mediumURL/largeURL (absolute, on this server) and size. */
    static Map<String, Object> image(String base, String path) {
        if (path == null) {
            return null;
        }
        String url = path.startsWith("http") ? path : base + path;
        return map("smallURL", url, "mediumURL", url, "largeURL", url, "original_width", 160, "original_height", 100);
    }

    static String imageUrl(String base, String path) {
        return path == null ? null : path.startsWith("http") ? path : base + path;
    }

    /** FeedSectionLink / ValidSectionLink. */
    Map<String, Object> link(String base, Sect s) {
        return map("remoteid", s.remoteid, "title", s.title, "feedType", s.feedType, "service", s.service,
                "description", s.description, "image", image(base, s.imagePath), "imageURL", imageUrl(base, s.imagePath));
    }

    Map<String, Object> profileLink(String base, Acc a) {
        return map("remoteid", "flipboard/user%2F" + a.uid, "title", display(a), "feedType", "profile", "service", "flipboard",
                "userID", String.valueOf(a.uid), "username", a.username, "description", a.description,
                "image", image(base, a.imagePath), "imageURL", imageUrl(base, a.imagePath));
    }

    /** FeedItem. */
    Map<String, Object> item(String base, Item i, long viewer, String sectionId) {
        Map<String, Object> m = map("type", i.type, "id", i.id, "socialId", i.id, "itemActivityId", i.id,
                "service", i.service, "title", i.title, "excerptText", i.excerpt, "plainText", i.caption,
                "sourceURL", imageUrl(base, i.url), "sourceDomain", i.domain, "dateCreated", i.date,
                "image", image(base, i.imagePath), "imageURL", imageUrl(base, i.imagePath),
                "sectionID", sectionId, "canLike", true, "canReply", true, "canShare", true, "canShareLink", true,
                "isLiked", i.likes.contains(viewer), "likeCount", i.likes.size(), "commentCount", i.comments.size());
        if (i.focus != null) {
            ((Map<String, Object>) m.get("image")).put("focus", map("x", i.focus.get(0).getAsFloat(), "y", i.focus.get(1).getAsFloat()));
        }
        if ("video".equals(i.type)) { // a video item plays its clip
            m.put("h264URL", base + "/video/" + i.id + ".mp4");
        }
        if ("audio".equals(i.type)) { // an audio item plays its clip, its picture as album art
            m.putAll(map("audioURL", base + "/audio/" + i.id + ".wav", "artist", i.artist, "albumArtImage", m.get("image"), "postedBy", i.authorName));
        }
        Sect topic = section(i.topic);
        if (topic != null) {
            Map<String, Object> topicLink = link(base, topic);
            m.put("topicSectionLink", topicLink);
            m.put("sectionLinks", List.of(topicLink));
            m.put("relatedTopics", List.of(topicLink));
        }
        Acc author = accounts.get(i.authorUid);
        if (author != null) {
            m.put("userid", String.valueOf(author.uid));
            m.put("authorUsername", author.username);
            m.put("authorDisplayName", display(author));
            m.put("authorImage", image(base, author.imagePath));
            Map<String, Object> authorLink = profileLink(base, author);
            authorLink.put("type", "author");
            m.put("authorSectionLink", authorLink);
        } else {
            m.put("authorDisplayName", i.authorName);
        }
        m.put("moreStoriesSectionLink", map("remoteid", "related/" + i.id, "feedType", "related", "title", "More stories", "service", "flipboard"));
        if (i.stories != null) { // a group: its stories
            List<Object> stories = new ArrayList<>();
            i.stories.forEach(id -> stories.add(item(base, items.get(id.getAsString()), viewer, sectionId)));
            m.put("items", stories);
        }
        List<Object> crossPosts = new ArrayList<>(); // a story's flips that have comments
        items.values().stream().filter(f -> i.id.equals(f.flippedFrom) && !f.comments.isEmpty()).forEach(f -> crossPosts.add(item(base, f, viewer, null)));
        if (!crossPosts.isEmpty()) {
            m.put("crossPosts", crossPosts);
        }
        if (i.flippedFrom != null) { // a flip also links the magazine (or group) it is in
            sections.values().stream().filter(s -> s.items.contains(i)).findFirst().ifPresent(s -> {
                List<Object> links = new ArrayList<>((List<?>) m.getOrDefault("sectionLinks", List.of()));
                Map<String, Object> in = link(base, s);
                in.put("type", "magazine");
                links.add(in);
                m.put("sectionLinks", links);
            });
        }
        Sect linked = i.linksTo == null ? null : section("flipboard/topic%2F" + i.linksTo);
        if (linked != null) { // a section item: the topic it links to
            m.put("section", feedSection(base, linked));
            m.put("sectionLinks", List.of(link(base, linked)));
        }
        return m;
    }

    /** A group of [s]'s feed (FeedItem of type group): its title, style, numbering, "more" link to a topic, and items. */
    Map<String, Object> group(String base, Sect s, String title, List<Item> members, long viewer, String sectionId) {
        JsonObject g = s.groups.getAsJsonObject(title);
        List<Object> list = new ArrayList<>();
        for (Item i : members) {
            list.add(item(base, i, viewer, sectionId));
        }
        Sect more = g.has("more") ? section("flipboard/topic%2F" + str(g, "more")) : null;
        return map("type", "group", "id", "group-" + members.get(0).id, "title", title, "style", str(g, "style"),
                "numbered", g.has("numbered") && g.get("numbered").getAsBoolean(), "moreStoriesSectionLink", more == null ? null : link(base, more),
                "sectionID", sectionId, "items", list);
    }

    /** FeedSection / TocSection / SearchResultItem fields of a section. */
    Map<String, Object> feedSection(String base, Sect s) {
        Map<String, Object> m = link(base, s);
        m.put("_private", "private".equals(s.visibility));
        if ("magazine".equals(s.feedType) || "community".equals(s.feedType)) {
            m.put("magazineTarget", s.target);
            Acc owner = accounts.get(s.owner);
            if (owner != null) {
                m.put("author", map("userid", String.valueOf(owner.uid), "authorDisplayName", display(owner), "authorUsername", owner.username));
                m.put("authorDisplayName", display(owner));
            }
        }
        if ("community".equals(s.feedType)) {
            m.put("joinTarget", s.target);
            m.put("authorDescription", s.description);
        }
        if (s.layout != null) {
            m.put("nglFeedConfig", s.layout);
        }
        if (s.curatedPackage) {
            m.put("isCuratedPackage", true);
        }
        if ("board".equals(s.feedType)) {
            m.put("boardId", s.target);
            m.put("version", s.version);
            Sect root = section(s.rootTopic);
            m.put("rootTopic", root == null ? null : map("remoteid", root.remoteid, "title", root.title, "feedType", "topic"));
            List<Object> subs = new ArrayList<>();
            for (String id : s.boardSections) {
                Sect sub = section(id);
                if (sub != null) {
                    subs.add(topicInfo(base, sub, true));
                }
            }
            m.put("subsections", subs);
        }
        return m;
    }

    /** TopicInfo. */
    Map<String, Object> topicInfo(String base, Sect s, boolean selected) {
        Map<String, Object> m = link(base, s);
        m.put("customizationType", "topic".equals(s.feedType) ? "topic" : "source");
        m.put("isSelected", selected);
        m.put("preselect", selected);
        return m;
    }

    /** Magazine (also the community groups of CommunityListResult). */
    Map<String, Object> magazine(String base, Sect s) {
        Map<String, Object> m = feedSection(base, s);
        m.put("magazineVisibility", s.visibility);
        m.put("isMagazineVisible", !"private".equals(s.visibility));
        m.put("magazineCategory", s.category);
        m.put("magazineContributorsCanInviteOthers", s.canInvite);
        m.put("magazineIsDefault", false);
        String cover = s.coverImage;
        if (cover == null && !s.items.isEmpty()) {
            cover = s.items.get(0).imagePath;
        }
        if (cover != null) {
            m.put("image", image(base, cover));
            m.put("imageURL", imageUrl(base, cover));
        }
        m.put("coverItemId", s.coverItemId);
        m.put("itemCount", s.items.size());
        m.put("contributorCount", s.contributors.size());
        m.put("memberCount", s.members.size());
        return m;
    }

    /** UserService for the flipboard account. */
    Map<String, Object> userService(String base, Acc a) {
        return map("service", "flipboard", "userid", String.valueOf(a.uid), "screenname", a.username, "name", display(a),
                "email", a.email, "confirmedEmail", a.email != null, "description", a.description,
                "profileImage", image(base, a.imagePath), "imageURL", imageUrl(base, a.imagePath),
                "profileSectionLink", profileLink(base, a), "allowedToSubscribe", false, "isSubscriber", false,
                "links", new ArrayList<>());
    }

    /** UserInfo as answered by login, sign-up, token login, profile changes and userInfo; flat (no nested userInfo). */
    Map<String, Object> userInfo(String base, Acc a) {
        List<Object> mags = new ArrayList<>();
        for (Sect s : magazinesOf(a.uid, true)) {
            mags.add(magazine(base, s));
        }
        List<Object> services = new ArrayList<>();
        if (!a.anonymous) {
            services.add(userService(base, a));
        }
        return map("success", true, "userid", a.uid, "username", a.username, "myServices", services,
                "myReadLaterServices", a.readLater == null ? List.of()
                        : List.of(map("service", a.readLater, "userid", String.valueOf(a.uid), "screenname", a.username, "name", display(a))), "magazines", mags, "privateProfile", a.privateProfile,
                "hasToc", a.stateData != null, "experiments", a.experiments == null ? new LinkedHashMap<>() : a.experiments,
                "userState", statistics(a), "state", state(a), "states", List.of(state(a)));
    }

    /** UserState.state: type, revision and data (until the app saves one, the app's own first state: the profiles the user follows, which it keeps without its cover stories, or else the cover stories). */
    Map<String, Object> state(Acc a) {
        List<Object> toc = new ArrayList<>();
        for (long uid : a.following) {
            toc.add(map("remoteid", "flipboard/user%2F" + uid, "feedType", "profile", "title", display(accounts.get(uid)), "service", "flipboard", "userid", String.valueOf(uid)));
        }
        Object first = map("tocSections", toc.isEmpty() ? List.of(map("remoteid", COVER_STORIES, "service", "flipboard", "_private", true)) : toc);
        return map("type", "user", "revision", a.stateRevision, "data", a.stateData != null ? a.stateData : first);
    }

    /** UserState as answered by getState and putState. */
    Map<String, Object> userState(Acc a, boolean success, String error) {
        return map("success", success, "errormessage", error, "userid", a.uid, "revision", a.stateRevision,
                "state", state(a), "statistics", statistics(a));
    }

    Map<String, Object> statistics(Acc a) {
        int likes = 0, flips = 0;
        for (Item i : items.values()) {
            if (i.likes.contains(a.uid)) {
                likes++;
            }
            if (i.authorUid == a.uid) {
                flips++;
            }
        }
        int followers = 0;
        for (Acc o : accounts.values()) {
            if (o.following.contains(a.uid)) {
                followers++;
            }
        }
        return map("likes", likes, "flips", flips, "magazines", magazinesOf(a.uid, true).size(),
                "followers", followers, "following", a.following.size());
    }

    /** A contributor / member / follower row (ContributorsResponse.contributors, UserListResult.items). */
    Map<String, Object> person(String base, Acc a, long viewer) {
        Map<String, Object> m = map("userid", String.valueOf(a.uid), "service", "flipboard", "type", "user",
                "authorDisplayName", display(a), "authorUsername", a.username, "authorDescription", a.description,
                "authorImage", image(base, a.imagePath), "title", display(a), "username", a.username,
                "isFollowing", accounts.containsKey(viewer) && accounts.get(viewer).following.contains(a.uid));
        Map<String, Object> authorLink = profileLink(base, a);
        authorLink.put("type", "author"); // the app finds the member's profile among sectionLinks by this type
        m.put("sectionLinks", List.of(authorLink));
        m.put("authorSectionLink", profileLink(base, a));
        m.put("remoteid", profileLink(base, a).get("remoteid"));
        m.put("feedType", "profile");
        m.put("userID", String.valueOf(a.uid));
        return m;
    }

    /** Commentary entries for an item: its listed comments and likes (CommentaryResult.Item). */
    Map<String, Object> commentary(String base, Item i) {
        return commentary(base, i, false);
    }

    /** Commentary entries for an item: its comments (all of them when [all], else the listed ones) and likes. */
    Map<String, Object> commentary(String base, Item i, boolean all) {
        List<Object> list = new ArrayList<>();
        for (Comment c : i.comments) {
            if (c.unlisted && !all) {
                continue;
            }
            Acc a = accounts.get(c.uid);
            Map<String, Object> m = map("type", "comment", "id", c.id, "text", c.text, "dateCreated", c.date,
                    "service", "flipboard", "parent", c.parent, "voteCount", c.votes.size());
            if (a != null) {
                m.put("userid", String.valueOf(a.uid));
                m.put("authorDisplayName", display(a));
                m.put("authorUsername", a.username);
                m.put("authorDescription", a.description);
                m.put("authorImage", image(base, a.imagePath));
                m.put("sectionLinks", List.of(profileLink(base, a)));
            }
            list.add(m);
        }
        for (long uid : i.likes) {
            Acc a = accounts.get(uid);
            if (a != null) {
                list.add(map("type", "like", "id", i.id + "-like-" + uid, "service", "flipboard", "userid", String.valueOf(uid),
                        "authorDisplayName", display(a), "authorUsername", a.username, "authorImage", image(base, a.imagePath)));
            }
        }
        // a flip's activity names the flip, which the app shows as another thread (a cross post) of its story
        return map("id", i.id, "ttl", 60, "commentary", list, "commentCount", i.comments.size(), "likeCount", i.likes.size(),
                "shareCount", 0, "profileMetrics", metrics(i), "item", i.flippedFrom == null ? null : item(base, i, 0, null));
    }

    /** Metrics of the section an item lives in (Metric: type, value, raw): follower, articles, magazineCount, groupCount. */
    private List<Object> metrics(Item i) {
        Sect home = section(i.topic);
        for (Sect s : sections.values()) {
            if (s.items.contains(i)) {
                home = s;
                break;
            }
        }
        List<Object> metrics = new ArrayList<>();
        if (home != null) {
            int followers = 0;
            for (Acc a : accounts.values()) {
                if (tocOf(a).contains(home.remoteid) || a.favorites.contains(home.remoteid) || home.members.contains(a.uid)) {
                    followers++;
                }
            }
            metrics.add(map("type", "follower", "value", String.valueOf(followers), "raw", followers));
            metrics.add(map("type", "articles", "value", String.valueOf(home.items.size()), "raw", home.items.size()));
            Acc owner = accounts.get(home.owner);
            if (owner != null) {
                int mags = magazinesOf(owner.uid, true).size();
                int groups = groupsOf(owner.uid).size();
                metrics.add(map("type", "magazineCount", "value", String.valueOf(mags), "raw", mags));
                metrics.add(map("type", "groupCount", "value", String.valueOf(groups), "raw", groups));
            }
        }
        return metrics;
    }

    /** A notification as a feed item of the notifications section. */
    Map<String, Object> notificationItem(String base, Map<String, Object> n, boolean unread) {
        Map<String, Object> m = map("type", "notification", "id", n.get("id"), "notificationType", n.get("type"),
                "title", n.get("text"), "plainText", n.get("text"), "dateCreated", n.get("date"), "service", "flipboard",
                "unread", unread, "sectionID", NOTIFICATIONS);
        Acc from = n.get("fromUid") == null ? null : accounts.get((Long) n.get("fromUid"));
        if (from != null) {
            m.put("userid", String.valueOf(from.uid));
            m.put("authorDisplayName", display(from));
            m.put("authorUsername", from.username);
            m.put("authorImage", image(base, from.imagePath));
            m.put("authorSectionLink", profileLink(base, from));
        }
        Sect s = section((String) n.get("sectionid"));
        Acc profile = accounts.get(profileUid((String) n.get("sectionid")));
        if (s != null) {
            m.put("sectionLinks", List.of(link(base, s)));
        } else if (profile != null) {
            // a follow names the follower's profile
            m.put("sectionLinks", List.of(profileLink(base, profile)));
        }
        Item i = n.get("itemid") == null ? null : items.get((String) n.get("itemid"));
        if (i != null) {
            m.put("referredByItems", List.of(item(base, i, 0, (String) n.get("sectionid"))));
        }
        return m;
    }

    /** SearchResultItem for a section. */
    Map<String, Object> searchResult(String base, Sect s, String category, String categoryTitle) {
        Map<String, Object> m = feedSection(base, s);
        m.put("categoryList", category);
        m.put("categoryTitle", categoryTitle);
        m.put("category", category);
        m.put("metricsDisplay", s.items.size() + " stories");
        Acc owner = accounts.get(s.owner);
        if (owner != null) {
            m.put("magazineAuthor", display(owner));
            m.put("userid", String.valueOf(owner.uid));
        }
        return m;
    }

    Map<String, Object> searchResult(String base, Acc a) {
        Map<String, Object> m = profileLink(base, a);
        m.put("userid", String.valueOf(a.uid));
        m.put("categoryList", "profile");
        m.put("categoryTitle", "Profiles");
        m.put("category", "profile");
        m.put("metricsDisplay", magazinesOf(a.uid, true).size() + " magazines");
        return m;
    }
}
