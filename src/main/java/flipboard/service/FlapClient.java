/*
 * Builds URLs for the flap API and runs each call as a small request object on a background
 * thread. Each public client method creates an ApiRequest subclass, stores its arguments in fields
 * and calls submit, which schedules run on the RxJava io scheduler. Most run methods build their
 * URL with buildApiUrl, which joins the configured base URL, the endpoint path, the user id and a
 * fixed set of device and locale parameters, and then appendParams adds the call's own parameters.
 * Results go back through a Callback: most requests call onSuccess only when the reply is HTTP
 * 200, parses, and has a true "success" flag, and call onError otherwise. Login requests post
 * their query as a form body and report through LoginCallback, and RetryingRequest repeats server
 * errors with a growing delay. The base URL comes from shared preferences and a listener keeps it
 * current.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import flipboard.app.LocaleHelper;
import flipboard.experiments.ExperimentManager;
import flipboard.json.JsonSerializer;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Magazine;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.FileUtil;
import flipboard.toolbox.MapUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.util.Logger;
import flipboard.util.UriUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * FlapClient makes flap API calls asynchronously.
 */
public class FlapClient {

    /**
     * Shared by every nested request class below for its debug and error logging.
     */
    public static final Logger LOG = Logger.create("flap");

    /**
     * Fetches a URL supplied by the caller through the retry loop in RetryingRequest. It passes
     * false for parseResult, so a 200 reply is never parsed and onResult is never called; the only
     * outcome a subclass could see is onError.
     */
    public class PlainUrlRequest extends RetryingRequest {
        PlainUrlRequest(UserSessionManager userSession) {
            super(userSession, false);
        }

        String url;

        /**
         * The URL is stored before submit because run executes later on an io thread and reads it
         * back through getUrl. Returns this so the caller can keep the request it just submitted.
         */
        public PlainUrlRequest execute(String url) {
            this.url = url;
            this.submit();
            return this;
        }

        @Override
        protected String getUrl() {
            return url;
        }
    }

    /**
     * The request classes below invoke these from their run method, so they fire on the
     * io-scheduler thread that executed the request, not on the thread that started the call.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onError(String errorMessage);
    }

    /**
     * Adds an error form that carries a numeric code and reason. The plain onError and
     * onMaintenance both funnel into it with the same default code 1100 and reason -1, so a
     * subclass needs to implement only onSuccess and the three-argument onError.
     */
    public static abstract class LoginCallback implements Callback<UserInfo> {
        abstract public void onError(int errorCode, int errorReason, String message);

        @Override
        public void onError(String message) {
            // delegate to main onError with defaults
            onError(1100, -1, message);
        }

        /**
         * BaseLoginRequest calls this when the server answers HTTP 418; it reports through onError
         * with the shared default code and reason.
         */
        public void onMaintenance() {
            onError(1100, -1, "Down for maintenance");
        }
    }

    public static class FlapServiceDownException extends IOException {
        FlapServiceDownException() {
            super("flap service down");
        }
    }

    /**
     * Typed callbacks so ListRequest and CommentaryRequest can hand back parsed model objects
     * rather than the raw maps the other requests deliver.
     */
    public interface SectionListCallback extends Callback<SectionListResult> {}
    public interface CommentaryCallback extends Callback<CommentaryResult> {}

    /**
     * Kept so RetryingRequest can read the user agent for its User-Agent header.
     */
    final Context context;
    /**
     * Prefix of every URL built by buildApiUrl. It is written by setBaseUrl, including from the
     * preference listener, and read on io threads when each request builds its URL.
     */
    private String baseUrl;

    /**
     * Captured once at construction; supplies the udid, tuuid, shared preferences and the boxer
     * check used in URLs.
     */
    private final FlipboardManager service = FlipboardManager.getInstanceOrCreate();

    /**
     * The device type, read once when the client is created.
     */
    public final String instanceId;

    /** Held here: the preferences keep their listeners only weakly. */
    private SharedPreferences.OnSharedPreferenceChangeListener baseUrlListener;

