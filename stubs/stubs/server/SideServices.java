/*
 * Stand-in for the app's other hosts (see FlapStubServer): the issue tracker that JiraClient
 * calls (/rest/api/2/...), the usage upload host of UsageManager (/usage), the ad server of
 * FlintNetwork (/query, /metric, /click, /impression; GET /ads/reports lists what was
 * reported), the push tokens registered (GET /push/tokens), and the image host the answers point at (/img/..., generated pictures and uploads),
 * plus short links (/s/<code>), the legal and help pages (/legal/<name>) and the stories' pages their links name (/story/<domain>/<slug>).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.server.FlapStore.Sect;
import stubs.server.FlapStubServer.Reply;
import stubs.server.FlapStubServer.Req;

import static stubs.server.FlapStore.map;

/**
 * Serves the side hosts from the shared FlapStore and holds the store's lock for each request. It
 * picks the handler first by path prefix and then by exact path, and returns null for any path it
 * does not handle. Issues, attachments, usage events and ad reports are kept only in that store.
 */
final class SideServices {

    /** An ad is due once this many pages went by without one (or on the first query of a feed). */
    static final int PAGES_BETWEEN_ADS = 2;

    private final FlapStore store;

    SideServices(FlapStore store) {
        this.store = store;
    }

    Reply handle(Req req) {
        synchronized (store) {
            String path = req.path;
            if (path.startsWith("/img/")) {
                return image(path);
            }
            if (path.startsWith("/video/") || path.startsWith("/audio/")) {
                // Any /video/ or /audio/ path, including the .mp4 link an ad names, gets the same
                // ten-second silent WAV as audio/wav rather than a video stream.
                return clip();
            }
            if (path.startsWith("/s/")) {
                Map<String, Object> link = store.shortLinks.get(path.substring(3));
                if (link == null) {
                    return Reply.json(404, map("success", false, "errormessage", "unknown short link"));
                }
                Reply r = Reply.bytes(302, "text/plain", new byte[0]);
                r.headers.put("Location", String.valueOf(link.get("url")));
                return r;
            }
            FlapStore.Item story = store.items.values().stream().filter(i -> path.equals(i.url)).findFirst().orElse(null);
            if (story != null) { // a story's page: its title and picture
                String page = "<html><body><h1>" + story.title + "</h1>" + (story.imagePath == null ? "" : "<img src=\"" + req.base + story.imagePath + "\">") + "</body></html>";
                return Reply.bytes(200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            }
            String legal = path.startsWith("/legal/") ? path.substring("/legal/".length()) : null;
            if (legal != null && List.of("terms", "privacy", "account-help", "copyright", "trademark").contains(legal)) {
                // the legal and help pages config.json names: a plain page titled after its name
                String page = "<html><body><h1>" + legal.replace('-', ' ') + "</h1><p>A page of the stand-in server.</p></body></html>";
                return Reply.bytes(200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            }
            if (path.startsWith("/rest/api/2/")) {
                return tracker(req, path.substring("/rest/api/2/".length()));
            }
            if (path.equals("/usage")) {
                return usage(req);
            }
            switch (path) {
                case "/query":
                    return adQuery(req);
                case "/metric":
                case "/click":
                case "/impression":
                    return adReport(req, path.substring(1));
                case "/ads/reports":
                    return Reply.json(store.adReports);
                case "/push/tokens":
                    List<Object> tokens = new ArrayList<>();
                    store.accounts.values().forEach(a -> a.pushTokens.forEach(t -> tokens.add(map("username", a.username, "token", t))));
                    return Reply.json(tokens);
                default:
                    return null;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Images: a plain picture whose colour comes from its name, or an uploaded one.

    private Reply image(String path) {
        if (path.startsWith("/img/u/")) {
            String id = path.substring("/img/u/".length());
            byte[] data = store.uploads.get(id);
            return data == null ? Reply.json(404, map("success", false)) : Reply.bytes(200, store.uploadTypes.get(id), data);
        }
        if (path.endsWith(".gif")) {
            // two 4x4 frames, red then blue, 0.2 s each, looping
            return Reply.bytes(200, "image/gif", Base64.getDecoder().decode("R0lGODlhBAAEAPAAANBAQEBA0CH/C05FVFNDQVBFMi4wAwEAAAAh+QQAFAAAACwAAAAABAAEAAACDQRBEARBEARBEARBEAUAIfkEABQAAAAsAAAAAAQABAAAAg0MwzAMwzAMwzAMwzAFADs="));
        }
        int hash = path.hashCode();
        boolean tall = path.contains("-tall.");
        BufferedImage img = new BufferedImage(tall ? 100 : 160, tall ? 300 : 100, BufferedImage.TYPE_INT_RGB);
        Color base = Color.getHSBColor((hash & 0xff) / 255f, 0.45f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++) {
            Color row = y < img.getHeight() * 2 / 3 ? base : base.darker();
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, row.getRGB());
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            Reply r = Reply.bytes(200, "image/png", out.toByteArray());
            r.headers.put("Cache-Control", "max-age=86400");
            return r;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A video's or audio item's clip: ten seconds of silence (8 kHz, 8-bit mono WAV), enough for a player to keep time. */
    private Reply clip() {
        int size = 80000;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
        Arrays.fill(b.array(), 44, 44 + size, (byte) 128);
        return Reply.bytes(200, "audio/wav", b.array());
    }

    // ---------------------------------------------------------------------------------------
    // Issue tracker (JiraClient): user search, issue creation, attachments, and issue look-up.

    private Reply tracker(Req req, String rest) {
        if (rest.equals("user/search")) {
            String q = req.param("username") == null ? "" : req.param("username").trim().toLowerCase();
            List<Object> users = new ArrayList<>();
            for (Map<String, Object> u : store.trackerUsers) {
                // Only an exact, case-insensitive match of the e-mail address or name is returned,
                // and an empty or missing username gives an empty list. Jira's user search also
                // matches the beginnings of names.
                if (!q.isEmpty() && (q.equals(String.valueOf(u.get("emailAddress")).toLowerCase()) || q.equals(String.valueOf(u.get("name")).toLowerCase()))) {
                    users.add(u);
                }
            }
            return Reply.json(users);
        }
        if (rest.equals("issue") && req.method.equals("POST")) {
            return createIssue(req);
        }
        if (rest.startsWith("issue/")) {
            String[] parts = rest.split("/");
            // Issues are looked up by key only. So a GET of the self URL built below, which ends
            // in the numeric id, answers 404, whereas Jira accepts either the id or the key.
            Map<String, Object> issue = store.issues.get(parts[1]);
            if (issue == null) {
                return Reply.json(404, map("errorMessages", List.of("Issue does not exist")));
            }
            if (parts.length == 3 && parts[2].equals("attachments") && req.method.equals("POST")) {
                if (!"nocheck".equals(req.headers.getFirst("X-Atlassian-Token"))) {
                    return Reply.json(403, map("errorMessages", List.of("XSRF check failed")));
                }
                return attach(req, parts[1], issue);
            }
            return Reply.json(issue);
        }
        return null;
    }

    private Reply createIssue(Req req) {
        JsonObject fields;
        try {
            fields = new JsonParser().parse(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("fields");
        } catch (RuntimeException e) {
            fields = null;
        }
        List<String> errors = new ArrayList<>();
        if (fields == null) {
            return Reply.json(400, map("errorMessages", List.of("fields missing")));
        }
        String project = text(fields, "project", "key");
        String reporter = text(fields, "reporter", "name");
        if (project == null) {
            errors.add("project: project is required");
        }
        if (!fields.has("summary") || fields.get("summary").getAsString().trim().isEmpty()) {
            errors.add("summary: You must specify a summary of the issue.");
        }
        if (reporter == null || store.trackerUsers.stream().noneMatch(u -> reporter.equals(u.get("name")))) {
            errors.add("reporter: The reporter specified is not a user.");
        }
        if (!errors.isEmpty()) {
            return Reply.json(400, map("errorMessages", errors));
        }
        // The number after the project key counts every stored issue across all projects, so after
        // ABC-1 the first issue filed in XYZ becomes XYZ-2 and gets id 10001. Jira numbers each
        // project on its own.
        String key = project + "-" + (store.issues.size() + 1);
        String id = String.valueOf(10000 + store.issues.size());
        String self = req.base + "/rest/api/2/issue/" + id;
        store.issues.put(key, map("id", id, "key", key, "self", self, "fields", fields, "attachments", new ArrayList<>()));
        return Reply.json(201, map("id", id, "key", key, "self", self));
    }

    private static String text(JsonObject fields, String obj, String key) {
        JsonElement o = fields.get(obj);
        return o != null && o.isJsonObject() && o.getAsJsonObject().has(key) ? o.getAsJsonObject().get(key).getAsString() : null;
    }

    /** Reads the multipart parts (file name, type, size) and stores them with the issue. */
    @SuppressWarnings("unchecked")
    private Reply attach(Req req, String key, Map<String, Object> issue) {
        String type = req.contentType;
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return Reply.json(400, map("errorMessages", List.of("not multipart")));
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        List<Object> added = new ArrayList<>();
        List<Object> stored = (List<Object>) issue.get("attachments");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            java.util.regex.Matcher mime = java.util.regex.Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(headers);
            int size = part.length() - headerEnd - 4 - 2;
            String id = String.valueOf(20000 + stored.size());
            // The self and content URLs named here get no answer from tracker, which takes only
            // user/search and issue paths, whereas Jira answers an attachment's self URL with its
            // metadata.
            Map<String, Object> a = map("self", req.base + "/rest/api/2/attachment/" + id, "filename", name.group(1),
                    "mimeType", mime.find() ? mime.group(1).trim() : "application/octet-stream", "size", String.valueOf(Math.max(0, size)),
                    "created", java.time.Instant.now().toString(), "content", req.base + "/rest/api/2/attachment/content/" + id);
            stored.add(a);
            added.add(a);
        }
        if (added.isEmpty()) {
            return Reply.json(400, map("errorMessages", List.of("no files attached to " + key)));
        }
        return Reply.json(added);
    }

    // ---------------------------------------------------------------------------------------
    // Usage upload: POST data=<JSON array of events> (deflated); GET lists what was received.

    private Reply usage(Req req) {
        if (req.method.equals("GET")) {
            JsonArray all = new JsonArray();
            store.usageEvents.forEach(all::add);
            return Reply.json(all);
        }
        String data = req.param("data");
        JsonElement events;
        try {
            events = data == null ? null : new JsonParser().parse(data);
        } catch (RuntimeException e) {
            events = null;
        }
        if (events == null || !events.isJsonArray()) {
            return Reply.json(400, map("success", false, "errormessage", "data must be a JSON array of events"));
        }
        events.getAsJsonArray().forEach(store.usageEvents::add);
        return Reply.json(map("success", true, "received", events.getAsJsonArray().size()));
    }

    /**
     * An impression, click or metric: a form POST from the app's ad client (FlintNetwork), or a
     * GET of a tracking URL the ad named. Each is kept, in order; GET /ads/reports lists them.
     */
    private Reply adReport(Req req, String kind) {
        store.adReports.add(map("kind", kind, "value", req.param(kind + "_value"), "event", req.param("impression_event"),
                "via", req.method.equals("POST") ? "flint" : "url"));
        return Reply.json(map("success", true, "ads", new ArrayList<>()));
    }

    // ---------------------------------------------------------------------------------------
    // Ad server: an ad about the feed's topic when one is due: native, or the kind the topic's `ad` names
    // (`storyboard`: native and a storyboard of its stories in turn).

    private Reply adQuery(Req req) {
        String feed = req.param("feed_id");
        if (feed == null) {
            return Reply.json(400, map("success", false, "errormessage", "feed_id missing"));
        }
        Integer sinceLast = req.param("pages_since_last_ad") == null ? null : req.intParam("pages_since_last_ad", 0);
        boolean due = req.param("ad_override") != null || sinceLast == null || sinceLast >= PAGES_BETWEEN_ADS;
        List<Object> ads = new ArrayList<>();
        if (due) {
            int page = req.intParam("page_index", 0);
            int n = store.adPages.merge(feed, 1, Integer::sum);
            Sect topic = store.section(req.param("root_topic"));
            if (topic == null) {
                topic = store.section(feed);
            }
            String about = topic != null ? topic.title : "your reading";
            String token = FlapStore.slugify(feed) + "-" + page + "-" + n;
            String click = req.base + "/click?click_value=" + token;
            Map<String, Object> item = map("type", "post", "id", "ad-" + token, "title", "Sponsored: more on " + about,
                    "excerptText", "A sponsor's story chosen for " + about + ".", "strippedExcerptText", "A sponsor's story chosen for " + about + ".",
                    "authorDisplayName", "Sponsor", "callToActionText", "Learn more", "sourceURL", "https://sponsor.example/" + FlapStore.slugify(about),
                    "sourceDomain", "sponsor.example", "service", "flint", "image", FlapStore.image(req.base, "/img/ad-" + n + ".png"),
                    "clickValue", token, "clickTrackingUrls", List.of(click), "sponsored", true);
            Map<String, Object> ad = map("ad_type", "native", "sub_type", "flint", "ad_id", "ad-" + token, "page_index", page + 1,
                    "min_items_before_shown", 2, "min_pages_before_shown", 1,
                    "impressionValue", token, "impression_value", token,
                    "impression_tracking_urls", List.of(req.base + "/impression?impression_value=" + token),
                    "click_value", token, "item", item);
            String kind = topic != null && topic.ad != null ? topic.ad : "native";
            if (kind.equals("mraid")) { // a standard 300x250 banner: an MRAID creative in a web view
                ad.put("ad_type", "standard");
                ad.put("sub_type", "300x250");
                item.put("type", "mraid");
                item.put("script", "<div style=\"font:16px sans-serif\">" + item.get("title") + "</div>");
                item.put("size", map("width", 300, "height", 250));
            } else if (kind.equals("video")) { // a video ad that plays in a floater over the feed
                ad.put("ad_type", "video");
                ad.put("video_info", map("url", req.base + "/video/ad-" + token + ".mp4"));
                item.put("vast", map("ad", map("impression", List.of())));
            } else if (kind.equals("storyboard") && n % 2 == 0) { // every other ad: the topic's first stories as pages
                item.put("type", "storyboard");
                List<Object> pages = new ArrayList<>();
                for (FlapStore.Item i : topic.items.subList(0, 3)) {
                    pages.add(store.item(req.base, i, 0, feed));
                }
                item.put("items", pages);
            }
            ads.add(ad);
        }
        return Reply.json(map("success", true, "ads", ads));
    }
}
