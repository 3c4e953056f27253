package flipboard.service;

import android.content.Context;
import flipboard.fcm.FcmManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.firebase.analytics.FirebaseAnalytics;

import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FirstRunSection;
import flipboard.model.UserInfo;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.EventSource;
import flipboard.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

/**
 * The app's central singleton: context and preferences, the current user session, the API
 * clients, the network manager, threads, the SQLite database and device facts. Created and
 * initialized once by CoreInitializer.
 */
public class FlipboardManager extends EventSource<FlipboardManager, FlipboardManager.Message, Object> {
    public static FlipboardManager instance;

    /**
     * False on builds for devices where subscriptions may not be offered.
     */
    public static boolean isStandardDevice = true;

    public static boolean skipSavedCredentials;

    public static final String PREFS_NAME = "flipboard_settings";
    private static final String DB_NAME = "flipboard.db";
    private static final String PREF_CURRENT_UID = "current_uid";
    private static final String PREF_FIRST_LAUNCH = "first_launch";
    private static final String PREF_TUUID = "tuuid";

    public enum NavigationMode {HOME_CAROUSEL, TABLET_TOC}

    public enum AccountResult {SUCCEEDED, FAILED_WITH_MESSAGE}

    public enum LoginResult {SUCCEEDED, OFFLINE, MAINTENANCE, ACCOUNT_DISABLED, WRONG_CREDENTIALS, FAILED}

    /**
     * What observers hear about the app's own account: it was created, its profile was updated, or
     * a user logged in to it.
     */
    public enum Message {FLIPBOARD_ACCOUNT_CREATED, FLIPBOARD_ACCOUNT_UPDATED, FLIPBOARD_ACCOUNT_LOGGED_IN}

    /**
     * What crash and usage reports say the user was last looking at.
     */
    public static class CrashInfo {
        public String lastSectionId;
        public String lastItemId;
        public String lastItemSourceUrl;
        public String lastEnteredScreen;
        public String lastUrl;
    }

    public final Logger logger = Logger.getLogger("flipboard");

    private final Context appContext;
    private final Handler mainHandler;
    private final Thread mainThread;
    private final SharedPreferences prefs;
    private final NetworkManager networkManager;
    private final Database database;
    private final Object dbLock = new Object();
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final Timer timer = new Timer("flipboard", true);
    private final CrashInfo crashInfo = new CrashInfo();
    private final List<FirstRunSection> firstRunSections = new ArrayList<FirstRunSection>();
    private android.os.Bundle pendingBundle;

    private UserSessionManager currentUser;
    private FlapService flapClient2;
    private FlapClient flapApi;
    private String udid;
    private String launchSource;
    private String navFrom;
    private boolean refreshPending;

