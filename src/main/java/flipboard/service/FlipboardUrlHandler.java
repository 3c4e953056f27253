/*
 * Turns an incoming link or intent into in-app navigation. onCreate records where the launch came
 * from, hands the URI to handleUrlWithFlags and finishes itself, starting LaunchActivity instead
 * when the link is refused. handleUrlWithFlags first answers a few system intent actions and then
 * routes by host: source-stream story links, flipboard.com web links, flip.it short links
 * (lengthened asynchronously) and flipboard-scheme links, whose host is the action name that
 * handleFlipboardAction dispatches on. Several routes look up a Section on the current user and
 * create and save one from query parameters when it is missing. Many routes also set the manager's
 * nav-from value as a side effect.
 */
package flipboard.service;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Locale;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.MessageDialog;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.CoreInitializer;
import flipboard.createMagazine.CreateCustomMagazineActivity;
import flipboard.app.R;
import flipboard.gui.AlertHelper;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.SectionNavigator;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.model.LengthenURLResponse;
import flipboard.notifications.PushNotificationHelper;
import flipboard.remoteservice.LibraryItemNavigator;
import flipboard.toolbox.MapUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.FileUtil;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountSignIn;
import flipboard.util.Logger;
import flipboard.util.Navigation;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A simple Activity that handles flipboard:// URLs.
 */