    /**
     * Reads "server_baseurl" from the "flipboard_settings" preferences and checks it with OkHttp's
     * HttpUrl.parse. An unparseable value shows a long toast and falls back to the default, so the
     * client never starts with a base URL OkHttp rejects. The listener is then registered so later
     * edits to that key are picked up without recreating the client.
     */
    FlapClient(Context context) {
        this.context = context;

        instanceId = FlipboardManager.getInstanceOrCreate().getDeviceType();
        SharedPreferences sp = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        baseUrl = sp.getString("server_baseurl", "https://api.example");

        // If the base url in shared preferences cannot be parsed, fall back to the default url and show a toast
        if (okhttp3.HttpUrl.parse(baseUrl) == null) {
            Toast.makeText(FlipboardManager.getInstanceOrCreate().getAppContext(), "Your custom base url configuration is invalid", Toast.LENGTH_LONG).show();
            baseUrl = "https://api.example";
        }
        // Assigning to the field as part of the call keeps a strong reference alive for as long as
        // this client lives.
        sp.registerOnSharedPreferenceChangeListener(baseUrlListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Other keys in the same preference file also trigger this listener and are
                // ignored here.
                if (key.equals("server_baseurl")) {
                    setBaseUrl(prefs.getString("server_baseurl", "https://api.example"));
                }
            }
        });
    }

    /**
     * The app the requests say they come from ("app" parameter).
     */
    public String getAppMode() {
        // Makes the same choice as the appName value inside buildApiUrl; the two must stay in step
        // for requests and this getter to agree.
        return service.isBoxer() ? "briefingplus" : "flipboard";
    }

    /**
     * Applies to every request whose run builds its URL after this call, including requests
     * already submitted but not yet run, since URLs are built inside run.
     */
    public void setBaseUrl(String url) {
        this.baseUrl = url;
    }

    /**
     * Returns a URL string only and sends nothing; for example, targetService "x" ends the query
     * with "&loginService=x".
     */
    public String getServicesUrl(UserSessionManager userSession, String targetService) {
        return buildApiUrl("/v1/users/services", userSession, "loginService", targetService);
    }

    /**
     * Same URL with "&subscribe=true" added: here true sits in a value slot, so appendParams
     * writes it as text rather than treating it as a condition flag.
     */
    public String getServicesUrlSubscribe(UserSessionManager userSession, String targetService) {
        return buildApiUrl("/v1/users/services", userSession, "loginService", targetService, "subscribe", true);
    }

    /**
     * The request is already submitted when it is returned; holding it lets the caller keep a
     * reference, but the outcome still arrives only through the callback.
     */
    public XAuthLoginRequest xauthLogin(UserSessionManager userSession, ConfigService configService, String username, String password, LoginCallback callback) {
        return new XAuthLoginRequest(userSession, configService).execute(username, password, callback);
    }

    public UpdateProfileRequest updateAccountProfile(
            UserSessionManager userSession,
            String realName, String description, String image, String username, LoginCallback callback) {
        return new UpdateProfileRequest(userSession)
                .execute(realName, description, image, username, callback);
    }

    /**
     * With forgetCurrentAccount false, LoginRequest leaves the forgetCurrentAccount parameter out
     * of the URL entirely rather than sending false.
     */
    public void login(UserSessionManager userSession,
            String username, String password, boolean forgetCurrentAccount, LoginCallback callback) {
        new LoginRequest(userSession).execute(username, password, forgetCurrentAccount, callback);
    }

    /**
     * Uses the current user's session rather than taking one as an argument, and passes null for
     * apiServerUrl, which appendParams then drops from the query.
     */
    public LoginWithTokenRequest loginWithToken(String service, String accessToken, Callback<UserInfo> callback) {
        return new LoginWithTokenRequest(this.service.getCurrentUser())
                .execute(service, accessToken, null, "/v1/flipboard/loginWithToken", callback);
    }

    public void removeService(UserSessionManager userSession, String service, Callback<Map<String, Object>> callback) {
        new RemoveServiceRequest(userSession).execute(service, callback);
    }

    /**
     * The request captures the item's activity id when run builds its URL, so the item must still
     * be valid when the io thread runs it.
     */
    public void like(UserSessionManager userSession,
            boolean like, Section section, FeedItem item, Bundle extras, ServiceReloginHelper callback) {
        new LikeRequest(userSession, section, item).execute(like, extras, callback);
    }

    public void fetchCommentary(UserSessionManager userSession,
            List<String> itemIds, CommentaryCallback callback) {
        new CommentaryRequest(userSession).execute(itemIds, callback);
    }

    /**
     * Same request type as fetchCommentary, but aimed at the likes path and carrying a pageKey,
     * which fetchCommentary leaves null so it is omitted.
     */
    public void fetchCommentaryForPage(UserSessionManager userSession,
            List<String> itemIds, String pageKey, CommentaryCallback callback) {
        new CommentaryRequest(userSession).execute(itemIds, "/v1/social/likes", pageKey, callback);
    }


    /**
     * The path comes from the config's subsectionMethodName; ListRequest prefixes it with "/"
     * before passing it to buildApiUrl.
     */
    public void fetchLists(UserSessionManager userSession,
            ConfigService configService, String pageKey, SectionListCallback callback) {
        new ListRequest(userSession).execute(configService.subsectionMethodName, pageKey, callback);
    }

    /**
     * Runs under the current user's session; an empty or null service leaves FollowListRequest's
     * default of "flipboard" in place.
     */
    public void followList(String serviceUserId, String pageKey, SuggestionEndpoint endpoint,
                           boolean showStaffPicks, String service, Callback<Map<String, Object>> callback) {
        new FollowListRequest(FlipboardManager.getInstanceOrCreate().getCurrentUser())
                .execute(serviceUserId, pageKey, endpoint, showStaffPicks, service, callback);
    }

    /**
     * Always uses the email suggestion endpoint; the addresses are hashed inside run before they
     * are added to the URL.
     */
    public void followListFromEmail(String serviceUserId, List<String> emails, String service,
                                    Callback<Map<String, Object>> callback) {
        new FollowListRequest(FlipboardManager.getInstanceOrCreate().getCurrentUser()).execute(serviceUserId, emails, service, callback);
    }

    public void uploadImage(UserSessionManager userSession, byte[] imageBytes, String mimeType, Callback<Map<String, Object>> callback) {
        new UploadImageRequest(userSession).execute(imageBytes, mimeType, callback);
    }

    public void reserveUrl(UserSessionManager userSession, Callback<Map<String, Object>> callback) {
        new ReserveUrlRequest(userSession).execute(callback);
    }

    public void share(UserSessionManager userSession, Section section, FeedItem item, Callback<Map<String, Object>> callback) {
        new ShareRequest(userSession, section, item).execute(callback);
    }

    /**
     * An empty collection sends nothing and never invokes the callback, so callers waiting on it
     * must not rely on a reply; items must be non-null for the size check.
     */
    public void markUnread(UserSessionManager userSession, String sectionId, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            new ReadStateRequest(userSession).execute(sectionId, items, callback);
        }
    }

    /**
     * Same empty-collection rule as markUnread; this variant also sends the service, which the
     * unread path leaves out.
     */
    public void markRead(UserSessionManager userSession, String sectionId, String service, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
        if (items.size() > 0) {
            new ReadStateRequest(userSession).execute(sectionId, service, items, callback);
        }
    }

    public void save(UserSessionManager userSession, String service, Section section, FeedItem item, Callback<Map<String, Object>> callback) {
        new SaveRequest(userSession).execute(service, section, item, callback);
    }

    /**
     * Visibility, title, description, category and link become query parameters; any that are null
     * are left out of the URL.
     */
    public CreateMagazineRequest createMagazine(UserSessionManager userSession,
            String title, String description, MagazineVisibility visibility, String category,
            String link,
            Callback<Map<String, Object>> callback) {
        return new CreateMagazineRequest(userSession).execute(title, description, visibility, category, link, callback);
    }

    public DeleteMagazineRequest deleteMagazine(UserSessionManager userSession,
            String targetUrl, Callback<Map<String, Object>> callback) {
        return new DeleteMagazineRequest(userSession).execute(targetUrl, callback);
    }

    /**
     * The item's id and source URL are read here on the calling thread, so later changes to the
     * item do not affect the request.
     */
    public RemoveItemRequest removeItemFromMagazine(UserSessionManager userSession,
            String magazineTargetUrl, FeedItem item, Callback<Map<String, Object>> callback) {
        return new RemoveItemRequest(userSession).execute(magazineTargetUrl, item, callback);
    }

    /**
     * A null item is accepted; PromoteCoverRequest then sends the coverItemId key with an empty
     * value instead of an item id.
     */
    public void promoteToCover(UserSessionManager userSession,
            String targetUrl, FeedItem item, Callback<Map<String, Object>> callback) {
        new PromoteCoverRequest(userSession).execute(targetUrl, item, callback);
    }

    /**
     * Runs under the current user's session rather than one passed in by the caller.
     */
    public void removeContributor(
            String targetUrl, String contributorId, Callback<Map<String, Object>> callback) {
        new RemoveContributorRequest(FlipboardManager.getInstanceOrCreate().getCurrentUser()).execute(targetUrl, contributorId, callback);
    }

    /**
     * Unpacks the magazine's fields on the calling thread; magazine must be non-null, and
     * description and category may be null, in which case their key and value pair is omitted.
     */
    public EditMagazineRequest editMagazine(UserSessionManager userSession, Magazine magazine, Callback<Map<String, Object>> callback) {
        return new EditMagazineRequest(userSession).execute(
                magazine.magazineTarget,
                magazine.magazineVisibility,
                magazine.title,
                magazine.description,
                magazine.magazineCategory,
                magazine.magazineContributorsCanInviteOthers,
                callback);
    }

    public ConvertTokenRequest convertToken(UserSessionManager userSession,
            String tempToken, Callback<Map<String, Object>> callback) {
        return new ConvertTokenRequest(userSession).execute(tempToken, callback);
    }

    public void requestApiToken(UserSessionManager userSession, String clientId, Callback<Map<String, Object>> callback) {
        new ApiTokenRequest(userSession).execute(clientId, callback);
    }

    /**
     * Unlike buildApiUrl, the prefix is the baseUrl argument rather than the field, no path or
     * user-id segment is added, and there is no app, locale_cg or jobid parameter. The userid
     * parameter is added only for sessions that have an account.
     */
    public String buildUrl(String baseUrl, UserSessionManager userSession, Object... params) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(baseUrl);
        String locale = LocaleHelper.getCurrentLocale();
        String language = resolveLanguage(Locale.getDefault().getLanguage(), locale);
        // device, lang and locale are URL-encoded but udid, tuuid and ver are inserted as they
        // are; screensize is formatted to one decimal place, so 5.04 becomes "5.0".
        sb.append(StringFormatter.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f",
                service.getUdid(), service.getTuuid(), FlipboardManager.getInstanceOrCreate().getFlapClient2().getVersion(), FileUtil.urlEncode(FlipboardManager.getInstanceOrCreate().getFlapClient2().getDevice()),
                FileUtil.urlEncode(language), FileUtil.urlEncode(locale), FlipboardManager.getInstanceOrCreate().getScreenInches2()));
        // Guests without an account get no userid parameter at all, rather than an empty or zero
        // id.
        if (!userSession.hasNoFlipboardAccount()) {
            sb.append("&userid=");
            sb.append(userSession.userId);
        }
        return sb.toString();
    }

    /**
     * Only Chinese locales change the language: "zh_TW" or "zh_HK" give "zh-Hant", and any other
     * locale starting with "zh", such as "zh_CN" or plain "zh", gives "zh-Hans". For example,
     * language "en" with locale "en_US" returns "en" unchanged.
     */
    public final String resolveLanguage(String language, String locale) {
        // map Chinese locales to zh-Hans or zh-Hant, default: zh-Hans
        if (locale.startsWith("zh")) {
            language = locale.startsWith("zh_TW") || locale.startsWith("zh_HK") ? "zh-Hant" : "zh-Hans";
        }
        return language;
    }

    /*****************************
     * API Methods
     *****************************/
    public boolean isSupportedStaticFile(String filename) {
        // Membership is checked against ServiceConstants.STATIC_FILES; getStaticFileName relies on
        // it as its guard.
        return ServiceConstants.STATIC_FILES.contains(filename);
    }

    /**
     * Produces a cache name that changes with language, locale and app version. For example,
     * "x.json" with language "en", locale "en_US" and version "4.0" gives "x.json-en-en_US-4.0".
     * Unsupported names throw IllegalArgumentException.
     */
    public String getStaticFileName(String filename) {
        if (!isSupportedStaticFile(filename)) {
            throw new IllegalArgumentException("flap static files must be one of Flap." + ServiceConstants.STATIC_FILES);
        }

        final SharedPreferences sp = service.getSharedPreferences();

        // Include locale and version in filename
        String locale = LocaleHelper.getCurrentLocale();
        String language = resolveLanguage(Locale.getDefault().getLanguage(), locale);
        // The content guide can override both parts: the language from the
        // "content_guide_language" preference, and the locale from the content guide locale when
        // one is set; other files use the current locale.
        if (filename.equals("contentGuide.json")) {
            language = sp.getString("content_guide_language", language);
            String cgLocale = LocaleHelper.getContentGuideLocale();
            if (cgLocale != null) {
                locale = cgLocale;
            }
        }
        return filename + '-' + language + '-' + locale + '-' + FlipboardManager.getInstanceOrCreate().getFlapClient2().getVersion();
    }

    public String buildApiUrl(String baseUrl, UserSessionManager userSession, Object... params) {
        String locale = LocaleHelper.getCurrentLocale();
        String contentGuideLocale = LocaleHelper.getContentGuideLocale();
        // Without a separate content guide locale, locale_cg repeats the current locale, so the
        // parameter is always present.
        if (contentGuideLocale == null) {
            contentGuideLocale = locale;
        }
        String jobId = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getJobId();

        String language = resolveLanguage(Locale.getDefault().getLanguage(), locale);
        String appName = FlipboardManager.getInstanceOrCreate().isBoxer() ? "briefingplus" : "flipboard";
        // A null session puts 0 both in the path segment and in the userid parameter, so the URL
        // shape stays the same for calls with no session.
        String url = new StringBuilder(128).append(this.baseUrl).append(baseUrl).append("/").append(String.valueOf(userSession == null ? 0 : userSession.userId))
                .append(StringFormatter.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s",
                        String.valueOf(userSession == null ? 0 : userSession.userId), service.getUdid(), service.getTuuid(), FlipboardManager.getInstanceOrCreate().getFlapClient2().getVersion(), FileUtil.urlEncode(FlipboardManager.getInstanceOrCreate().getFlapClient2().getDevice()),
                        FileUtil.urlEncode(language), FileUtil.urlEncode(locale), FlipboardManager.getInstanceOrCreate().getScreenInches2(), FileUtil.urlEncode(contentGuideLocale), appName))
                .append(String.format("&jobid=%s", jobId)).toString();
        // The fixed parameters end with jobid, so every extra parameter is appended after it with
        // a leading "&".
        url = appendParams(new StringBuilder(url), params);
        return url;
    }

    /**
     * Reads params as key and value pairs, where a Boolean in a key slot acts as a condition for
     * the pair that follows it. For example, ("a", "x", false, "b", "y", true, "c", "z") appends
     * "&a=x&c=z": false skips "b" and "y", true is consumed and "c", "z" is used. An odd number of
     * items runs past the end of the array and throws. Keys are appended without encoding.
     */
    private String appendParams(StringBuilder sb, Object... params) {
        int i = 0;
        while (i < params.length) {
            Object key = params[i++];

            // Optional param
            if (key instanceof Boolean) {
                if (Boolean.FALSE.equals(key)) {
                    // Skips both the key and its value, so the following pair stays aligned.
                    i += 2; // skip the next 2 params
                    continue;
                }

                // use the key followed by this parameter
                key = params[i++];
            }

            Object value = params[i++];
            // A null value drops its key as well, which lets callers pass optional fields without
            // their own checks.
            if (value == null) {
                continue; // skip
            }

            // Arrays and lists repeat the key once per element, so ids ["a", "b"] under "oid"
            // become "&oid=a&oid=b"; each element is URL-encoded through toString.
            if (value instanceof Object[]) {
                Object[] arr = (Object[]) value;
                for (Object obj : arr) {
                    sb.append("&").append(key).append('=').append(FileUtil.urlEncode(obj.toString()));
                }

            } else if (value instanceof List) {
                List list = (List) value;
                for (Object obj : list) {
                    sb.append("&").append(key).append('=').append(FileUtil.urlEncode(obj.toString()));
                }
            } else {
                sb.append("&").append(key).append('=').append(FileUtil.urlEncode(value.toString()));
            }
        }
        return sb.toString();
    }

    /**
     * Shorthand for the four-argument form with preserveJsonNumberFormat set to false.
     */
    void execute(final Callback<Map<String, Object>> callback, String url, ApiRequest request) {
        execute(callback, url, request, false);
    }

    /**
     * Sends a GET with a form content type and turns the JSON reply into a map for the callback.
     * It runs on the caller's thread, which here is always a request's io-thread run method.
     */
    void execute(final Callback<Map<String, Object>> callback, String url, ApiRequest request, boolean preserveJsonNumberFormat) {
        try {
            okhttp3.Request.Builder requestBuilder = FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(url);
            requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(requestBuilder.build()).execute();
            // The body of a non-200 reply is never read; it is closed here before the error is
            // reported.
            if (response.code() != 200) {
                response.close();
                callback.onError("Unexpected response from flap: " + response.message());
            } else {
                Map<String, Object> json = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), Map.class);
                if (json != null) {
                    // A reply without a "success" key counts as a failure.
                    if (MapUtil.getBoolean(json, "success", false)) {
                        callback.onSuccess(json);
                    } else {
                        // If the reply also lacks "errormessage", onError receives null.
                        callback.onError(MapUtil.getString(json, "errormessage", null));
                    }
                } else {
                    callback.onError("Unexpected null response for: " + url);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here; network failures become an onError message built
            // from the exception text.
            LOG.e(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    /**
     * Base for requests that retry server errors. A subclass supplies the URL and overrides
     * onResult and onError, both of which do nothing by default. When parseResult is true, a 200
     * reply is parsed as a FlintObject.
     */
    abstract public class RetryingRequest extends ApiRequest {
        public boolean plainUrl = false;
        private final boolean parseResult;
        RetryingRequest(UserSessionManager userSession, boolean parseResult) {
            super(userSession);
            this.parseResult = parseResult;
        }

        abstract protected String getUrl();

        protected void onResult(FlintObject result) {}

        protected void onError(String errorMessage) {}

        @Override
        protected void run() {
            String url = getUrl();

            // attempt counts the requests already sent plus one, and it is incremented after each
            // response. With repeated 5xx replies the first is retried after 1000 ms (attempt 2),
            // the second after 2000 ms (attempt 3), and the third is final (attempt 4), so at most
            // three requests are sent.
            int attempt = 1;

            try {
                int sleepTime = 1000;

                while (true) {
                    LOG.d("URL %s", url);
                    okhttp3.Request.Builder requestBuilder = FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(url);
                    // Plain URL requests skip the form body and its content type, so the URL is
                    // fetched exactly as given.
                    if (!plainUrl) {
                        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        okhttp3.FormBody.Builder formBuilder = new okhttp3.FormBody.Builder();

                        String allExperiments = ExperimentManager.getAllExperiments();
                        // Each comma-separated experiment is added as a repeated "ab_test" form
                        // field.
                        if (!MapUtil.isEmpty(allExperiments)) {
                            String[] experiments = allExperiments.split(",");
                            for (String exp : experiments) {
                                formBuilder.add("ab_test", exp);
                            }
                            // The request becomes a POST only when there are experiments to send;
                            // otherwise it stays a GET, with the content-type header still set.
                            requestBuilder.post(formBuilder.build());
                        }
                    }
                    // The first element of the user-agent pair is sanitized before it is used as a
                    // header; when it is null, OkHttp's default header is left in place.
                    String agent = (String) AndroidUtil.getUserAgentInfo(context).first;
                    if (agent != null) {
                        requestBuilder.header("User-Agent", UriUtil.sanitizeHeaderValue(agent));
                    }
                    okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(requestBuilder.build()).execute();
                    try {
                        attempt++;

                        // Only 5xx status codes are retried; 4xx and every other non-200 code
                        // falls straight through to onError.
                        if (response.code() >= 500 && response.code() < 600 && attempt <= 3) {
                            try {
                                LOG.i("RETRY attempt %s after %s ms: %s", attempt, sleepTime, url);
                                // An interrupted sleep is logged and the retry still proceeds; the
                                // delay doubles each round.
                                Thread.sleep(sleepTime);
                                sleepTime *= 2;
                            } catch (Throwable t) {
                                Logger.DEFAULT.w(t);
                            }
                            // The continue statement leaves the inner try, so finally closes this
                            // response before the next attempt sends a new one.
                            continue;
                        }

                        // This also handles a 5xx reply once the retries are used up, reporting
                        // its status message.
                        if (response.code() != 200) {
                            onError("Unexpected response: " + response.message());
                        } else {
                            // With parseResult false, a 200 reply produces no callback at all; the
                            // body is simply closed.
                            if (parseResult) {
                                FlintObject result = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), FlintObject.class);
                                if (result != null) {
                                    onResult(result);
                                } else {
                                    onError("Unexpected null response from " + url);
                                }
                            }
                        }
                    } finally {
                        response.close();
                    }
                    // Any path that reaches here, whether success or non-retried error, ends the
                    // loop after exactly one outcome.
                    break;
                }
            } catch (Exception e) {
                // Catches every Exception, including parse and runtime errors, and reports it as a
                // single onError.
                LOG.e(e);
                onError("unexpected exception: " + e);
            }
        }
    }

    /**
     * plainUrl is set before execute submits the request, because run reads it on the io thread
     * and setting it afterwards could race with that read.
     */
    public PlainUrlRequest getUrlRequest(UserSessionManager userSession, String url) {
        PlainUrlRequest request = new PlainUrlRequest(userSession);
        request.plainUrl = true;
        return request.execute(url);
    }

    /**
     * Shared flow for the login-style requests: a subclass builds the full URL in getUrl, and
     * execute posts that URL's query string as a form body and reports through LoginCallback.
     */
    private abstract class BaseLoginRequest extends ApiRequest {
        LoginCallback callback;

        BaseLoginRequest(UserSessionManager userSession) {
            super(userSession);
        }

        void setCallback(LoginCallback callback) {
            this.callback = callback;
        }

        abstract protected String getUrl();

        @Override
        protected void run() {
            // The assert checks only when assertions are enabled; execute later clears callback,
            // so each instance is meant to run once.
            assert callback != null;
            execute(getUrl());
        }

        protected void execute(String url) {
            // the parameters may carry credentials, so they go in the form body, and only the path is logged
            String[] pathAndParams = url.split("\\?", 2);
            LOG.d("flap: %s", pathAndParams[0]);
            try {
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(
                        FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(pathAndParams[0])
                                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), pathAndParams.length > 1 ? pathAndParams[1] : ""))
                                .build()).execute();
                // Status 418 goes to onMaintenance instead of the generic error path.
                if (response.code() == 418) {
                    response.close();
                    callback.onMaintenance();
                    return;
                } else if (response.code() == 200) {
                    UserInfo result = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), UserInfo.class);
                    if (result != null) {
                        // A parsed reply with success false reports the server's errorcode, the
                        // loginDetails error (or -1 when loginDetails is absent) and the message
                        // (or an empty string when none is given).
                        if (!result.success) {
                            callback.onError(
                                    result.errorcode,
                                    result.loginDetails != null ? result.loginDetails.error : -1,
                                    result.errormessage != null ? result.errormessage : "");
                            return;
                        }
                        // Server experiments are saved before onSuccess so code running in the
                        // callback already sees them.
                        ExperimentManager.saveServerExperiments(result.experiments);
                        // When the reply nests a userInfo object that object is delivered;
                        // otherwise the top-level result itself is.
                        callback.onSuccess(result.userInfo != null ? result.userInfo : result);
                        return;
                    } else {
                        callback.onError("Unexpected null response from flap");
                        return;
                    }
                } else {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                }
            } catch (IOException e) {
                LOG.e(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                // Dropping the callback reference after any outcome releases the caller's listener
                // once this request object is finished.
                callback = null;
            }
        }
    }

    /**
     * Login through a configured service. ConfigService can override both the username parameter
     * name and the endpoint; configService must be non-null because getUrl reads it on the io
     * thread.
     */
    public class XAuthLoginRequest extends BaseLoginRequest {
        String username, password;
        ConfigService configService;

        XAuthLoginRequest(UserSessionManager userSession, ConfigService configService) {
            super(userSession);
            this.configService = configService;
        }

        XAuthLoginRequest execute(String username, String password, LoginCallback callback) {
            setCallback(callback);
            this.username = username;
            this.password = password;
            this.submit();
            return this;
        }

        @Override
        protected String getUrl() {
            String authenticationUserNameKey;
            // A configured key is URL-encoded because appendParams writes keys without encoding.
            if (configService.authenticationUserNameKey != null) {
                authenticationUserNameKey = FileUtil.urlEncode(configService.authenticationUserNameKey);
            } else {
                authenticationUserNameKey = "username";
            }
            // A custom endpoint is URL-encoded as a single path segment and gets no loginService
            // parameter; the default xauthLogin endpoint adds loginService with the config's id.
            if (configService.authenticationEndPoint != null) {
                return buildApiUrl("/" + FileUtil.urlEncode(configService.authenticationEndPoint), userSession,
                        authenticationUserNameKey, username,
                        "password", password);
            } else {
                return buildApiUrl("/v1/users/xauthLogin", userSession,
                        authenticationUserNameKey, username,
                        "password", password,
                        "loginService", configService.id);
            }

        }
    }

    /**
     * Sends profile changes through the login flow so the reply is parsed as UserInfo. Any of the
     * four fields left null is omitted from the form body.
     */
    public class UpdateProfileRequest extends BaseLoginRequest {
        String realName, image, description, username;

        UpdateProfileRequest(UserSessionManager userSession) {
            super(userSession);
        }

        UpdateProfileRequest execute(String realName, String description, String image, String username, LoginCallback callback) {
            setCallback(callback);
            this.realName = realName;
            this.image = image;
            this.description = description;
            this.username = username;
            this.submit();
            return this;
        }

        @Override
        protected String getUrl() {
            return buildApiUrl("/v1/flipboard/updateAccountProfile", userSession, "realName", realName,
                    "image", image, "description", description, "username", username);
        }
    }

    private class LoginRequest extends BaseLoginRequest {
        String username;
        String password;
        boolean forgetCurrentAccount;

        LoginRequest(UserSessionManager userSession) {
            super(userSession);
        }

        LoginRequest execute(String username, String password, boolean forgetCurrentAccount, LoginCallback callback) {
            setCallback(callback);
            this.username = username;
            this.password = password;
            this.forgetCurrentAccount = forgetCurrentAccount;
            this.submit();
            return this;
        }

        @Override
        protected String getUrl() {
            // forgetCurrentAccount is a condition flag: true adds "&forgetCurrentAccount=true",
            // while false drops the pair entirely.
            return buildApiUrl("/v1/flipboard/login", userSession,
                    "username", username,
                    "password", password,
                    forgetCurrentAccount, "forgetCurrentAccount", true);
        }
    }

    /**
     * Logs in with a service token. Unlike BaseLoginRequest, it sends the parameters in the URL of
     * a GET request, has no maintenance case, and does not check the success flag before calling
     * onSuccess.
     */
    public class LoginWithTokenRequest extends ApiRequest {
        private String service, accessToken;
        Callback<UserInfo> callback;
        private String apiServerUrl;
        private String path;

        LoginWithTokenRequest(UserSessionManager userSession) {
            super(userSession);
        }

        LoginWithTokenRequest execute(String service, String accessToken, String apiServerUrl, String path,
                                      Callback<UserInfo> callback) {
            LOG.d("Attempt login with service \"%s\"", service);
            this.service = service;
            this.accessToken = accessToken;
            this.callback = callback;
            this.apiServerUrl = apiServerUrl;
            this.path = path;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            String url = buildApiUrl(path, userSession,
                    "service", service,
                    "access_token", accessToken,
                    "api_server_url", apiServerUrl);
            // Only the part before "?" is logged, leaving the token out of the log.
            LOG.d("Flap LoginOrCreateRequestWithServiceWithTokenRequest: %s", url.split("\\?", 2)[0]);
            try {
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(
                        FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build()).execute();
                if (response.code() == 200) {
                    UserInfo result = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), UserInfo.class);
                    if (result != null) {
                        ExperimentManager.saveServerExperiments(result.experiments);
                        callback.onSuccess(result);
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                } else {
                    response.close();
                    // A non-200 status is reported as just its code, for example "401".
                    callback.onError(Integer.toString(response.code()));
                }
            } catch (IOException e) {
                LOG.e(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Endpoint paths for suggested-follow lookups; FollowListRequest passes the endpoint field
     * straight to buildApiUrl.
     */
    public static enum SuggestionEndpoint {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        private SuggestionEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Fetches suggested follows, either by page with staff picks or from a list of email
     * addresses, and hands the reply to FlapClient.execute.
     */
    private class FollowListRequest extends ApiRequest {

        public SuggestionEndpoint endpoint;
        public String serviceUserId;
        public List<String> emails;
        public String pageKey;
        public boolean showStaffPicks;
        // Follow list from flipboard by default.
        public String service = "flipboard";
        Callback<Map<String, Object>> callback;

        FollowListRequest(UserSessionManager userSession) {
            super(userSession);
        }

        void execute(String serviceUserId, String pageKey, SuggestionEndpoint endpoint,
                     boolean showStaffPicks, String service, Callback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.pageKey = pageKey;
            this.endpoint = endpoint;
            this.showStaffPicks = showStaffPicks;
            // MapUtil.isEmpty is used on the string here: a null or empty service keeps the
            // "flipboard" default.
            if (!MapUtil.isEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            this.submit();
        }

        void execute(String serviceUserId, List<String> emails, String service, Callback<Map<String, Object>> callback) {
            this.serviceUserId = serviceUserId;
            this.emails = emails;
            this.endpoint = SuggestionEndpoint.SUGGESTED_FOLLOWERS_FROM_EMAIL;
            if (!MapUtil.isEmpty(service)) {
                this.service = service;
            }
            this.callback = callback;
            this.submit();
        }

        @Override
        protected void run() {
            // Each address is lowercased, suffixed with "friend" and hashed by MapUtil.hash, so
            // only hashes leave the device. Lowercasing makes case variants of an address produce
            // the same hash.
            List<String> hashedEntries = null;
            if (emails != null) {
                hashedEntries = new ArrayList<String>();
                for (String email: emails) {
                    hashedEntries.add(MapUtil.hash(email.toLowerCase() + "friend"));
                }
            }

            // The hashed list becomes repeated "email" parameters, and null fields such as pageKey
            // in the email variant are dropped. showStaffPicks is always sent, as "false" when it
            // was never set.
            final String url = buildApiUrl(endpoint.endpoint, userSession,
                    "pageKey", pageKey, "service", service,
                    "serviceUserid", serviceUserId, "email", hashedEntries,
                    "showStaffPicks", showStaffPicks);
            LOG.d("flap.followList: url=%s", url);
            // Qualified with FlapClient.this because the name execute would otherwise resolve to
            // this request's own execute overloads.
            FlapClient.this.execute(callback, url, this);
        }
    }

    /**
     * Loads a section list from a configured path. The reply is parsed straight into
     * SectionListResult, with no success-flag check.
     */
    private class ListRequest extends ApiRequest {
        String path, pageKey;
        SectionListCallback callback;

        ListRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public ListRequest execute(String path, String pageKey, SectionListCallback callback) {
            this.path = path;
            this.pageKey = pageKey;
            this.callback = callback;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            // The stored path has no leading slash, so one is added here before it reaches
            // buildApiUrl.
            final String url = buildApiUrl("/" + path, userSession,
                    "pageKey", pageKey);
            LOG.d("flap.lists: url=%s", url);
            try {
                okhttp3.Request.Builder requestBuilder = FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(url);
                requestBuilder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(requestBuilder.build()).execute();
                if (response.code() != 200) {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    SectionListResult result = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), SectionListResult.class);
                    // The parsed result is handed to onSuccess as it is, with no null check, so
                    // the callback may receive null.
                    callback.onSuccess(result);
                }
            } catch (IOException e) {
                LOG.e(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Marks items read or unread. The action set by execute picks the endpoint, and the item ids
     * travel in a POST body rather than in the URL.
     */
    private class ReadStateRequest extends ApiRequest {
        String action;
        String sectionId;
        String service;
        Callback<Map<String, Object>> callback;
        Collection<FeedItem> items;

        ReadStateRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public void execute(String sectionId, String service, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            this.submit();
        }

        public void execute(String sectionId, Collection<FeedItem> items, Callback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            this.submit();
        }

        @Override
        protected void run() {
            // The unread variant never sets service, so the null value drops the parameter from
            // the URL.
            final String url = buildApiUrl("/v1/social/" + action, userSession,
                    "sectionid", sectionId, "service", service);
            StringBuilder sb = new StringBuilder();
            // Builds "oid=a&oid=b" for two items, with each id URL-encoded; an empty or null
            // collection gives an empty body.
            if (items != null) {
                for (FeedItem item : items) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append("oid=").append(FileUtil.urlEncode(item.getId()));
                }
            }
            final String paramsString = sb.toString();
            LOG.d("flap.%s: url=%s?%s", action, url, paramsString);
            try {
                // The form body holds only the oid fields; every other parameter is in the URL
                // built above.
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(
                        FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(url).post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), paramsString.getBytes())).build()).execute();
                if (response.code() != 200) {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> json = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), Map.class);
                    if (json != null) {
                        if (MapUtil.getBoolean(json, "success", false)) {
                            callback.onSuccess(json);
                        } else {
                            callback.onError(MapUtil.getString(json, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                // Unlike the other requests, an IOException here is not logged and reports only
                // the exception message, which may be null.
                callback.onError(e.getMessage());
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Likes or unlikes an item. The item comes from the constructor and the direction from
     * execute, and a failed reply can ask the callback to log in again.
     */
    private class LikeRequest extends ApiRequest {
        final FeedItem item;
        ServiceReloginHelper callback;
        boolean like;
        private Bundle extras;

        LikeRequest(UserSessionManager userSession, Section section, FeedItem item) {
            super(userSession);
            this.item = item;
        }

        public LikeRequest execute(boolean like, Bundle extras, ServiceReloginHelper callback) {
            this.like = like;
            this.callback = callback;
            this.extras = extras;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            final String action = like ? "like" : "unlike";
            // The action word picks the endpoint, "/v1/social/like" or "/v1/social/unlike", and
            // the item's activity id is sent as oid.
            String url = buildApiUrl("/v1/social/" + action, userSession,
                    "oid", item.getItemActivityId());
            // Each extra is added as a string pair with both key and value URL-encoded, after the
            // parameters from buildApiUrl.
            if (extras != null) {
                for (String key : extras.keySet()) {
                    url += "&" + FileUtil.urlEncode(key) + "=" + FileUtil.urlEncode(extras.getString(key));
                }
            }
            LOG.d("flap.%s: url=%s", action, url);

            try {
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(
                        FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build()).execute();

                if (response.code() != 200) {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> json = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), Map.class);
                    if (json != null) {
                        if (MapUtil.getBoolean(json, "success", false)) {
                            callback.onSuccess(json);
                        } else {
                            String resultAction = MapUtil.getString(json, "action", null);
                            String errorMessage = MapUtil.getString(json, "errormessage", null);
                            // A missing errormessage skips the relogin check entirely and reports
                            // onError with null.
                            if (errorMessage != null) {
                                // A failed reply asks for relogin only when action is "relogin"
                                // and errormessage is set. That path passes the service named in
                                // the reply to relogin.
                                if (resultAction != null && resultAction.equals("relogin")) {
                                    callback.relogin(MapUtil.getString(json, "service", null), errorMessage);
                                } else {
                                    callback.onError(MapUtil.getString(json, "errormessage", null));
                                }
                            } else {
                                callback.onError(errorMessage);
                            }
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.e(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Asks the server for an API token for the given client id; the outcome goes through the
     * shared map-based execute path.
     */
    private class ApiTokenRequest extends ApiRequest {
        String clientId;
        Callback<Map<String, Object>> callback;

        ApiTokenRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public ApiTokenRequest execute(String clientId, Callback<Map<String, Object>> callback) {
            LOG.d("requesting api token");
            this.clientId = clientId;
            this.callback = callback;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            final String url = buildApiUrl("/v1/users/getApiToken", userSession, "client_id", clientId);
            LOG.d("flap.geAPIToken: url=%s", url);
            FlapClient.this.execute(callback, url, this, true);
        }
    }

    /**
     * Exchanges a temporary token through the shared execute path; the log line shows only the
     * path so the token stays out of the log.
     */
    public class ConvertTokenRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private String token;

        ConvertTokenRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public ConvertTokenRequest execute(String token, Callback<Map<String, Object>> callback) {
            LOG.d("converting oauth token");
            this.token = token;
            this.callback = callback;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            final String url = buildApiUrl("/v1/users/convertToken", userSession, "token", token);
            LOG.d("flap.convertToken: url=%s", url.split("\\?", 2)[0]);
            FlapClient.this.execute(callback, url, this, true);
        }
    }

    /**
     * Saves an item to a service. The item's source URL, title and id become parameters, and any
     * that are null are omitted.
     */
    private class SaveRequest extends ApiRequest {
        FeedItem item;
        String service;
        Callback<Map<String, Object>> callback;

        SaveRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public SaveRequest execute(String service, Section section, FeedItem item, Callback<Map<String, Object>> callback) {
            this.service = service;
            this.item = item;
            this.callback = callback;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            String url = buildApiUrl("/v1/social/save", userSession,
                    "url", item.getSourceURL(),
                    "service", service,
                    "title", item.title,
                    "oid", item.getId());
            LOG.d("flap.save: service=%s url=%s", service, url);

            try {
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(
                        FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(url)
                        .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                        .build()).execute();

                if (response.code() != 200) {
                    response.close();
                    LOG.e("Unexpected response from flap: " + response.message());
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> json = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), Map.class);
                    if (json != null) {
                        if (MapUtil.getBoolean(json, "success", false)) {
                            callback.onSuccess(json);
                        } else {
                            callback.onError(MapUtil.getString(json, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.e(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Shares an item through its own service using its social id; a successful reply also records
     * the share for ad tracking.
     */
    private class ShareRequest extends ApiRequest {
        final FeedItem item;
        Callback<Map<String, Object>> callback;

        ShareRequest(UserSessionManager userSession, Section section, FeedItem item) {
            super(userSession);
            this.item = item;
        }

        public ShareRequest execute(Callback<Map<String, Object>> callback) {
            this.callback = callback;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            String url = buildApiUrl("/v1/social/share", userSession,
                    "oid", item.socialId,
                    "service", item.getService());

            LOG.d("flap.share: url=%s", url);

            try {
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(
                        FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build()).execute();

                if (response.code() != 200) {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> json = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), Map.class);
                    if (json != null) {
                        if (MapUtil.getBoolean(json, "success", false)) {
                            // forward event to report share
                            AdMetricValues adMetricValues = item.adMetricValues;
                            if (adMetricValues != null) {
                                AdTracker.track(adMetricValues.getShare(), null, false, false);

                            }
                            callback.onSuccess(json);
                        } else {
                            callback.onError(MapUtil.getString(json, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.e(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Reserves a URL with a plain GET that carries only the standard parameters.
     */
    private class ReserveUrlRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;

        ReserveUrlRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public ReserveUrlRequest execute(Callback<Map<String, Object>> callback) {
            this.callback = callback;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            String flapUrl =  buildApiUrl("/v1/social/reserveURL", userSession);
            LOG.d("reserve url: flapurl=%s", flapUrl);
            try {
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(
                        FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(flapUrl).get().build()).execute();

                if (response.code() != 200) {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> json = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), Map.class);
                    if (json != null) {
                        if (MapUtil.getBoolean(json, "success", false)) {
                            callback.onSuccess(json);
                        } else {
                            callback.onError(MapUtil.getString(json, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.e(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Uploads image bytes as the raw POST body under the given MIME type; the URL marks the upload
     * type as "Avatar".
     */
    private class UploadImageRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private byte[] imageBytes;
        private String mimeType;

        UploadImageRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public UploadImageRequest execute(byte[] imageBytes, String mimeType, Callback<Map<String, Object>> callback) {
            LOG.d("Upload image with mimetype %s ", mimeType);
            this.imageBytes = imageBytes;
            this.mimeType = mimeType;
            this.callback = callback;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            String flapUrl =  buildApiUrl("/v1/flipboard/uploadImage", userSession,
                    "type", "Avatar");
            LOG.d("upload image: url=%s", flapUrl);
            try {
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(
                        FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(flapUrl).post(okhttp3.RequestBody.create(okhttp3.MediaType.parse(mimeType), imageBytes)).build()).execute();

                if (response.code() != 200) {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    Map<String, Object> json = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), Map.class);
                    if (json != null) {
                        if (MapUtil.getBoolean(json, "success", false)) {
                            callback.onSuccess(json);
                        } else {
                            callback.onError(MapUtil.getString(json, "errormessage", null));
                        }
                    } else {
                        callback.onError("Unexpected null response from flap");
                    }
                }
            } catch (IOException e) {
                LOG.e(e);
                callback.onError("unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Fetches commentary for item ids. The path defaults to the commentary endpoint and can be
     * replaced with another path plus a pageKey.
     */
    private class CommentaryRequest extends ApiRequest {
        List<String> itemIds;
        CommentaryCallback callback;
        private String path = "/v1/social/commentary";
        private String pageKey;

        CommentaryRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public CommentaryRequest execute(List<String> itemIds, CommentaryCallback callback) {
            return execute(itemIds, "/v1/social/commentary", null, callback);
        }

        public CommentaryRequest execute(List<String> itemIds, String path, String pageKey, CommentaryCallback callback) {
            this.itemIds = itemIds;
            this.callback = callback;
            this.path = path;
            this.pageKey = pageKey;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            // The id list becomes repeated oid parameters, and a null pageKey is dropped.
            final String url = buildApiUrl(path, userSession, "oid", itemIds, "pageKey", pageKey);
            LOG.d("flap.commentary: url=%s", url);
            try {
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(
                        FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build()).execute();
                if (response.code() != 200) {
                    response.close();
                    callback.onError("Unexpected response from flap: " + response.message());
                } else {
                    CommentaryResult result = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), CommentaryResult.class);
                    // As in ListRequest, the parsed result is handed on without a null or success
                    // check.
                    callback.onSuccess(result);
                }
            } catch (IOException e) {
                LOG.e(e);
                callback.onError("Unexpected exception: " + e);
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Creates a magazine through the shared execute path; execute returns this after submitting.
     */
    public class CreateMagazineRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private String title;
        private String description;
        private MagazineVisibility visibility;
        private String category;
        private String link;

        CreateMagazineRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public CreateMagazineRequest execute(String title, String description, MagazineVisibility visibility,
                                             String category, String link, Callback<Map<String, Object>> callback) {
            LOG.d("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, description, visibility);

            this.title = title;
            this.description = description;
            this.visibility = visibility;
            this.callback = callback;
            this.category = category;
            this.link = link;
            submit();

            return this;
        }

        @Override
        protected void run() {
            // The visibility enum is written through toString by appendParams, and null fields are
            // omitted.
            String url = buildApiUrl("/v1/curator/createMagazine", userSession,
                    "magazineVisibility", visibility,
                    "title", title,
                    "description", description,
                    "magazineCategory", category,
                    "link", link);
            LOG.d("flap.createMagazine: url=%s", url);

            FlapClient.this.execute(callback, url, this);
        }
    }

    /**
     * Deletes the magazine identified by target through the shared execute path.
     */
    public class DeleteMagazineRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private String target;

        DeleteMagazineRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public DeleteMagazineRequest execute(String target, Callback<Map<String, Object>> callback) {
            LOG.d("deleting magazine %s", target);

            this.target = target;
            this.callback = callback;
            submit();

            return this;
        }

        @Override
        protected void run() {
            String url = buildApiUrl("/v1/curator/destroyMagazine", userSession,
                    "target", target);
            LOG.d("flap.deleteMagazine: url=%s", url);

            FlapClient.this.execute(callback, url, this);
        }
    }

    /**
     * Removes an item from a magazine, sending the values captured from the item at execute time.
     */
    public class RemoveItemRequest extends ApiRequest {
        private String sourceUrl;
        private String itemId;
        private String target;
        Callback<Map<String, Object>> callback;

        RemoveItemRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public RemoveItemRequest execute(String magazineTarget, FeedItem item, Callback<Map<String, Object>> callback) {
            LOG.d("Removin item %s from magazine %s", item.title, magazineTarget);

            this.target = magazineTarget;
            this.itemId = item.getId();
            this.sourceUrl = item.getSourceURL();
            this.callback = callback;
            submit();

            return this;
        }

        @Override
        protected void run() {
            String url = buildApiUrl("/v1/social/destroy", userSession,
                    "url", sourceUrl,
                    "oid", itemId,
                    "target", target);
            LOG.d("flap.removeItemFromMagazine: url=%s", url);

            FlapClient.this.execute(callback, url, this);
        }
    }

    /**
     * Sets a magazine's cover item, or sends an empty cover value when no item is given.
     */
    private class PromoteCoverRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private String target;
        private FeedItem item;

        PromoteCoverRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public PromoteCoverRequest execute(String target, FeedItem item, Callback<Map<String, Object>> callback) {
            if (item != null && item.title != null) {
                LOG.d("promoting item %s to cover of magazine %s", item.title, target);
            }

            this.target = target;
            this.item = item;
            this.callback = callback;
            submit();
            return this;
        }

        @Override
        protected void run() {
            String url;
            if (item == null) {
                // The empty string is not null, so appendParams keeps the value and the URL ends
                // "&key=coverItemId&value=".
                url = buildApiUrl("/v1/curator/editMagazine", userSession,
                        "target", target,
                        "key", "coverItemId",
                        "value", "");
            } else {
                String imageUrl = item.getImageUrl();
                // Keys and values are listed in matching order. With an image URL the result is
                // "&key=coverItemId&key=imageURL&value=<id>&value=<image>"; without one, both
                // imageURL and its value are dropped by the same condition, leaving just the
                // coverItemId pair.
                url = buildApiUrl("/v1/curator/editMagazine", userSession,
                        "target", target,
                        "key", "coverItemId",
                        imageUrl != null, "key", "imageURL",
                        "value", item.getId(),
                        imageUrl != null, "value", imageUrl);
            }

            LOG.d("flap.editMagazine: url=%s", url);

            FlapClient.this.execute(callback, url, this);
        }
    }

    /**
     * Removes a contributor from a magazine through the shared execute path.
     */
    private class RemoveContributorRequest extends ApiRequest {
        Callback<Map<String, Object>> callback;
        private String target;
        private String contributorId;

        RemoveContributorRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public RemoveContributorRequest execute(String target, String contributorId,
                                                Callback<Map<String, Object>> callback) {
            LOG.d("remove contributor %s from %s", contributorId, target);
            this.target = target;
            this.callback = callback;
            this.contributorId = contributorId;
            submit();
            return this;
        }

        @Override
        protected void run() {
            String url = buildApiUrl("/v1/curator/removeContributor", userSession,
                    "target", target,
                    "contributorid", contributorId);
            LOG.d("flap.removeContributor: url=%s", url);

            FlapClient.this.execute(callback, url, this);
        }
    }

    /**
     * Edits several magazine fields in one call by sending repeated key parameters followed by
     * values in the same order.
     */
    class EditMagazineRequest extends ApiRequest {
        private String target;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        Callback<Map<String, Object>> callback;
        private boolean contributorsCanInvite;

        EditMagazineRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public EditMagazineRequest execute(String magazineUrl, MagazineVisibility visibility, String title,
                                           String description, String category,
                                           boolean contributorsCanInvite,
                                           Callback<Map<String, Object>> callback) {
            LOG.d("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", magazineUrl, title, description, visibility, category);
            this.target = magazineUrl;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.contributorsCanInvite = contributorsCanInvite;
            submit();
            return this;
        }

        @Override
        protected void run() {
            // The nth key pairs with the nth value, so optional description and category entries
            // are guarded by the same condition on both sides to stay aligned. With description
            // set and category null, the keys are magazineVisibility, title, description and
            // magazineContributorsCanInviteOthers, with values in that order.
            String url = buildApiUrl("/v1/curator/editMagazine", userSession,
                    "target", target,
                    "key", "magazineVisibility",
                    "key", "title",
                    description != null, "key", "description",
                    "key", "magazineContributorsCanInviteOthers",
                    category != null, "key", "magazineCategory",
                    "value", visibility,
                    "value", title,
                    description != null, "value", description,
                    "value", contributorsCanInvite,
                    category != null, "value", category);

            LOG.d("flap.editMagazine: url=%s", url);

            FlapClient.this.execute(callback, url, this);
        }
    }

    /**
     * Unlinks a service from the account. Unlike the other requests, it accepts a null callback
     * and then sends the request without reporting back.
     */
    private class RemoveServiceRequest extends ApiRequest {
        String service;
        Callback<Map<String, Object>> callback;

        RemoveServiceRequest(UserSessionManager userSession) {
            super(userSession);
        }

        public RemoveServiceRequest execute(String service, Callback<Map<String, Object>> callback) {
            this.service = service;
            this.callback = callback;
            this.submit();
            return this;
        }

        @Override
        protected void run() {
            final String url = buildApiUrl("/v1/flipboard/removeService", userSession,
                    "service", service);
            LOG.d("Flap removeService: %s", url);
            try {
                okhttp3.Response response = FlipboardManager.getInstanceOrCreate().getNetworkManager2().getHttpClient().newCall(
                        FlipboardManager.getInstanceOrCreate().getNetworkManager2().newRequestBuilder().url(url)
                                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                                .build()).execute();
                // With no callback, the reply is neither read nor reported.
                if (callback != null) {
                    if (response.code() != 200) {
                        response.close();
                        callback.onError("Unexpected response from flap: " + response.message());
                    } else {
                        Map<String, Object> json = JsonSerializer.fromJson(FlipboardManager.getInstanceOrCreate().getNetworkManager2().readResponse(response), Map.class);
                        if (json != null) {
                            if (MapUtil.getBoolean(json, "success", false)) {
                                callback.onSuccess(json);
                            } else {
                                callback.onError(MapUtil.getString(json, "errormessage", null));
                            }
                        } else {
                            callback.onError("Unexpected null response from flap");
                        }
                    }
                }
            } catch (IOException e) {
                LOG.e(e);
                if (callback != null) {
                    callback.onError("unexpected exception: " + e);
                }
            } finally {
                callback = null;
            }
        }
    }

    /**
     * Base of every request. Subclasses store their inputs and implement run, while submit moves
     * execution onto a background thread through RxJava.
     */
    public abstract static class ApiRequest implements rx.functions.Action1 {
        final UserSessionManager userSession;

        @Override
        public void call(Object request) {
            onCall((ApiRequest) request);
        }

        protected ApiRequest(UserSessionManager userSession) {
            this(userSession, false);
        }

        protected ApiRequest(UserSessionManager userSession, boolean reserved) {
            this.userSession = userSession;
        }

        protected abstract void run();

        /**
         * The argument is the same object as this, so running this request is equivalent to
         * running the one passed in.
         */
        public void onCall(ApiRequest request) {
            run();
        }

        /**
         * Emits this request on the io scheduler and subscribes this as the action, so run
         * executes on an io thread and submit returns at once; all callbacks therefore arrive on
         * that thread.
         */
        public void submit() {
            rx.Observable.just((Object) this).subscribeOn(rx.schedulers.Schedulers.io()).subscribe(this);
        }
    }
}