    public FlipboardManager(Context context, Handler mainHandler, Thread mainThread, OkHttpClient httpClient) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.mainHandler = mainHandler;
        this.mainThread = mainThread;
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        instance = this;
        this.networkManager = new NetworkManager(appContext, httpClient);
        this.database = new Database(appContext);
    }

    /**
     * Creates the clients and loads the stored user session ("0", the unregistered user, when
     * there is none).
     */
    public void initialize() {
        instance = this;
        // Foreground/background and resumed-activity events come from the application's lifecycle.
        flipboard.toolbox.AppStateHelper.INSTANCE.init((android.app.Application) appContext.getApplicationContext());
        flapClient2 = new ModelFactory().invoke();
        flapApi = new FlapClient(appContext);
        currentUser = new UserSessionManager(prefs.getString(PREF_CURRENT_UID, "0"));
        runReadyTasks();
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    public static FlipboardManager getInstanceOrCreate() {
        if (instance == null) {
            throw new IllegalStateException("FlipboardManager is created by CoreInitializer.initialize");
        }
        return instance;
    }

    // Context and preferences

    public Context getAppContext() {
        return appContext;
    }

    public Resources getResources2() {
        return appContext.getResources();
    }

    public SharedPreferences getSharedPrefs() {
        return prefs;
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public Logger getLogger() {
        return logger;
    }

    // Users and clients

    public UserSessionManager getCurrentUser() {
        return currentUser;
    }

    public UserSessionManager getUser() {
        return currentUser;
    }

    public UserSessionManager getUserSession() {
        return currentUser;
    }

    /**
     * Makes the given session current and remembers its uid for the next start. The previous
     * session sends what it has pending, or has its data removed.
     */
    public void switchUser(UserSessionManager user) {
        UserSessionManager previous = currentUser;
        currentUser = user;
        prefs.edit().putString(PREF_CURRENT_UID, user.userId).apply();
        if (previous != null && previous != user) {
            previous.flushPendingOrRemove();
            FcmManager.INSTANCE.onUserChanged(user, previous);
        }
    }

    /**
     * A session got its uid from the server; the current one is remembered under it.
     */
    public void onUidAssigned(UserSessionManager user) {
        if (user == currentUser) {
            prefs.edit().putString(PREF_CURRENT_UID, user.userId).apply();
        }
    }

    public void onUserStateLoaded(UserSessionManager user) {
        logger.info("user state loaded for %s: revision %d", user.userId, user.getRevision());
    }

    /**
     * Deletes everything stored for a user who is no longer current.
     */
    public void removeUserData(final UserSessionManager user) {
        for (String table : new String[]{"userstate", "sections", "accounts", "magazines"}) {
            runDbTransaction(table, true, new DatabaseHandler() {
                @Override
                protected void run() {
                    deleteRows("uid = ?", new String[]{user.userId});
                }
            });
        }
    }

    /**
     * Sections added from the server's state have no items yet; they are marked for a refresh.
     */
    public void updateSections(List<Section> sections) {
        for (Section section : sections) {
            section.setDirty(true);
        }
    }

    private volatile boolean accountUpdating;

    /** Whether an account update is on its way to the server. */
    public boolean isBusy() {
        return accountUpdating;
    }

    /**
     * Sends the user's new profile (full name, description, avatar URL, username) to the server.
     * The listener hears SUCCEEDED with the server's UserInfo, or FAILED_WITH_MESSAGE with the
     * server's message (null when the request itself failed), on a background thread; observers
     * then hear FLIPBOARD_ACCOUNT_UPDATED.
     */
    public void updateAccount(String fullName, String description, String imageUrl, String username, final EventListener<FlipboardManager, AccountResult, Object> listener) {
        accountUpdating = true;
        flapClient2.getApi().updateUserProfile(fullName, imageUrl, description, username, false)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new rx.Subscriber<UserInfo>() {
                    @Override
                    public void onNext(UserInfo userInfo) {
                        accountUpdating = false;
                        if (userInfo.success) {
                            listener.onEvent(FlipboardManager.this, AccountResult.SUCCEEDED, userInfo);
                            notifyObservers(Message.FLIPBOARD_ACCOUNT_UPDATED, userInfo);
                        } else {
                            listener.onEvent(FlipboardManager.this, AccountResult.FAILED_WITH_MESSAGE, userInfo.errormessage);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        accountUpdating = false;
                        listener.onEvent(FlipboardManager.this, AccountResult.FAILED_WITH_MESSAGE, null);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    /**
     * Keeps a section's loaded items on disk, written in the background.
     */
    public void cacheSectionItems(final Section section, List<FeedItem> items) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                flipboard.io.ItemCache.saveItems(section, false);
            }
        });
    }

    /**
     * Whom to tell about account events (e.g. FLIPBOARD_ACCOUNT_CREATED).
     */
    public EventSource<FlipboardManager, Message, Object> getObservers() {
        return this;
    }

    /**
     * The sections the current user follows.
     */
    public List<Section> getSectionList() {
        return currentUser.sections;
    }

    /**
     * Fetches the social activity of the given item ids in the background and hands the result to
     * the handler on that thread; a failed request is only logged.
     */
    public void loadCommentary(List<String> oids, final kotlin.jvm.functions.Function1<flipboard.model.CommentaryResult, Unit> handler) {
        flapClient2.getApi().commentary(oids, false)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new rx.functions.Action1<flipboard.model.CommentaryResult>() {
                    @Override
                    public void call(flipboard.model.CommentaryResult result) {
                        handler.invoke(result);
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        logger.warning("commentary failed: %s", e);
                    }
                });
    }

    /**
     * Signs in with the app's own account. The listener hears the result on the main thread,
     * after the session of the signed-in user has synced.
     *
     * @param isLogin whether this replaces the current account (a login) rather than adding to it
     */
    public void login(String username, String password, boolean isLogin, final EventListener<FlipboardManager, LoginResult, Object> listener) {
        if (!networkManager.isConnected()) {
            notifyLogin(listener, LoginResult.OFFLINE, null);
            return;
        }
        flapApi.login(currentUser, username, password, isLogin, new FlapClient.LoginCallback() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                loginWithUserInfo(userInfo, listener);
            }

            @Override
            public void onError(int errorCode, int errorReason, String message) {
                // 1100 is the client's own code: maintenance (418) or no usable reply
                LoginResult result = errorCode != 1100 ? LoginResult.WRONG_CREDENTIALS
                        : "Down for maintenance".equals(message) ? LoginResult.MAINTENANCE : LoginResult.FAILED;
                notifyLogin(listener, result, message);
            }
        });
    }

    private void notifyLogin(final EventListener<FlipboardManager, LoginResult, Object> listener, final LoginResult result, final Object extra) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onEvent(FlipboardManager.this, result, extra);
            }
        });
    }

    /**
     * Makes the user the server answered with the current user (a new session when the uid
     * differs), stores its accounts and magazines, and syncs its state.
     */
    public void loginWithUserInfo(final UserInfo userInfo, final EventListener<FlipboardManager, LoginResult, Object> listener) {
        UserInfo info = userInfo.userInfo != null ? userInfo.userInfo : userInfo;
        String uid = String.valueOf(info.userid);
        UserSessionManager user = currentUser;
        if (!uid.equals(user.userId)) {
            if (!user.isRegistered()) {
                user.setUid(uid);
            } else {
                user = new UserSessionManager(uid);
                switchUser(user);
            }
        }
        user.privateProfile = info.privateProfile;
        user.setServices(info.myServices, info.myReadLaterServices);
        user.setMagazines(info.magazines);
        user.sync();
        runAfterSync(new Runnable() {
            @Override
            public void run() {
                FcmManager.INSTANCE.onUserLogin(currentUser);
                listener.onEvent(FlipboardManager.this, LoginResult.SUCCEEDED, userInfo);
                notifyObservers(Message.FLIPBOARD_ACCOUNT_LOGGED_IN, userInfo);
            }
        });
    }

    /**
     * Completes a new account with its profile: full name, avatar, description and username (the
     * server makes one up when none is given). Emits the server's answer; a refusal is an error.
     */
    public rx.Observable<UserInfo> createAccount(String fullName, String imageUrl, String description, String username) {
        return flapClient2.getApi().updateUserProfile(fullName, imageUrl, description, username, username == null || username.isEmpty())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .flatMap(new rx.functions.Func1<UserInfo, rx.Observable<UserInfo>>() {
                    @Override
                    public rx.Observable<UserInfo> call(UserInfo userInfo) {
                        if (!userInfo.success) {
                            return rx.Observable.error(new RuntimeException(userInfo.errormessage));
                        }
                        UserInfo info = userInfo.userInfo != null ? userInfo.userInfo : userInfo;
                        currentUser.setServices(info.myServices, info.myReadLaterServices);
                        return rx.Observable.just(userInfo);
                    }
                });
    }

    /** The URL to open for a page of the app's server (relative URLs are on the server). */
    public String getProxyUrl(String url) {
        String base = Prefs.get().getString("server_baseurl", null);
        return url == null || url.contains("://") || base == null ? url : okhttp3.HttpUrl.parse(base).resolve(url).toString();
    }

    /**
     * Signs the current user out of a connected service: the server drops it, then the account
     * goes from the accounts table.
     */
    public void logout(final String service) {
        final UserSessionManager user = currentUser;
        flapApi.removeService(user, service, new FlapClient.Callback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                Account account = user.getAccount(service);
                if (account != null) {
                    user.removeAccounts(java.util.Collections.singletonList(account));
                }
            }

            @Override
            public void onError(String errorMessage) {
                logger.warn("logout of %s failed: %s", service, errorMessage);
            }
        });
    }

    /**
     * Runs the task on the main thread once the current user's running sync has ended (either
     * way), or right away when none is running.
     */
    public void runAfterSync(final Runnable task) {
        if (!currentUser.isSyncing()) {
            post(task);
            return;
        }
        currentUser.addSyncCallback(new EventListener<UserSessionManager, UserSessionManager.ServiceEventType, Object>() {
            @Override
            public void onEvent(UserSessionManager user, UserSessionManager.ServiceEventType type, Object arg) {
                if (type == UserSessionManager.ServiceEventType.SYNC_SUCCEEDED || type == UserSessionManager.ServiceEventType.SYNC_FAILED) {
                    runOnUiThread(task);
                }
            }
        });
    }

    public FlapService getFlapClient2() {
        return flapClient2;
    }

    public FlapService getFlapClient() {
        return flapClient2;
    }

    public FlapService getFlap() {
        return flapClient2;
    }

    public FlapService getApi() {
        return flapClient2;
    }

    public FlapClient getFlapApi() {
        return flapApi;
    }

    public NetworkManager getNetworkManager2() {
        return networkManager;
    }

    /** Fetches and keeps the social activity (likes, comments) of items. */
    private final ActivityCache activityFetcher = new ActivityCache();

    public ActivityCache getActivityFetcher2() {
        return activityFetcher;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public NetworkManager getNetworkUtil() {
        return networkManager;
    }

    // Threads

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    public void runOnUiThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public void post(Runnable r) {
        mainHandler.post(r);
    }

    public void postDelayed(long delayMs, Runnable r) {
        mainHandler.postDelayed(r, delayMs);
    }

    public void runDelayed(long delayMs, Runnable r) {
        mainHandler.postDelayed(r, delayMs);
    }

    public void runInBackground(Runnable r) {
        background.execute(r);
    }

    public Timer getTimer() {
        return timer;
    }

    // Database

    public void runDbTransaction(String table, DatabaseHandler handler) {
        runDbTransaction(table, true, handler);
    }

    /**
     * Runs the handler on the calling thread against the given table, one handler at a time.
     *
     * @param transaction whether the handler's writes are committed together
     */
    public void runDbTransaction(String table, boolean transaction, DatabaseHandler handler) {
        synchronized (dbLock) {
            SQLiteDatabase db = database.getWritableDatabase();
            if (transaction) {
                db.beginTransaction();
            }
            try {
                handler.execute(db, table);
                if (transaction) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (transaction) {
                    db.endTransaction();
                }
            }
        }
    }

    private static class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE userstate (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE sections (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, pos INTEGER, descriptor BLOB, items BLOB, sectionId TEXT, title TEXT, service TEXT, image TEXT, remoteId TEXT, unreadRemoteId TEXT, private INTEGER, tocItem BLOB, metaData BLOB)");
            db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, descriptor BLOB, metaData BLOB, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile BLOB)");
            db.execSQL("CREATE TABLE magazines (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, contributor INTEGER, descriptor BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // Config

    /**
     * A config file from the server, read from its saved copy until a fresh one arrives.
     */
    public ConfigFile loadFile(String name) {
        return new ConfigFile(name);
    }

    /** The served config of the service [name]; one not served (yet) is a local config with only its id. */
    public ConfigService getConfigService(String name) {
        ConfigService service = ConfigServiceRegistry.getServicesById().get(name);
        if (service == null) {
            service = new ConfigService();
            service.id = name;
        }
        return service;
    }

    public ConfigService findConfigService(String name) {
        return getConfigService(name);
    }

    /**
     * Fills the app's placeholders in service HTML from the server.
     */
    public String processHtml(String html) {
        if (html == null) {
            return null;
        }
        return html.replace("{appName}", appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()))
                .replace("{deviceType}", getDeviceType());
    }

    // First launch

    public boolean isFirstLaunch() {
        return prefs.getBoolean(PREF_FIRST_LAUNCH, true);
    }

    public void beginFirstLaunch() {
        prefs.edit().putBoolean(PREF_FIRST_LAUNCH, true).apply();
    }

    public void clearFirstLaunch() {
        prefs.edit().putBoolean(PREF_FIRST_LAUNCH, false).apply();
        firstRunSections.clear();
    }

    public Collection<FirstRunSection> getFirstRunSections() {
        return firstRunSections;
    }

    /** Extras (of a link that opened the app) kept to act on after the first launch; null drops them. */
    public void setPendingBundle(android.os.Bundle bundle) {
        pendingBundle = bundle;
    }

    /**
     * Phones pick topics in the topic picker; the default sections then come from its config.
     */
    public boolean skipsTopicPicker() {
        return isTablet();
    }

    public boolean isSectionAdded(String remoteId) {
        for (FirstRunSection section : firstRunSections) {
            if (remoteId != null && remoteId.equals(section.remoteid)) {
                return true;
            }
        }
        return currentUser != null && currentUser.findSection(remoteId) != null;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public void recordLaunchSource(String source) {
        launchSource = source;
        prefs.edit().putString("launch_source", source).apply();
    }

    public String getLaunchSource() {
        return launchSource;
    }

    public void setNavFrom(String navFrom) {
        this.navFrom = navFrom;
    }

    public String getNavFrom() {
        return navFrom;
    }

    public void setLastUrl(String url) {
        crashInfo.lastUrl = url;
    }

    public void setCurrentSectionItem(Section section, FeedItem item) {
        crashInfo.lastSectionId = section == null ? null : section.getRemoteId();
        crashInfo.lastItemId = item == null ? null : item.getId();
        crashInfo.lastItemSourceUrl = item == null ? null : item.getSourceURL();
    }

    public CrashInfo getCrashInfo() {
        return crashInfo;
    }

    // Device and screen

    public NavigationMode getNavigationMode() {
        return isTablet() ? NavigationMode.TABLET_TOC : NavigationMode.HOME_CAROUSEL;
    }

    public boolean isTablet() {
        return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isTablet2() {
        return isTablet();
    }

    public boolean isPhone() {
        return !isTablet();
    }

    public boolean isPhoneLayout() {
        return !isTablet();
    }

    /** Whether section pages flip full screen under their action bar (phones), so full-bleed items leave room for it. */
    public boolean hasOverlayActionBar() {
        return isPhone();
    }

    /** Whether sections flip vertically (phones), so a pull down past the first page refreshes the feed. */
    public boolean isFlipOrientationEnabled() {
        return isPhone();
    }

    /** The app's light and medium weights of its sans-serif face, for feed text. */
    public android.graphics.Typeface getLightTypeface() {
        return android.graphics.Typeface.create("sans-serif-light", android.graphics.Typeface.NORMAL);
    }

    public android.graphics.Typeface getMediumTypeface() {
        return android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL);
    }

    /**
     * True only in the briefing edition, which this build is not.
     */
    public boolean isBoxer() {
        return false;
    }

    public boolean isChromebook() {
        return new ArcDeviceDetector().invoke();
    }

    public boolean isScreenSupported() {
        return (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public boolean useSystemFont() {
        return new SystemFontChecker().invoke();
    }

    public double getScreenInches2() {
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(w * w + h * h);
    }

    public int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    public String getScreenSizeDescription() {
        return String.format(Locale.US, "%dx%d, %.1f\"", getScreenWidth(), getScreenHeight(), getScreenInches2());
    }

    public String getDeviceType() {
        return isTablet() ? "aandroidtablet" : "aandroid";
    }

    public String getDeviceDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSystemInfo() {
        return String.format(Locale.US, "%s, Android %s (%d), %s", getDeviceDescription(), getOsVersion(), Build.VERSION.SDK_INT, getScreenSizeDescription());
    }

    // Versions and ids

    private PackageInfo packageInfo() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public String getAppVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "0" : info.versionName;
    }

    /**
     * A version name ("4.2.7") as a number that orders like the version: each dotted part weighs
     * 1000 times the next (up to three parts); a part that isn't a number counts as 0.
     */
    public long parseVersion(String version) {
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        long value = 0;
        for (int i = 0; i < 3; i++) {
            long part = 0;
            if (i < parts.length) {
                try {
                    part = Long.parseLong(parts[i].replaceAll("[^0-9].*$", ""));
                } catch (NumberFormatException e) {
                    part = 0;
                }
            }
            value = value * 1000 + part;
        }
        return value;
    }

    public String getAppVersion() {
        return getAppVersionName();
    }

    public String getAppVersion3() {
        return getAppVersionName();
    }

    public int getBuildNumber() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The version first installed on this device.
     */
    public String getInstalledVersion() {
        String installed = prefs.getString("installed_version", null);
        if (installed == null) {
            installed = getAppVersionName();
            prefs.edit().putString("installed_version", installed).apply();
        }
        return installed;
    }

    public synchronized String getUdid() {
        if (udid == null) {
            String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            udid = new SaltedHasher(androidId == null ? getTuuid() : androidId).invoke();
        }
        return udid;
    }

    /**
     * A random id made once per install.
     */
    public synchronized String getTuuid() {
        String tuuid = prefs.getString(PREF_TUUID, null);
        if (tuuid == null) {
            tuuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_TUUID, tuuid).apply();
        }
        return tuuid;
    }

    // Analytics

    public FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(appContext);
    }

    public FirebaseAnalytics getFirebaseAnalytics2() {
        return getFirebaseAnalytics();
    }

    public FirebaseAnalytics getAnalytics() {
        return getFirebaseAnalytics();
    }

    /**
     * The content guide edition the user picked; null while the locale's own edition applies.
     */
    public Edition getCurrentEdition() {
        String locale = prefs.getString("content_guide_edition", null);
        return locale == null ? null : new Edition(locale);
    }

    public static class Edition {
        public final String locale;

        public Edition(String locale) {
            this.locale = locale;
        }
    }

    /**
     * Whether topics, and feedback about them, are offered in the device's language: one the
     * server's config lists as a topic locale (all of them when it lists none).
     */
    public boolean isTopicLocaleAvailable() {
        List<String> locales = ServiceConfig.get().topicLocales;
        return locales == null || locales.contains(Locale.getDefault().getLanguage());
    }

    // Ads

    /**
     * Runs the callback on the main thread once an ad impression has been logged.
     */
    public void onAdLogged(final Function0<Unit> callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.invoke();
            }
        });
    }

    private final List<Function0<Unit>> readyTasks = new ArrayList<Function0<Unit>>();

    /**
     * Runs the task on the main thread once the manager is initialized (its user session
     * loaded): at once when it already is, else right after initialize().
     */
    public void whenReady(final Function0<Unit> task) {
        synchronized (readyTasks) {
            if (currentUser == null) {
                readyTasks.add(task);
                return;
            }
        }
        onAdLogged(task);
    }

    private void runReadyTasks() {
        List<Function0<Unit>> tasks;
        synchronized (readyTasks) {
            tasks = new ArrayList<Function0<Unit>>(readyTasks);
            readyTasks.clear();
        }
        for (Function0<Unit> task : tasks) {
            onAdLogged(task);
        }
    }
}