public class FlipboardUrlHandler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialization is called before anything below reads FlipboardManager.
        CoreInitializer.initialize(this);

        Intent givenIntent = getIntent();
        Intent intent = getIntent();
        // This flag is passed through unchanged to handleUrlWithFlags and ends up as an extra on
        // the section intent for showsection links.
        boolean openedFromSeneca = intent.getBooleanExtra("opened_from_seneca", false);
        Uri data = intent.getData();

        String navFrom = null;

        // Nav-from is picked by precedence: a notification usage bundle wins, then an sstream
        // scheme, then a from query parameter, then utm_source=email, then the flipboard_nav_from
        // extra, with external_link as the default. The local value and the one stored on the
        // manager can differ, e.g. pushNotification locally versus push_notification stored.
        Bundle notificationUsage = intent.getBundleExtra("extra_notification_usage");
        if (notificationUsage != null) {
            UsageEvent eventNotification = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            eventNotification.set(UsageEvent.CommonEventData.method, "clicked");
            // Every entry of the bundle is copied onto the usage event under its own key.
            for (String key : notificationUsage.keySet()) {
                eventNotification.set(key, notificationUsage.get(key));
            }

            // A missing or zero receive time skips time_spent. Otherwise it is the elapsed
            // milliseconds, e.g. received at 10000 and clicked at 13500 gives 3500.
            long timeReceived = notificationUsage.getLong("timeReceived", 0);
            if (timeReceived > 0) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                eventNotification.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            eventNotification.submit();
            navFrom = "pushNotification";
            FlipboardManager.getInstance().setNavFrom("push_notification");
            // -1 is the default when the notification id extra is absent, and it is passed to
            // trackOpened unchanged.
            int pushId = intent.getIntExtra("extra_notification_id", -1);
            PushNotificationHelper.trackOpened(this, pushId);
        } else if (data != null && data.getScheme() != null && data.getScheme().equals("sstream")) {
            navFrom = "sstream";
            FlipboardManager.getInstance().setNavFrom("sstream");
        } else if (data != null && data.getQueryParameter("from") != null) {
            // samsung data library
            navFrom = data.getQueryParameter("from");
            // Here the local navFrom keeps the raw from value, while the manager records
            // flipboard_data_lib.
            FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
        } else if (data != null && "email".equals(data.getQueryParameter("utm_source"))) {
            navFrom = "email";
            FlipboardManager.getInstance().setNavFrom("email");
        } else {
            // Callers inside the app may pass their own nav-from in this extra; without it, the
            // launch counts as external_link.
            navFrom = intent.getStringExtra("flipboard_nav_from");
            if (navFrom == null) {
                navFrom = "external_link";
            }
            FlipboardManager.getInstance().setNavFrom(navFrom);
        }

        boolean internalLaunch;
        // Only a flipboard-scheme URI with internal=true marks an internal launch. The value is
        // parsed case-insensitively, so TRUE also counts, and a null URI never does.
        if (data != null) {
            internalLaunch = "flipboard".equals(data.getScheme()) && Boolean.parseBoolean(data.getQueryParameter("internal"));
        } else {
            internalLaunch = false;
        }

        // The internal-launch flag goes into the skipExtraParams slot. handleFlipboardAction
        // receives it as internalLaunch and uses it for the launched_by_flipboard_activity extra.
        if (!handleUrlWithFlags(this, data, navFrom, givenIntent, internalLaunch, openedFromSeneca)) {
            // We only end up here if launched with an unsupported URL, so let's launch LaunchActivity instead.
            Intent i = LaunchActivity.createIntent(this, navFrom);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        // finish runs on every path, after the target activity has been started, so this activity
        // does not remain behind it.
        finish();
    }

    /**
     * Launch a flipboard:// activity.
     *
     * @param context   a Context, typically an Activity
     * @param url       the URL to handle
     * @param navFrom   the usage code of the current view
     * @param intent    this may be null.
     * @return true if the URL was handled, false otherwise.
     */
    public static boolean handleUrl(Context context, Uri url, String navFrom, Intent intent) {
        // In-app callers always get skipExtraParams true and openedFromSeneca false, so sections
        // opened this way are marked launched_by_flipboard_activity.
        return handleUrlWithFlags(context, url, navFrom, intent, true, false);
    }

    /**
     * Returns true when an activity was started or a request was queued, and false when the caller
     * should fall back. A null url is accepted: it leads to the plain app launch at the end,
     * unless an intent action is handled first.
     */
    private static boolean handleUrlWithFlags(final Context context, final Uri url, final String navFrom, final Intent intent, boolean skipExtraParams, boolean openedFromSeneca) {
        // Opaque URIs are refused before the last URL is recorded, so the manager does not store
        // them.
        if (url != null && !url.isHierarchical()) {
            // unsupported scheme; e.g. javascript
            return false;
        }

        if (url != null) {
            FlipboardManager.getInstance().setLastUrl(url.toString());
        }
        // The user id is masked before it reaches the log.
        Logger.logFormatted(Logger.LogLevel.DEBUG, "Handle url, app user id is %s, url is %s", Logger.maskValue(5, FlipboardManager.getInstance().getCurrentUser().userId), url);

        // Intent actions are checked before the URI, so a matching action wins even when a URI is
        // also present.
        if (intent != null) {
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                // Search opens only outside first launch. During first launch a toast is shown and
                // LaunchActivity is brought up instead, and the action counts as handled either
                // way.
                if (!FlipboardManager.getInstance().isFirstLaunch()) {
                    SearchPhoneActivity.start(context, intent.getStringExtra(SearchManager.QUERY));
                } else {
                    // Show a message and offer to log in
                    AlertHelper.makeText(context,
                            StringFormatter.format(context.getString(R.string.login_alert_generic_action_msg),
                                    context.getString(R.string.flipboard_app_title)), Toast.LENGTH_SHORT).show();

                    // CLEAR_TOP together with SINGLE_TOP reuses an existing LaunchActivity rather
                    // than stacking a new one.
                    Intent firstIntent = new Intent(context, LaunchActivity.class);
                    firstIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    firstIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(firstIntent);
                }
                return true;
            }
            if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(intent.getAction())) {
                // Offer options for reducing cellular data usage
                Navigation.openSettingsAt(context, 0, "pref_reduce_data");
                return true;
            }
            if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(android.app.Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                // Offer to set Flipboard notification preferences
                Navigation.openSettings(context, 1);
                return true;
            }
        }

        // An empty or missing host, as with a bare scheme or a null url, skips all routing and
        // goes to the app launch in the else branch.
        if (url != null && url.getHost() != null && url.getHost().length() != 0) {
            // Story links from the source stream: the last path segment is the item id. The
            // section to open comes from item_section_id, falling back to source, and with neither
            // the link is refused.
            if (url.getScheme().equals("sstream") && url.getHost() != null && url.getHost().equals("storyitem")) {
                Logger.logFormatted(Logger.LogLevel.DEBUG, "Handle url from sstream/fliplib: %s", url.toString());

                String itemId = url.getLastPathSegment();

                // This is the section that sstream wants us to open, usually a virtual section
                String sstreamSectionId = url.getQueryParameter("source");

                // This should always be the actual section id within Flipboard, if it's Flipboard item
                // If it's not specified, assume this is a virtual item that we need to launch.
                String sectionId = url.getQueryParameter("item_section_id");

                String flipboardItemSectionId;
                if (sectionId != null) {
                    flipboardItemSectionId = sectionId;
                  } else {
                    flipboardItemSectionId = sstreamSectionId;
                }
                if (flipboardItemSectionId == null) {
                    return false;
                }

                // An unknown section is created from the title, imageURL and private parameters
                // and saved on the user. private is true only for the exact lowercase string true.
                Section sstreamSection = FlipboardManager.getInstance().getCurrentUser().getSectionById(flipboardItemSectionId);

                if (sstreamSection == null) {
                    sstreamSection = new Section(flipboardItemSectionId,
                            null,
                            url.getQueryParameter("title"),
                           "twitter",
                            url.getQueryParameter("imageURL"),
                           "true".equals(url.getQueryParameter("private")));
                    FlipboardManager.getInstance().getCurrentUser().saveSection(sstreamSection);
                }

                Intent sstreamDetailIntent = Navigation.createDetailIntent(context, itemId,
                        flipboardItemSectionId, false, navFrom);
                // On this route launched_by_flipboard_activity is always true, whatever flags the
                // caller passed.
                sstreamDetailIntent.putExtra("section_fetch_new", true);
                sstreamDetailIntent.putExtra("extra_launched_by_sstream", true);
                sstreamDetailIntent.putExtra("launched_by_flipboard_activity", true);

                // handle sections
                if (!flipboardItemSectionId.equals(sstreamSectionId)) {
                    sstreamDetailIntent.putExtra("extra_origin_section_id", sstreamSectionId);

                    String sectionTitle = url.getQueryParameter("section_title");
                    String title = url.getQueryParameter("title");
                    if (title != null) {
                        sstreamDetailIntent.putExtra("extra_flipboard_button_title", title);
                    }

                    // The via-section title falls back from section_title, to title, to the
                    // content guide string.
                    if (sectionTitle == null) {
                        if (title != null) {
                            sectionTitle = title;
                        } else {
                            sectionTitle = context.getString(R.string.content_guide_title);
                        }
                    }

                    Section viaSection = FlipboardManager.getInstance().getCurrentUser().getSectionById(sstreamSectionId);
                    if (viaSection == null) {
                        viaSection = new Section(sstreamSectionId,
                                null,
                                sectionTitle,
                                "flipboard",
                                url.getQueryParameter("imageURL"),
                                "true".equals(url.getQueryParameter("private")));
                        FlipboardManager.getInstance().getCurrentUser().saveSection(viaSection);
                    }
                }

                context.startActivity(sstreamDetailIntent);
                // Nav-from is overwritten to sstream after the start, regardless of what onCreate
                // set.
                FlipboardManager.getInstance().setNavFrom("sstream");
                return true;
            }

            String host = url.getHost();
            // Any host ending in flipboard.com is handled here. Hosts starting with accounts are
            // refused, so they reach the fallback.
            if (host != null && host.endsWith("flipboard.com")) {
                String path = url.getPath();
                if (host.startsWith("accounts")) {
                    return false;
                }
                // Share links open the native share screen with the url parameter as the shared
                // text; a missing url parameter is passed on as null.
                if (path.startsWith(context.getString(R.string.share_link_path_prefix))) {
                    // open share links in a native share activity
                    String shareUrl = url.getQueryParameter("url");
                    Intent shareIntent = new Intent(context, ShareActivity.class);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                    shareIntent.putExtra("flipboard.extra.navigating.from", "detail");
                    context.startActivity(shareIntent);
                    return true;
                } else if (path.startsWith(context.getString(R.string.email_campaign_path_prefix)) || path.startsWith(context.getString(R.string.flemail_campaign_path_prefix))) {
                    if (url.getQueryParameter("section_url") != null) {
                        String sectionUrl = url.getQueryParameter("section_url");
                        Logger.forName("urlhandler").debug("section_url: %s", sectionUrl);

                        String catergory = url.getQueryParameter("utm_medium");
                        String part = url.getQueryParameter("part");
                        String position = url.getQueryParameter("position");
                        String subPart = url.getQueryParameter("sub_part");
                        // target_id joins the parts that are present with slashes: part=top,
                        // position=3, sub_part=b gives top/3/b, and position alone gives /3.
                        StringBuilder stringBuilder = new StringBuilder();
                        if (part != null) {
                            stringBuilder.append(part);
                        }
                        if (position != null) {
                            stringBuilder.append("/").append(position);
                        }
                        if (subPart != null) {
                            stringBuilder.append("/").append(subPart);
                        }

                        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                                .set(UsageEvent.CommonEventData.type, catergory)
                                .set(UsageEvent.CommonEventData.target_id, stringBuilder.toString())
                                .set(UsageEvent.CommonEventData.url, sectionUrl)
                                .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                                .submit();

                        if (sectionUrl.startsWith("flipboard://")) {
                            return handleUrlWithFlags(context, Uri.parse(sectionUrl), navFrom, intent, skipExtraParams, openedFromSeneca);
                        }
                    }
                } else {
                    // let the server resolve any other flipboard.com link
                    SectionNavigator.forUrl("resolve/flipboard/url/" + FileUtil.urlEncode(url.toString())).navigate(context, navFrom);
                    return true;
                }
            }

            // Short links are lengthened over the network. true is returned at once, and the
            // outcome, including failure, is dealt with in resolveShortUrl.
            if (host != null && host.equalsIgnoreCase("flip.it")) {
                resolveShortUrl(context, url.toString(), navFrom, intent);
                return true;
            }

            if ("flipboard".equalsIgnoreCase(url.getScheme())) {
                return handleFlipboardAction(host, context, url, navFrom, intent, skipExtraParams, openedFromSeneca);
            } else {
                Logger.main.warn("not a flipboard:// scheme; %s", url);
                return false;
            }
        } else {
            // Launch the app from scratch, e.g. "flipboard://"
            Intent flipboardIntent = LaunchActivity.createIntent(context, navFrom);
            // NEW_TASK is needed because the context may not be an Activity. CLEAR_TOP drops
            // anything above an existing LaunchActivity.
            flipboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            flipboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A confirmedEmailAddress parameter that MapUtil.isEmpty reports as not empty is
            // forwarded to LaunchActivity, and it suppresses the continueLaunch step below.
            boolean hasConfirmedEmail = false;
            if (url != null) {
                String confirmedEmail = url.getQueryParameter("confirmedEmailAddress");
                if (!MapUtil.isEmpty(confirmedEmail)) {
                    hasConfirmedEmail = true;
                    flipboardIntent.putExtra("confirmedEmailAddress", confirmedEmail);
                }
            }
            context.startActivity(flipboardIntent);

            // continueLaunch needs an Activity, so it is skipped for other contexts. It is queued
            // through the manager's post rather than run inline, after startActivity has been
            // called.
            if (!hasConfirmedEmail && context instanceof Activity) {
                final Activity activity = (Activity) context;
                FlipboardManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        Navigation.continueLaunch(activity, navFrom);
                    }
                });
            }

            return true;
        }
    }

    /**
     * Lengthens a short link and opens the result. The request runs on the I/O scheduler and
     * results are delivered on the main thread, so the alert and navigation calls run there.
     */
    private static void resolveShortUrl(final Context context, String shortUrl, final String navFrom, final Intent intent) {
        FlipboardManager.getInstance().getFlapClient()
                .lengthenUrl(shortUrl)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .compose(FlipboardManager.getInstance().getNetworkUtil().withTag("lengthen url"))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new EmptySubscriber<LengthenURLResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        AlertHelper alert = new AlertHelper(context);
                        alert.setText(R.string.compose_url_shorten_error);
                        alert.show();
                    }

                    @Override
                    public void onNext(LengthenURLResponse response) {
                        // A response that fails Navigation.isValidLengthenResponse is routed
                        // through onError, so the user sees the same shorten-error alert as for a
                        // network failure.
                        if (Navigation.isValidLengthenResponse(response)) {
                            LengthenURLResponse.Result result = response.result;
                            Navigation.openLengthenResult(context, result, navFrom, intent);
                        } else {
                            onError(new RuntimeException());
                        }
                    }
                });
    }

    /**
     * Dispatches on the host of a flipboard-scheme link. The host is lowercased with Locale.ROOT,
     * so matching ignores case and does not depend on the device locale. Unknown actions return
     * false, which makes onCreate fall back to LaunchActivity. Several branches cast context to
     * Activity and so require one.
     */
    private static boolean handleFlipboardAction(String action, final Context context, Uri uri, String navFrom, Intent intent, boolean internalLaunch, boolean openedFromSeneca) {
        switch (action.toLowerCase(Locale.ROOT)) {
            case "showhomefeed":
                Navigation.openHomeFeed(context, navFrom);
                return true;
            case "showsection": {
                Logger.forName("urlhandler").info("Launching section from flipboard:// link: " + uri);
                Logger.logFormatted(Logger.LogLevel.DEBUG, "Handle url open section from flipboard:// link: %s", uri);
                // The section id is the path without its leading slash. A path of length 0 or 1
                // has no id and is refused.
                String path = uri.getPath();
                if (path.length() <= 1) {
                    // invalid flipboard:// URI
                    Logger.main.warn("Bad flipboard URI: uri=%s", uri);
                    return false;
                }
                // When back is present, its URL is navigated to before the section itself, and it
                // also sets launched_by_flipboard_activity below.
                String trackingInfo = uri.getQueryParameter("back");
                String sectionId = path.substring(1);
                String query = null;
                {
                    // break query out of the URL manually
                    int queryIndex = sectionId.indexOf('?');
                    // getPath is already decoded, so an encoded question mark in the path shows up
                    // here: abc?x=1 gives sectionId abc, while query keeps the whole string
                    // abc?x=1.
                    if (queryIndex != -1) {
                        query = sectionId;
                        sectionId = sectionId.substring(0, queryIndex);
                    }
                }

                String feedType = uri.getQueryParameter("feedType");
                Section section;

                // A new section's title prefers the section_title extra over the title parameter.
                // An existing section is reused untouched, apart from the fetch path below.
                section = FlipboardManager.getInstance().getCurrentUser().getSectionById(sectionId);
                if (section == null) {
                    String sectionTitle;
                    if (intent != null) {
                        sectionTitle = intent.getStringExtra("section_title");
                    } else {
                        sectionTitle = null;
                    }

                    String title = sectionTitle != null ? sectionTitle : uri.getQueryParameter("title");
                    section = new Section(
                            sectionId,
                            feedType,
                            title,
                            "flipboard",
                            uri.getQueryParameter("imageURL"),
                            "true".equals(uri.getQueryParameter("private")));
                    FlipboardManager.getInstance().getCurrentUser().saveSection(section);
                }

                // The whole id-plus-query string becomes the fetch path, and the last fetch time
                // is reset to 0 alongside it.
                if (query != null) {
                    section.setFetchPath(query);
                    section.setLastFetchTime(0);
                }

                boolean samsungLaunch;
                {
                    // The launch counts as partner-originated when the apiPartner extra names the
                    // expected partner with apiVersion 2, or, without that extra, when the section
                    // id contains sstreamitem. Any non-null apiPartner sets nav-from to
                    // flipboard_data_lib, even if the match fails.
                    String apiPartner = null;
                    if (intent != null) {
                        // Samsung Data Lib
                        apiPartner = intent.getStringExtra("apiPartner");
                        int apiVersion = intent.getIntExtra("apiVersion", 0);
                        if (apiPartner != null) {
                            samsungLaunch = apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2;
                            FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
                        } else {
                            samsungLaunch = sectionId.contains("sstreamitem");
                        }
                        Logger.logFormatted(Logger.LogLevel.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                    } else {
                        samsungLaunch = false;
                    }

                    // Handle MyMagazine opening
                    if (apiPartner == null) {
                        // This runs only when no apiPartner extra was read, which includes a null
                        // intent. A matching from parameter also forces the flag to true.
                        String referrer = uri.getQueryParameter("from");
                        if (referrer != null && referrer.equals("samsung_my_magazine")) {
                            FlipboardManager.getInstance().setNavFrom("flipboard_data_lib");
                            samsungLaunch = true;
                        }
                    }
                }

                if (trackingInfo != null) {
                    // handle "back" tracking info
                    SectionNavigator.forUrl(trackingInfo).navigate(context, "single_item_back");
                }

                final boolean launchedFromSamsung = samsungLaunch;
                // The callback adds three extras to the section intent.
                // launched_by_flipboard_activity is true when the caller flagged an internal
                // launch or a back URL was given.
                SectionNavigator.forSection(section).navigate(context, navFrom, -1, false, new Function1<Intent, Unit>() {
                    @Override
                    public Unit invoke(Intent o) {
                        o.putExtra("opened_from_seneca", openedFromSeneca);
                        o.putExtra("extra_launched_from_samsung", launchedFromSamsung);
                        o.putExtra("launched_by_flipboard_activity", internalLaunch || trackingInfo != null);
                        return null;
                    }
                });
                // During first launch a preference flag is written with commit, which is
                // synchronous, so it is stored before this method returns.
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    // If user hasn't logged in, and FlipboardUrlHandler launches an item from smart link, show message to user
                    Logger.logFormatted(Logger.LogLevel.DEBUG, "Handle url: opened section but still in first launch mode");
                    FlipboardManager.getInstance().getPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                }
                return true;
            }
            case "openurl":
                // openurl hands the url parameter to any app that can view it; a missing parameter
                // refuses the link.
                String uriToOpen = uri.getQueryParameter("url");
                if (uriToOpen == null) {
                    return false;
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriToOpen)));
                return true;
            case "addsection":
                return addSection(context, uri);
            case "authorize":
                Navigation.openAuthorize(context, uri, "app_link");
                return true;
            case "showprofile":
                // Before sign-in, profile links go to the home screen instead, brought to the
                // front if it already exists.
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    // open toc if not logged in
                    Intent tocIntent = Navigation.getHomeIntent(context);
                    tocIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(tocIntent);
                    return true;
                }
                Navigation.openProfile((Activity) context, navFrom);
                return true;
            case "shownotificationsettings":
                // Settings are opened twice, with 0 and then 1, so two screens are started in that
                // order.
                Navigation.openSettings(context, 0);
                Navigation.openSettings(context, 1);
                return true;
            case "showtoc":
                Navigation.openToc((Activity) context, navFrom);
                return true;
            case "showcontentguide":
                Navigation.openContentGuide((Activity) context, navFrom);
                return true;
            case "showfriendfinder":
                Navigation.openFindFriends(context, FlipboardManager.getInstance().getCurrentUser().userId, "app_link");
                return true;
            case "showconnectsocial":
                Navigation.openToc((Activity) context, navFrom);
                return true;
            case "showsearch":
                SearchPhoneActivity.start(context, uri.getQueryParameter("term"));
                return true;
            case "showsignin": {
                // A sign-in link without a service is refused. subscribe is set only for a
                // case-insensitive true, and from defaults to usageSocialLoginOriginUrl.
                String service = uri.getQueryParameter("service");
                boolean isSubscribe = "true".equalsIgnoreCase(uri.getQueryParameter("subscribe"));
                if (service == null) {
                    Logger.main.warn("No service launching sign in activity: uri=%s", uri);
                    return false;
                }

                Intent signInIntent = new Intent(context, ServiceLoginActivity.class);
                signInIntent.putExtra("service", service);
                String from = uri.getQueryParameter("from");
                signInIntent.putExtra("extra_usage_login_opened_from", from != null ? from : "usageSocialLoginOriginUrl");
                if (isSubscribe) {
                    signInIntent.putExtra("subscribe", true);
                }
                // Special case: when opened from the end of an article, close the detail activity
                if ("nytimes".equalsIgnoreCase(service) && "flipmagEndOfArticleHTML".equalsIgnoreCase(uri.getQueryParameter("from")) && context instanceof DetailActivity) {
                    ((Activity) context).finish();
                }
                // An optional token is forwarded as a separate extra.
                String token = uri.getQueryParameter("token");
                if (token != null) {
                    signInIntent.putExtra("extra_query_parameter_token", token);
                }
                context.startActivity(signInIntent);
                return true;
            }
            case "showsignup":
                // Order matters here. The first-launch redirect to home is skipped when isBoxer is
                // true, a pending account resumes account creation next, and only otherwise does
                // the sign-up screen open.
                if (FlipboardManager.getInstance().isFirstLaunch() && !FlipboardManager.getInstance().isBoxer()) {
                    // open toc if not logged in
                    Intent tocIntent = Navigation.getHomeIntent(context);
                    tocIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(tocIntent);
                    return true;
                }
                if (AccountSignIn.hasPendingAccount()) {
                    // resume account creation
                    AccountLoginActivity.startFromBriefing(context, false, false, "push_notification", new MessageDialog(null));
                    return true;
                }
                Navigation.openSignUp(context, navFrom);
                return true;
            case "showlibraryitem": {
                String category = uri.getQueryParameter("category");
                String locale = uri.getQueryParameter("locale");
                String contentType = uri.getQueryParameter("contentType");
                String itemId = uri.getQueryParameter("itemId");
                return LibraryItemNavigator.openLibraryItem(context, category, locale, contentType, itemId);
            }
            case "showfindpassion":
            case "showtopicpicker": {
                // Both actions open the board-creation carousel, on phone layouts only. Elsewhere
                // they return false, and onCreate falls back.
                if (FlipboardManager.getInstance().isPhoneLayout()) {
                    context.startActivity(HomeCarouselActivity.buildIntent(context, navFrom,
                            new HomeCarouselActivity.CarouselTarget.CreateBoardTarget()));
                    return true;
                }
                return false;
            }
            case "showcreategroupmagazine": {
                String queryParameterRootTopicId = uri.getQueryParameter("rootTopicId");
                String queryParameterTitle = uri.getQueryParameter("title");
                String originSectionId = null;
                if (intent != null) {
                    originSectionId = intent.getStringExtra("extra_origin_section_id");
                }
                // Without an origin section the home feed is opened first, so the magazine creator
                // starts on top of it.
                if (originSectionId == null) {
                    Navigation.openHomeFeed(context, navFrom);
                }
                CreateCustomMagazineActivity.Companion.launch((Activity) context,
                        CreateCustomMagazineActivity.MagazineType.GroupMagazine, false, navFrom, 1338,
                        queryParameterRootTopicId, queryParameterTitle, originSectionId);
                return true;
            }
            case "showverifyemail":
                // The header is requested before the profile opens.
                ConfirmEmailHeaderView.requestShow();
                Navigation.openProfile((Activity) context, navFrom);
                return true;
        }
        return false;
    }

    /**
     * Adds and follows the section named by the path, using the same path rule as showsection. A
     * section the user already has is not added again, yet true is still returned and the
     * following message is still shown. The message needs a FlipboardActivity and is skipped for
     * other contexts.
     */
    public static boolean addSection(Context context, Uri url) {
        Logger.forName("urlhandler").info("Add section from flipboard:// link: " + url);
        String path = url.getPath();
        if (path.length() <= 1) {
            // invalid flipboard:// URI
            Logger.main.warn("Bad flipboard URI: uri=%s", url);
            return false;
        }
        String sectionId = path.substring(1);
        if (FlipboardManager.getInstance().getCurrentUser().getSectionById(sectionId) == null) {
            Section section = new Section(
                    sectionId,
                    null,
                    url.getQueryParameter("title"),
                    "flipboard",
                    url.getQueryParameter("imageURL"),
                    "true".equals(url.getQueryParameter("private")));
            // from defaults to app_link for the follow call.
            String from = url.getQueryParameter("from");
            FlipboardManager.getInstance().getCurrentUser().addSectionAndFollow(section,
                    true,
                    true,
                    from != null ? from : "app_link",
                    null,
                    null);
        }
        if (context instanceof FlipboardActivity) {
            AlertHelper.showMessage((FlipboardActivity) context,
                    context.getResources().getString(R.string.following_title));
        }
        return true;
    }
}
