/*
 * Holds one user's session: accounts, subscribed sections, magazines and the synced user state,
 * loaded from local database tables at construction and kept in memory. Local edits go through
 * changeState, which applies a StateChange under stateLock, snapshots the sections into
 * pendingUserState and starts a debounce timer whose task puts the state to the server through
 * putState. syncWithServer and fetchUserInfo pull the server's state, and applyServerState
 * rebuilds the section list from it; syncInProgress stops that rebuild from being queued back up.
 * Changes reach other code through the sectionEvents bus, the inherited observers and the static
 * listeners subject.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import flipboard.app.R;
import flipboard.event.LoginEvent;
import flipboard.usage.UsageTracker;
import flipboard.fcm.FcmManager;
import flipboard.io.FavoritesManager;
import flipboard.json.JsonSerializer;
import flipboard.json.TypeToken;
import flipboard.model.Ad;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.ConfigService;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.WebLink;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.EventSource;
import flipboard.toolbox.ObjectPool;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.events.BufferedSubject;
import flipboard.toolbox.events.MessageBus;
import flipboard.toolbox.events.ObserverAdapter;
import flipboard.toolbox.events.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.ShareUsageTracker;
import flipboard.util.AccountSignIn;
import flipboard.util.Action;
import flipboard.util.CrashReporter;
import flipboard.util.Logger;
import flipboard.util.OnboardingPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;
import retrofit2.Response;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Represents the data/session associated with a user.
 * <p/>
 * <ul>
 * <li>Loads and saves user state to the database.</li>
 * <li>Manages user sections list.</li>
 * </ul>
 * <p/>
 */
public class UserSessionManager extends EventSource<UserSessionManager, UserSessionManager.ServiceEventType, Object>
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shared logger for the service package; SectionPositionTransaction writes to it as well.
     */
    public static final Logger log = Logger.forName("service");

    /**
     * Receives a UserHolder whenever the user's sections change.
     */
    public static final BufferedSubject<UserHolder> listeners = new BufferedSubject<UserHolder>();

    /**
     * Passed as sectionPosition by the public addSection overload; the private addSection puts any
     * value that is neither above 0 nor -2 at index 1, just after cover stories.
     */
    private static final int UNSORTED_INDEX = -1;

    /**
     * Minimum number of seconds to wait between fetches of user info.
     */
    private static final int MIN_TIME_BETWEEN_USERINFO_UPDATES_SECONDS = 120;

    /**
     * The current state of this user (new and modified sections, etc.)
     */
    UserState userState;

    /**
     * State changes that are waiting to be sent to server.
     */
    public UserState pendingUserState;

    /**
     * Time in milliseconds at which unsent state changes were made, or 0 if none are pending.
     */
    long pendingSyncTime;

    /**
     * Timer task to run after a little bit of time has passed without any more updates.
     */
    // THREAD: this value is synchronized on stateLock
    TimerTask pendingSyncTask;

    /**
     * Time in milliseconds of the last refresh, to avoid spamming the network.
     */
    long lastRefreshTime;

    /**
     * Subscribed magazines.
     */
    List<Magazine> subscribedMagazines;

    /**
     * Const ID for the section that represents Flipboard curated stories
     */
    private static final String COVER_STORIES_ID = "auth/flipboard/coverstories";

    /**
     * Wall-clock millis of the last fetchUserInfo call that got past its pending-state check;
     * shouldFetchUserInfo measures the 120 second spacing from it.
     */
    private long lastUserInfoFetch;

    /**
     * The number of unread notifications.
     */
    public int unreadCount;

    /**
     * Filled by getRecommendedBoards only when the server's list reports itself valid;
     * clearRecommendedBoards resets it so the next call fetches again.
     */
    private RecommendedBoards recommendedBoards;

    /**
     * True only while applyServerState rebuilds the section list; changeState then applies changes
     * without creating pending state, so the rebuild isn't queued back to the server.
     */
    private boolean syncInProgress;

    /**
     * Enable/disable status updates - when false, status updates are treated as muted.
     */
    private boolean showStatusUpdates;

    /**
     * String user id; "0" marks a user the server hasn't assigned yet (see isRegistered), and
     * setUid replaces it once. createUserState parses it as a long.
     */
    public String userId;

    /**
     * Profile section of the app's own service; getFlipboardSection creates it lazily, and only
     * for registered users.
     */
    Section flipboardSection;
    /**
     * Loaded or created by loadSections; kept at index 0, left out of the state sent to the
     * server, and refused by removeSection.
     */
    Section coverStoriesSection;
    /**
     * Magazines the user contributes to, from the database or from fetchMagazines; null until one
     * of them has run.
     */
    List<Magazine> contributorMagazines;

    /**
     * Application singleton used here for database transactions, background work, the timer and
     * user-level callbacks.
     */
    final FlipboardManager app = FlipboardManager.getInstanceOrCreate();

    /**
     * Reused MutedAuthor objects for muted author checks when building feed items.
     */
    private ObjectPool<Class> authorMuteCache = new ObjectPool<Class>(1, 3);


    /**
     * Copied from the server's user info in fetchUserInfo.
     */
    public boolean privateProfile;

    /**
     * When true, changeState no longer skips syncing for first-launch users without an account of
     * the app's own service or for unregistered users.
     */
    public boolean syncDisabled = false;

    /**
     * Ordered subscribed sections with cover stories at index 0. Copy-on-write, so readers can
     * iterate while other threads change it; sortSections swaps in a new list object, so don't
     * hold a reference across calls.
     */
    public List<Section> sections = new CopyOnWriteArrayList<Section>();

    /**
     * Sections made by getOrCreateSection that aren't subscribed; findSectionById searches them
     * after the subscribed list. A plain ArrayList, unlike sections.
     */
    List<Section> pendingSections = new ArrayList<Section>(5);

    /**
     * Keyed by Account.getKey(); setServices removes any account whose key isn't one of the
     * server's "service:userid" strings.
     */
    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>(30);

    /**
     * Guards pendingUserState, pendingSyncTime and pendingSyncTask; every StateChange.apply runs
     * while holding it.
     */
    final Object stateLock = new Object();

    /**
     * Holds the local flip and like counters updated near the end of the class.
     */
    private SharedPreferences prefs = FlipboardManager.getInstanceOrCreate().getSharedPrefs();

    /**
     * Attached to each section this session loads or adds; it reacts only to RELOGIN messages.
     */
    final EventListener<Section, Section.Message, Object> sectionListener;

    /**
     * Last status passed to setSyncStatus; SYNC_STARTED makes syncWithServer refuse a second down
     * sync and isSyncing report true.
     */
    private ServiceEventType syncStatus;

    /**
     * Broadcasts events when sections get added and removed, and for miscellaneous user changes.
     */
    public final MessageBus<ServiceEvent, ServiceEventType> sectionEvents = new MessageBus<ServiceEvent, ServiceEventType>();

    /**
     * Broadcasts feedback given on items.
     */
    public final MessageBus<FeedbackEvent, FeedbackReason> feedbackEvents = new MessageBus<FeedbackEvent, FeedbackReason>();

    /**
     * Message posted on sectionEvents; account and the extras stay null unless one of the longer
     * constructors sets them, and section is null for user-wide events.
     */
    public static class ServiceEvent extends MessageBus.Message<ServiceEventType> {
        /**
         * Which section was affected.
         */
        public final Section section;

        /**
         * Which account was added or removed.
         */
        public final Account account;

        /**
         * Optional value sent along with the event; only the six-argument constructor sets it.
         */
        public String extraValue = null;

        /**
         * Optional label for extraValue; only the six-argument constructor sets it.
         */
        public String extraLabel = null;

        /**
         * Session that posted the event, so bus subscribers can tell sessions apart.
         */
        public final UserSessionManager manager;

        /**
         * @param type The new event type.
         */
        public ServiceEvent(ServiceEventType type, UserSessionManager manager, Section section) {
            super(type);
            this.manager = manager;
            this.section = section;
            this.account = null;
        }

        /**
         * @param type The new event type.
         */
        public ServiceEvent(ServiceEventType type, UserSessionManager manager, Section section, Account account) {
            super(type);
            this.manager = manager;
            this.section = section;
            this.account = account;
        }

        /**
         * @param type The new event type.
         */
        public ServiceEvent(ServiceEventType type, UserSessionManager manager, Section section, Account account, String extraValue, String extraLabel) {
            super(type);
            this.manager = manager;
            this.section = section;
            this.account = account;
            this.extraValue = extraValue;
            this.extraLabel = extraLabel;
        }
    }

    /**
     * Feedback given on an item.
     */
    public static class FeedbackEvent extends MessageBus.Message<FeedbackReason> {
        /**
         * Which item feedback was for.
         */
        public final FeedItem item;

        /**
         * @param reason The kind of feedback.
         * @param item   The item.
         */
        public FeedbackEvent(FeedbackReason reason, FeedItem item) {
            super(reason);
            this.item = item;
        }
    }

    /**
     * Gives information about hidden items. Currently only used to provide a message when items are hidden.
     */
    @Deprecated
    public final MessageBus<HiddenEvent, HiddenEvent.HiddenEventType> hiddenItemEvents = new MessageBus<HiddenEvent, HiddenEvent.HiddenEventType>();

    /**
     * An event about hidden items, carrying the message to show.
     */
    @Deprecated
    public static abstract class HiddenEvent extends MessageBus.Message<HiddenEvent.HiddenEventType> {
        public enum HiddenEventType {
            ITEM_HIDDEN, SOURCE_MUTED
        }

        /**
         * Android string resource id of the message to show for the hidden item or muted source.
         */
        public final int messageResId;

        public HiddenEvent(HiddenEventType type, int messageResId) {
            super(type);
            this.messageResId = messageResId;
        }
    }

    /**
     * The notice that a particular item has been hidden.
     */
    public static class ItemHiddenEvent extends HiddenEvent {
        public final FeedItem item;

        public ItemHiddenEvent(FeedItem item, int messageResId) {
            super(HiddenEventType.ITEM_HIDDEN, messageResId);
            this.item = item;
        }
    }

    /**
     * The notice that a source has been muted.
     */
    public static class SourceMutedEvent extends HiddenEvent {
        public SourceMutedEvent(int messageResId) {
            super(HiddenEventType.SOURCE_MUTED, messageResId);
        }
    }

    /**
     * Kinds of feedback carried by FeedbackEvent on the feedbackEvents bus.
     */
    public enum FeedbackReason {FLAGGED_ITEM, DISINTEREST, OFF_TOPIC, MUTED_ITEM, UNMUTED_SOURCE}

    /**
     * Used both as sectionEvents message types and as the argument to inherited observers;
     * setSyncStatus is only given SYNC_STARTED, SYNC_FAILED and SYNC_SUCCEEDED.
     */
    public enum ServiceEventType {SECTION_ADDED, SECTION_REMOVED,
        SYNC_STARTED, SYNC_FAILED, SYNC_SUCCEEDED,
        ACCOUNT_ADDED, ACCOUNT_REMOVED,
        GROUP_MAGAZINE_CREATED, MAGAZINES_CHANGED, MAGAZINE_REMOVED,
        BOARD_REMOVED, BOARDS_CHANGED,
        COMMUNITY_GROUP_UPDATED,
        MUTED_AUTHORS_CHANGED,
        UNREAD_NOTIFICATIONS_UPDATED, FOLLOWING_CHANGED,
        METRICS_CHANGED,
        RECOMMENDATIONS_CHANGED,
    }

    /**
     * Loads in a fixed order: userstate row, stored state, accounts, magazines (in the background)
     * and sections. Sections need accounts first, because loadSections drops auth-required
     * sections whose service has no account.
     */
    public UserSessionManager(String uid) {
        // NOTE: `this.userId` is still null here
        if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
            // Crash reports are tagged with the user id only for a non-empty id other than "0".
            Crashlytics.setUserIdentifier(uid);
        } else if (!TextUtils.isEmpty(this.userId) && !this.userId.equals("0")) {
            Crashlytics.setUserIdentifier(null);
        }
        this.userId = uid;
        // Created before loadSections runs, because loadSections attaches it to every section it
        // reads.
        sectionListener = new EventListener<Section, Section.Message, Object>() {
            @Override
            public void onEvent(final Section section, Section.Message message, final Object arg) {
                // RELOGIN clears the section's auth state on a background thread, then starts the
                // relogin on the main thread with the event's argument as a String.
                if (message == Section.Message.RELOGIN) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (section != null) {
                                section.resetAuthState();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            LoginHelper.INSTANCE.relogin((String) arg);
                        }
                    }.execute();
                }
            }
        };
        // The row has to exist before loadUserState reads it and before changeState or
        // markRefreshed, which only update existing rows.
        ensureUserStateRow();
        loadUserState();

        // Accounts come before sections: loadSections uses hasAccount to decide which
        // auth-required sections to keep.
        loadAccounts();

        // Runs on a background thread and posts MAGAZINES_CHANGED when done, so
        // subscribedMagazines may still be null right after construction.
        loadMagazines(true);

        loadSections();

        SharedPreferences prefs = app.getSharedPrefs();
        showStatusUpdates = prefs.getBoolean("show_status_updates", true);
        // Registered so isMuted sees changes to the status-update preference without rebuilding
        // the session.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // A session with stored state starts as SYNC_SUCCEEDED, one without as SYNC_FAILED;
        // neither blocks a first syncWithServer.
        syncStatus = hasUserState() ? ServiceEventType.SYNC_SUCCEEDED :
                ServiceEventType.SYNC_FAILED;

        // Only users with an account of the app's own service get the profile section here;
        // getFlipboardSection creates it later for other registered users.
        if (!hasNoFlipboardAccount()) {
            createFlipboardSection();
        }

        // clear out old item storage once
        if (!prefs.getBoolean("has_cleared_old_item_storage", false)) {
            // The flag is written before the background clear runs, so a clear that fails is not
            // retried on a later launch.
            prefs.edit().putBoolean("has_cleared_old_item_storage", true).apply();

            FlipboardManager.getInstanceOrCreate().runInBackground(new Runnable() {
                @Override
                public void run() {
                    clearOldItemStorage();
                }
            });
        }
    }

    /**
     * @return the links of the account for the given service, or an empty list
     */
    public List<WebLink> getServiceLinks(String name) {
        // Immutable empty list returned when the name, account, service or links are missing;
        // callers must not add to it.
        List<WebLink> ret = Collections.emptyList();
        if (name != null) {
            Account a = getAccount(name);
            if (a != null && a.getUserService() != null && a.getUserService().getLinks() != null) {
                ret = a.getUserService().getLinks();
            }
        }
        return ret;
    }

    public String getRateMeReply() {
        // Walks state, data and reply with null checks at each level and returns null when any is
        // missing.
        return (userState == null || userState.state == null || userState.state.data == null) ? null : userState.state.data.rateMeReply;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the status-update preference is tracked; isMuted reads the cached value.
        if (key.equals("show_status_updates")) {
            showStatusUpdates = sharedPreferences.getBoolean("show_status_updates", true);
        }
    }

    /**
     * This is called when a user is first set up.
     */
    public void setUid(String uid) {
        // "0" is the id isRegistered and hasValidUid treat as unassigned, so it can't become a
        // real id.
        if (uid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        }

        // Repeating the current uid is a no-op; a different uid for an already registered user
        // throws instead of moving data.
        if (isRegistered()) {
            if (!userId.equals(uid)) {
                throw new IllegalArgumentException(StringFormatter.format("warning new uid doesn't match existing: %s vs %s", uid, userId));
            }
            return;
        }

        // Set before the transaction below, which writes the new uid into the rows of the sections
        // held in memory.
        userId = uid;
        Crashlytics.setUserIdentifier(uid);

        app.runDbTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("uid", uid);

                String[] sectionId = new String[1];
                // Each loaded section's row takes the new uid; rows of sections not in the list
                // keep their old uid.
                for (Section s : sections) {
                    sectionId[0] = String.valueOf(s.getId());
                    if (update(cv, "id = ?", sectionId)) {
                        log.info("update user for section %s", s.getTitle());
                    } else {
                        log.error("failed to update section uid: %s", uid);
                    }
                }
            }
        });

        // The app is told after the section rows have been queued for the new uid.
        app.onUidAssigned(this);

        // Creates the userstate row for the new uid; saveUserState then writes the in-memory state
        // and pending time into it.
        ensureUserStateRow();

        saveUserState();

        // Rebuilt so the profile section exists now that the user is registered.
        createFlipboardSection();

        // Needs the profile section created just above; updateUnreadCount returns early without
        // it.
        updateUnreadCount();

        // An onboarding state of 0 is tracked as a first-launch activation.
        if (OnboardingPrefs.getOnboardingState() == 0) {
            AccountSignIn.trackActivation("firstlaunch");
        }
    }

    /**
     * Makes a new section object each time and flags it as a profile section; it is not added to
     * sections.
     */
    private void createFlipboardSection() {
        flipboardSection = new Section(Section.FLIPBOARD_REMOTE_ID, null, null, "flipboard", null, false);
        flipboardSection.setProfileSection(true);
    }

    /**
     * Goes through getAccount, a linear scan of accounts by exact service name.
     */
    public final boolean hasNoFlipboardAccount() {
        return getAccount("flipboard") == null;
    }

    /** Whether the user has no account of the app's own service (reads as a guest). */
    public final boolean isAnonymous() {
        return hasNoFlipboardAccount();
    }

    public Account getAccountForService(String service) {
        return getAccount(service);
    }

    /**
     * Compares with "0"; hasValidUid is the variant that also checks for null.
     */
    public final boolean isRegistered() {
        return !userId.equals("0");
    }

    /**
     * Null for unregistered users; otherwise the cached profile section, recreated when the field
     * is null.
     */
    public Section getFlipboardSection() {
        if (isRegistered()) {
            if (flipboardSection == null) {
                createFlipboardSection();
            }
            return flipboardSection;
        } else {
            return null;
        }
    }

    /**
     * Update the unread notifications count from the server.
     */
    public void updateUnreadCount() {
        // Unregistered users have no profile section, so no request is made.
        if (getFlipboardSection() == null) {
            return;
        }

        // Runs on an IO thread; the count for the profile section's remote id is stored and then
        // posted on sectionEvents and to observers from that same thread.
        FlipboardManager.getInstanceOrCreate().getFlapClient2().getClient().getUnreadCount("flipboard")
                .subscribeOn(Schedulers.io()).doOnNext(new Action1<UnreadNotificationsResponse>() {
            @Override
            public void call(UnreadNotificationsResponse unreadNotificationsResponse) {
                unreadCount = unreadNotificationsResponse.getUnreadCount(flipboardSection.getRemoteId());
                sectionEvents.post(new ServiceEvent(ServiceEventType.UNREAD_NOTIFICATIONS_UPDATED, UserSessionManager.this, null));
                notifyObservers(ServiceEventType.UNREAD_NOTIFICATIONS_UPDATED, null);
            }
        }).doOnError(new Action1<Throwable>() {
             @Override
             public void call(Throwable throwable) {
                 // Errors are only logged; unreadCount keeps its previous value.
                 Logger.main.info("Error updating notification count: %s", throwable.getMessage());
             }
         })
                .subscribe(new SubscriberAdapter());
    }

    public void setUnreadCount(int num) {
        // Posts only on an actual change, and only on sectionEvents, not to the inherited
        // observers.
        if (num != unreadCount) {
            unreadCount = num;
            sectionEvents.post(new ServiceEvent(ServiceEventType.UNREAD_NOTIFICATIONS_UPDATED, this, null));
        }
    }

    public boolean hasSections() {
        return sections != null && !sections.isEmpty();
    }

    public boolean hasUserState() {
        return userState != null;
    }

    /**
     * Convenience function to find the account for a given service name.
     */
    public Account getAccount(String service) {
        // Returns the first account whose service name equals the argument exactly
        // (case-sensitive); ConcurrentHashMap iteration order is unspecified, so with two accounts
        // of one service either may come back.
        for (Account a : accounts.values()) {
            String name = a.getService();
            if (name != null) {
                if (name.equals(service)) {
                    return a;
                }
            }
        }
        return null;
    }

    public String getAccountUsername(String service) {
        Account a = getAccount(service);
        return a != null ? a.getUsername() : null;
    }

    public boolean hasAccount(String service) {
        return getAccount(service) != null;
    }

    /**
     * Set up the accounts, given application accounts and read-later accounts.
     * <p/>
     */
    public void setServices(List<UserService> userServices, List<UserService> readLaterServices) {
        // Initial capacity only, matching the accounts map's 30.
        final int expectedNumAccountSlots = 30;

        // Built in "service:userid" form, the form the account keys are checked against below.
        Set<String> userServiceNames = new HashSet<String>(expectedNumAccountSlots);

        if (userServices != null) {
            for (UserService us : userServices) {
                userServiceNames.add(us.getService() + ":" + us.getUserid());
            }
        }

        if (readLaterServices != null) {
            for (UserService us : readLaterServices) {
                userServiceNames.add(us.getService() + ":" + us.getUserid());
            }
        }

        // first, remove all accounts that don't have a userservice.
        List<Account> badAccounts = new ArrayList<Account>(accounts.size());
        // Any local account whose key isn't in the set is collected and removed in one transaction
        // before the new data is saved.
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (!userServiceNames.contains(entry.getKey())) {
                badAccounts.add(entry.getValue());
            }
        }
        removeAccounts(badAccounts);

        if (userServices != null) {
            for (UserService userService : userServices) {
                // findUserService matches service names ignoring case, so the first stored account
                // of that service name decides whether this one is saved.
                UserService existing = findUserService(userService.getService());
                if (existing == null || existing.equals(userService)) {
                    // the same account (service and user id) takes the new data; another one is skipped
                    saveAccount(new Account(this, userService));
                }
            }
        }

        if (readLaterServices != null) {
            // Read-later services follow the same rule, saved through the three-argument Account
            // constructor.
            for (UserService readLaterService : readLaterServices) {
                UserService existing = findUserService(readLaterService.getService());
                if (existing == null || existing.equals(readLaterService)) {
                    // the same account (service and user id) takes the new data; another one is skipped
                    saveAccount(new Account(this, readLaterService, true));
                }
            }
        }
    }

    /**
     * Get the UserService out of an Account for a given service name.
     */
    private UserService findUserService(String service) {
        // Returns the service of the first account whose service name matches ignoring case; null
        // accounts and null names are skipped.
        for (Account existingAccount : accounts.values()) {
            if (existingAccount != null) {
                UserService existingUserService = existingAccount.getUserService();
                if (existingUserService != null && existingUserService.getService() != null && existingUserService.getService().equalsIgnoreCase(service)) {
                    return existingUserService;
                }
            }
        }

        return null;
    }

    public Section findSection(String remoteId) {
        // Tries the id as given, then with the "auth/" prefix toggled: "auth/x" also finds "x"
        // (substring from index 5), and "x" also finds "auth/x".
        if (remoteId != null) {
            Section section = findSectionById(remoteId);
            if (section != null) {
                return section;
            }

            String altRemoteId = remoteId.startsWith("auth/") ? remoteId.substring(5) : "auth/" + remoteId;
            return findSectionById(altRemoteId);
        } else {
            return null;
        }
    }

    /**
     * Search order is the profile section, subscribed sections, pending sections, then
     * FavoritesManager; the first match wins, so a subscribed section hides a pending one with the
     * same remote id.
     */
    private Section findSectionById(String sectionId) {
        if (sectionId != null) {
            // getFlipboardSection may create the profile section as a side effect for registered
            // users.
            Section s = getFlipboardSection();
            if (s != null && sectionId.equals(s.getRemoteId())) {
                return s;
            }

            for (Section s_ : sections) {
                if (sectionId.equals(s_.getRemoteId())) {
                    return s_;
                }
            }

            for (Section s_ : pendingSections) {
                if (sectionId.equals(s_.getRemoteId())) {
                    return s_;
                }
            }

            return FavoritesManager.findSection(sectionId);
        } else {
            return null;
        }
    }

    /**
     * The given user id is used as the remote id of the profile section to find or create.
     */
    public Section getOrCreateFlipboardSection(String userId) {
        return getOrCreateSection(userId, null, null, "flipboard", null, false);
    }

    /**
     * A section not found anywhere is created and kept in pendingSections, not subscribed; later
     * lookups of the same id return that object.
     */
    public Section getOrCreateSection(String remoteId, String medium, String title, String service, String imageUrl, boolean isPrivate) {
        Section s = findSection(remoteId);
        if (s == null) {
            s = new Section(remoteId, medium, title, service, imageUrl, isPrivate);
            addPendingSection(s);
        }
        return s;
    }

    /**
     * Same as above, building the new section from the link's fields.
     */
    public Section getOrCreateSection(FeedSectionLink sectionLink) {
        Section s = findSection(sectionLink.remoteid);
        if (s == null) {
            s = new Section(sectionLink);
            addPendingSection(s);
        }
        return s;
    }

    /**
     * Load the list of services from the database.
     */
    void loadAccounts() {
        // Reads every account row for this uid; Account's constructor reads the current cursor row
        // through this handler.
        app.runDbTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void run() {
                query("SELECT * FROM ACCOUNTS where uid = ?", userId);

                while (cursor.moveToNext()) {
                    Account a = new Account(UserSessionManager.this, this);
                    // A later row with the same key replaces an earlier one in the map.
                    accounts.put(a.getKey(), a);
                    setCrashUsername(a);
                }
            }
        });

        log.debug("Loaded %,d accounts from database", accounts.size());
    }

    /**
     * Only the account of the app's own service sets the username attached to crash reports.
     */
    private void setCrashUsername(Account account) {
        if ("flipboard".equals(account.getService())) {
            Crashlytics.setString("username", account.getUsername());
        }
    }

    private void clearCrashUsername(Account account) {
        if ("flipboard".equals(account.getService())) {
            Crashlytics.setString("username", null);
        }
    }

    /**
     * Upserts an account: an existing one with the same key lends its row id and metadata to the
     * new object and is skipped when nothing changed; a new one is inserted, announced with
     * ACCOUNT_ADDED and its auth-required sections marked dirty.
     */
    public void saveAccount(final Account account) {
        app.runDbTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                // Looked up before the map is updated, so it tells an update from an insert.
                Account existingAccount = accounts.get(account.getKey());
                cv.put("uid", userId);
                // The whole UserService is stored as JSON in descriptor; the per-field columns
                // below are nulled out.
                cv.put("descriptor", JsonSerializer.toJsonBytes(account.getUserService()));

                // obsolete columns
                cv.put("service", (byte[]) null);
                cv.put("serviceId", (byte[]) null);
                cv.put("name", (byte[]) null);
                cv.put("screenName", (byte[]) null);
                cv.put("email", (byte[]) null);
                cv.put("image", (byte[]) null);
                cv.put("profile", (byte[]) null);

                // Serialized from the incoming account before the existing account's metadata
                // replaces it on the object below, so the row gets the incoming metadata.
                cv.put("metaData", JsonSerializer.toJsonBytes(account.getMetaData()));

                if (existingAccount != null) {
                    // carry the id and metadata over from the existing account
                    account.setId(existingAccount.getId());
                    account.setMetaData(existingAccount.getMetaData());

                    // Nothing is written when the carried-over metadata isn't flagged modified and
                    // the two accounts compare equal.
                    if (!account.getMetaData().modified && existingAccount.equals(account)) {
                        return;
                    }

                    update(cv, "id = ?", new String[]{String.valueOf(existingAccount.getId())});

                    log.info("Updated account: %s:%s", account.getService(), existingAccount.getId());
                    accounts.put(account.getKey(), account);
                } else {
                    // insert returns the new row id; for a negative id only the log line is
                    // skipped, and the account is still added to the map.
                    account.setId(insert(cv));
                    if (account.getId() >= 0) {
                        log.debug("added account: %s", account);
                    }
                    accounts.put(account.getKey(), account);
                    sectionEvents.post(new ServiceEvent(ServiceEventType.ACCOUNT_ADDED, UserSessionManager.this, null, account));
                    // New credentials may let auth-required sections of this service load, so they
                    // are marked dirty.
                    markSectionsDirty(account);

                    if ("flipboard".equals(account.getService())) {
                        // A login usage event is posted only when an account of the app's own
                        // service is added.
                        UsageTracker.Companion.getInstance().post(new LoginEvent());
                    }
                }
                // Cleared after saving, so the next save of an unchanged account returns early.
                account.getMetaData().modified = false;
                setCrashUsername(account);
                if ("flipboard".equals(account.getService())) {
                    // Push messaging is registered for the current user on each save of the app's
                    // own service account.
                    FcmManager.registerCurrentUser();
                }
            }
        });
    }

    /**
     * Deletes each account's row, drops it from the map and posts ACCOUNT_REMOVED with no account
     * or section attached; the service's sections are left as they are.
     */
    public void removeAccounts(final List<Account> accountsToRemove) {
        app.runDbTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void run() {
                String[] id = new String[1];
                for (Account a : accountsToRemove) {
                    id[0] = String.valueOf(a.getId());
                    log.info("removing account: %s", a);
                    delete("id = ?", id);
                    accounts.remove(a.getKey());
                    clearCrashUsername(a);

                    sectionEvents.post(new ServiceEvent(ServiceEventType.ACCOUNT_REMOVED, UserSessionManager.this, null));
                }
            }
        });
    }

    /**
     * Calls fn for auth-required sections of exactly this service, subscribed ones first, then
     * pending ones.
     */
    private void forEachServiceSection(String service, Action<Section> fn) {
        for (Section s : sections) {
            if (s.isAuthRequired() && service.equals(s.getService())) {
                fn.call(s);
            }
        }
        for (Section s : pendingSections) {
            if (s.isAuthRequired() && service.equals(s.getService())) {
                fn.call(s);
            }
        }
    }

    /**
     * Pending sections of the service are only dropped from pendingSections; subscribed ones go
     * through removeSection, which also updates the database, the item cache and listeners.
     */
    public void removeServiceSections(final String service) {
        // If we're removing the service, update any sections that depend on it.
        final List<Section> toRemove = new ArrayList<Section>();
        final List<Section> toNuke = new ArrayList<Section>();

        // Matches are collected first and removed afterwards; removing from the ArrayList
        // pendingSections while forEachServiceSection iterates it would throw
        // ConcurrentModificationException.
        forEachServiceSection(service, new Action<Section>() {
            @Override
            public void call(Section s) {
                if (pendingSections.contains(s)) {
                    toNuke.add(s);
                } else {
                    toRemove.add(s);
                }
            }
        });

        for (Iterator<Section> i = toNuke.iterator(); i.hasNext(); ) {
            Section s = i.next();
            pendingSections.remove(s);
        }

        for (Iterator<Section> i = toRemove.iterator(); i.hasNext(); ) {
            Section s = i.next();
            removeSection(s);
        }

    }

    /**
     * Syncs with the server if the given server revision differs from the local one.
     */
    public void checkRevision(int serverRevision) {
        // A missing local state counts as a mismatch, so with no state loaded every call syncs.
        if (userState == null || serverRevision != userState.getRevision()) {
            log.info("revision mismatch: syncing");
            sync();
        }
    }

    /**
     * Allows state changes to be cancelled if they didn't actually change what's stored on the server.
     */
    public static interface StateChange {
        /**
         * Called while we have a lock on stateLock.
         *
         * @return true if the change is to be saved, false if change shouldn't be saved to the server
         */
        public boolean apply();
    }

    /**
     * Applies a state change and schedules the resulting state to be sent to the server.
     *
     * @param change The state change; if null, it is assumed to have succeeded.
     * @return whether the change succeeded. true if action was taken, false if no action was taken.
     */
    public boolean changeState(StateChange change) {
        // The lock covers applying the change and building the pending snapshot; the database
        // write of syncNeeded below runs after it is released.
        synchronized (stateLock) {
            // A null change counts as success; callers pass null to queue the current sections
            // unchanged.
            boolean changeSucceeded = change == null || change.apply();

            // Sync is skipped when it isn't disabled and the user is either unregistered or on
            // first launch without an account of the app's own service; the change itself still
            // applies.
            boolean skipSync = !syncDisabled
                    && (FlipboardManager.getInstanceOrCreate().isFirstLaunch() && hasNoFlipboardAccount()
                    || !isRegistered());
            // During applyServerState, or when the change failed, nothing is queued; the return
            // value still reports the change result.
            if (skipSync || syncInProgress || !changeSucceeded) {
                return changeSucceeded;
            }

            // A list of at most one section is not queued, and false is returned even though the
            // change was applied.
            if (sections.size() <= 1) {
                log.warn("not sync'ng after state change: there's only %d sections on client!", sections.size());
                return false;
            }

            // Built by createUserState from the current state; each section's TOC entry is then
            // added in list order.
            pendingUserState = createUserState();
            pendingSyncTime = System.currentTimeMillis();

            for (Section section : sections) {
                // Cover stories is left out of the section list sent to the server.
                if (section == coverStoriesSection) {
                    continue;
                }

                pendingUserState.addSection(section.toTocSection());
            }

            // Offline, the pending state stays in memory and true is returned, but no timer is
            // started and syncNeeded is not written.
            if (!FlipboardManager.getInstanceOrCreate().getNetworkManager().isConnected()) {
                return true;
            }

            // Debounces: each further change within 5 seconds cancels and replaces the timer, so a
            // burst of edits goes out as one put.
            scheduleSync(5000L);
        }

        // Records the pending time so loadUserState can queue the sections again after a restart.
        app.runDbTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                // Stored in whole seconds; loadUserState multiplies by 1000 on reading, so
                // sub-second precision is lost.
                cv.put("syncNeeded", pendingSyncTime / 1000L);
                update(cv, "uid = ?", new String[]{userId});
            }
        });

        return true;
    }

    /**
     * Saves any pending user state to the server almost immediately.
     */
    public void flushPendingState() {
        // Reschedules with a 100 ms delay, which cancels any longer pending timer.
        if (pendingUserState != null) {
            scheduleSync(100L);
        }
    }

    /**
     * Set a timer to save out the current user state.
     *
     * @param delay Time delay in milliseconds
     */
    private void scheduleSync(long delay) {
        synchronized (stateLock) {
            // Any earlier timer is cancelled first, even when nothing is pending now.
            if (pendingSyncTask != null) {
                pendingSyncTask.cancel();
            }

            if (pendingUserState == null) {
                return;
            }

            // The task checks the network when it fires, not when it is scheduled.
            pendingSyncTask = new TimerTask() {
                @Override
                public void run() {
                    // network state could have changed in the meantime..
                    if (!FlipboardManager.getInstanceOrCreate().getNetworkManager().isConnected()) {
                        // Offline at fire time, the state stays pending with no timer left; a
                        // later changeState or flushPendingState schedules again.
                        return;
                    }

                    synchronized (stateLock) {
                        // A task replaced after it started running must not send; only the current
                        // pendingSyncTask continues.
                        if (this != pendingSyncTask) {
                            return;
                        }

                        // The pending fields are cleared under the lock before sending, so changes
                        // made during the put build a fresh pending state.
                        pendingSyncTask = null;

                        UserState state = pendingUserState;
                        pendingUserState = null;
                        pendingSyncTime = 0L;
                        // sendState reaches putState, which takes stateLock again; this works
                        // because Java monitors are reentrant for the same thread.
                        sendState(state);
                    }
                }
            };

            app.getTimer().schedule(pendingSyncTask, delay);
        }
    }

    private void sendState(UserState state) {
        // Fire-and-forget: results are handled by the side effects putState attaches.
        this.putState(state).subscribe(new SubscriberAdapter());
    }

    /**
     * Saves the given user state to server.
     */
    public Observable<UserState> putState(final UserState stateToPut) {
        // Cancels the debounce timer so a state put directly isn't also put by the timer;
        // pendingUserState itself is left alone.
        synchronized (stateLock) {
            if (pendingSyncTask != null) {
                pendingSyncTask.cancel();
            }
        }

        // The state updates happen in doOnNext and doOnError, so a caller of putState must
        // subscribe for them to run.
        return FlipboardManager.getInstanceOrCreate().getFlapClient2().putUserState2(stateToPut)
                .doOnNext(new Action1<UserState>() {
                    @Override
                    public void call(UserState newState) {
                        // A user id from the server registers an unregistered session through
                        // setUid before the state is stored.
                        if (newState.userid > 0L && !isRegistered()) {
                            setUid(String.valueOf(newState.userid));
                        }

                        if (newState.success) {
                            // The state just put becomes the local state; the server's new
                            // revision is copied in before it is saved to the database.
                            userState = stateToPut;
                            log.info("put state succeeded: revision %s => %s", userState.state.revision, newState.revision);
                            userState.state.revision = newState.revision;
                            saveUserState();
                            setSyncStatus(ServiceEventType.SYNC_SUCCEEDED);

                            // make sure the section positions are correct
                            for (int i = sections.size(); --i >= 0; ) {
                                // Walks from the last index down and sets each section's position
                                // to its index, so the list becomes 0..n-1; e.g. for three
                                // sections indexes 2, 1, 0 are set in that order.
                                Section s = sections.get(i);
                                if (s.getPosition() != i) {
                                    s.setPosition(i);
                                }
                            }
                        } else {
                            // On a rejected put the server's user info is fetched and applied, and
                            // the sync status follows that fetch's outcome.
                            log.info("put state failed: %s", newState);
                            fetchUserInfo(new FlapClient.Callback() {
                                @Override
                                public void onSuccess(Object obj) {
                                    setSyncStatus(ServiceEventType.SYNC_SUCCEEDED);
                                }

                                @Override
                                public void onError(String errorReason) {
                                    setSyncStatus(ServiceEventType.SYNC_FAILED);
                                }
                            });
                        }
                    }
                }).doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.info("PutState failure: %s", throwable);
                        // A failed put isn't put back into pendingUserState; only the status is
                        // reported.
                        setSyncStatus(ServiceEventType.SYNC_FAILED);
                    }
                });
    }

    /**
     * Fetch the user state from the server without a completion callback.
     */
    public void sync() {
        syncWithServer(null);
    }

    /**
     * Fetch the user state from the server.
     * <p/>
     * If the server has no state, or an older one, the local state is sent up instead.
     */
    public void syncWithServer(EventListener<UserSessionManager, ServiceEventType, Object> success) {
        // The callback is registered even when this call returns early, so it fires with the
        // SYNC_FAILED set below or with the outcome of a sync already running.
        if (success != null) {
            addSyncCallback(success);
        }

        // Local changes are still waiting to go up, so no server state is pulled over them and the
        // sync reports failure.
        if (pendingUserState != null) {
            setSyncStatus(ServiceEventType.SYNC_FAILED);
            return;
        }

        if (!isRegistered()) {
            setSyncStatus(ServiceEventType.SYNC_FAILED);
            return;
        }

        // Only one down sync runs at a time; the callback added above still fires when the running
        // one ends.
        if (syncStatus == ServiceEventType.SYNC_STARTED) {
            Logger.main.debug("Not doing a down sync: one is already running");
            return;
        }

        setSyncStatus(ServiceEventType.SYNC_STARTED);

        // Sends the local revision, or -1 when no state is loaded.
        FlipboardManager.getInstanceOrCreate().getFlapClient2().getClient()
                .getUserState(userState == null ? -1 : userState.getRevision())
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<UserState>() {
                    @Override
                    public void call(UserState state) {
                        // An unsuccessful reply becomes an error, which doOnError below logs and
                        // reports as SYNC_FAILED.
                        if (!state.success) {
                            throw new RuntimeException(state.errormessage);
                        }

                        // Empty server state with a local state present: changeState(null) queues
                        // the local sections for upload.
                        if (state.empty()) {
                            // there's nothing in the state on the server,
                            // so put the local state up, if we have one.
                            if (userState != null) {
                                changeState((StateChange) null);
                            }
                        } else if (state.getRevision() < getRevision()) {
                            // The server's revision is older than the local one, so the local
                            // sections are queued for upload.
                            changeState((StateChange) null);
                        } else {
                            // Same or newer server revision: applyServerState decides, and equal
                            // revisions only mark sections dirty.
                            applyServerState(state);
                        }

                        // Set after applying, so sync callbacks run against the updated sections.
                        setSyncStatus(ServiceEventType.SYNC_SUCCEEDED);
                    }
                }).doOnError(new Action1<Throwable>() {
                         @Override
                         public void call(Throwable throwable) {
                             log.info("GetState failure: %s", throwable);
                             setSyncStatus(ServiceEventType.SYNC_FAILED);
                         }
                     }).subscribe(new SubscriberAdapter());
    }

    /**
     * Upsync any pending state, or remove this user's data if it's not the current user.
     */
    public void flushPendingOrRemove() {
        // Runs in the background: pending state is sent, otherwise the data of a session that is
        // no longer the current user is removed.
        app.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (pendingUserState != null) {
                    sendState(pendingUserState);
                } else if (!userId.equals(app.getCurrentUser().userId)) {
                    app.removeUserData(UserSessionManager.this);
                }
            }
        });
    }

    /**
     * Refresh cover stories if it's not done recently enough.
     *
     * @param minTimeBetweenUpdates minimum time in milliseconds between refreshes
     * @return true if a refresh was started, otherwise false
     */
    public boolean refreshIfNeeded(long minTimeBetweenUpdates) {
        // Returns false without marking when called again within minTimeBetweenUpdates ms, when
        // offline, or when the network manager is paused; e.g. with 600000 ms and a refresh 300 s
        // ago it logs 300 sec and returns false.
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < minTimeBetweenUpdates) {
            log.info("not performing refresh cover stories: only %,d sec since last", (now - lastRefreshTime) / 1000L);
            return false;
        }

        if (!FlipboardManager.getInstanceOrCreate().getNetworkManager().isConnected()) {
            log.info("network not connected");
            return false;
        }

        if (FlipboardManager.getInstanceOrCreate().getNetworkManager().isPaused()) {
            return false;
        }

        // The time is marked before any refresh work runs; the caller does the fetching.
        markRefreshed();

        return true;
    }

    /**
     * Records the time of the latest refresh in memory and in the database.
     */
    public void markRefreshed() {
        // Kept in memory as millis and in the database as whole seconds.
        lastRefreshTime = System.currentTimeMillis();
        app.runDbTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("lastRefresh", lastRefreshTime / 1000L);
                update(cv, "uid = ?", new String[]{userId});
            }
        });
    }

    /**
     * Returns true if enough time has elapsed, and it would be nice to ask the server
     * for user's current info, in case it has updated.
     */
    public boolean shouldFetchUserInfo(long now) {
        // Requires loaded state and an unpaused network; e.g. after a fetch at t=0 the next is
        // allowed once now - lastUserInfoFetch >= 120000 ms.
        return hasUserState()
                && !FlipboardManager.getInstanceOrCreate().getNetworkManager().isPaused()
                && (now - lastUserInfoFetch) >= (MIN_TIME_BETWEEN_USERINFO_UPDATES_SECONDS * 1000L);
    }

    /**
     * Asks the server for the user's current info.
     *
     * @param callback notified of success once the info is applied, of failure otherwise
     */
    public void fetchUserInfo(final FlapClient.Callback callback) {
        // With local changes still pending, no fetch is made and the callback gets onError.
        if (pendingUserState != null) {
            if (callback != null) {
                callback.onError(null);
            }

            return;
        }

        // Set before the request, so failed fetches also count toward the 120 second spacing.
        lastUserInfoFetch = System.currentTimeMillis();

        // Sends the local revision; the reply is handled on the IO thread.
        FlipboardManager.getInstanceOrCreate().getFlapClient2().getClient().userInfo(getRevision())
                .subscribeOn(Schedulers.io()).subscribe(new SubscriberAdapter<UserInfo>() {
            @Override
            public void onError(Throwable e) {
                Logger.main.debug("failure: %s", e.getMessage());
                if (callback != null) {
                    callback.onError(null);
                }
            }

            @Override
            public void onNext(UserInfo userInfo) {
                // The payload comes from userInfo.get(); an empty result skips all updates but
                // still reports success to the callback.
                UserInfo actualInfo = userInfo.get();
                if (!actualInfo.empty()) {
                    // Accounts are replaced before the state is applied, so applyServerState's
                    // section rebuild and markSectionsDirty see the current accounts.
                    privateProfile = actualInfo.privateProfile;
                    setServices(actualInfo.myServices, actualInfo.myReadLaterServices);

                    // The one-argument setMagazines ignores a null list, keeping the cached
                    // magazines.
                    setMagazines(actualInfo.magazines);

                    // re-sync state; it may be out of date.
                    applyServerState(new UserState(actualInfo));

                    // save user statistics to DB
                    if (actualInfo.userState != null && !actualInfo.userState.equals(userState.statistics)) {
                        // Statistics are saved only when they differ from the stored ones.
                        userState.statistics = actualInfo.userState;
                        saveUserState();
                    }
                }

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Gets the user state from database.
     */
    private void loadUserState() {
        // Unregistered users have no userstate row to read.
        if (!isRegistered()) {
            return;
        }

        app.runDbTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void run() {
                // Only the first matching row is read.
                query("SELECT * FROM userstate where uid = ?", userId);
                if (cursor.moveToNext()) {
                    log.info("cursor count: %d", cursor.getCount());
                    byte[] state = getBlob("state");
                    if (state != null) {
                        // state holds the JSON written by saveUserState.
                        userState = JsonSerializer.fromJson(state, UserState.class);
                    }

                    // syncNeeded is stored in seconds; a nonzero value means changes were queued
                    // before the app stopped, so changeState(null) tries to queue the sections
                    // again.
                    pendingSyncTime = getLong("syncNeeded") * 1000;
                    if (pendingSyncTime > 0) {
                        changeState((StateChange) null);
                    }

                    // Seconds back to millis for refreshIfNeeded's comparison.
                    lastRefreshTime = getLong("lastRefresh") * 1000L;
                    log.info("last refresh: %s", new Date(lastRefreshTime));
                }
            }
        });

        if (userState != null) {
            log.info("Revision %d", userState.getRevision());
            // The app is told only when a stored state was found.
            app.onUserStateLoaded(this);
        } else {
            log.info("No existing user state for: %s", userId);
        }
    }

    /**
     * Callbacks waiting for the next sync outcome; each is also an observer until setSyncStatus
     * removes it. Access is synchronized on the list itself.
     */
    private final ArrayList<EventListener<UserSessionManager, ServiceEventType, Object>> syncCallbacks
            = new ArrayList<EventListener<UserSessionManager, ServiceEventType, Object>>();

    /**
     * Add a callback that will fire after the next sync is complete.
     */
    public void addSyncCallback(EventListener<UserSessionManager, ServiceEventType, Object> callback) {
        synchronized (syncCallbacks) {
            syncCallbacks.add(callback);
            // Also registered as an observer, so it receives each status notified until the sync
            // ends.
            addObserver(callback);
        }
    }

    void setSyncStatus(ServiceEventType e) {
        // Observers are notified before the callbacks are removed, so one-shot callbacks still see
        // the final SYNC_FAILED or SYNC_SUCCEEDED.
        syncStatus = e;
        this.notifyObservers(e, null);

        if (e == ServiceEventType.SYNC_FAILED || e == ServiceEventType.SYNC_SUCCEEDED) {
            synchronized (syncCallbacks) {
                for (EventListener<UserSessionManager, ServiceEventType, Object> callback : syncCallbacks) {
                    removeObserver(callback);
                }
                syncCallbacks.clear();
            }
        }
    }

    /**
     * Creates the userstate row for this user if it doesn't exist yet.
     */
    private void ensureUserStateRow() {
        if (!isRegistered()) {
            return;
        }

        app.runDbTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void run() {
                // Inserts a row holding only the uid; later code updates its columns in place.
                query("select uid from userstate where uid = ?", userId);
                if (!cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put("uid", userId);
                    insert(cv);
                    log.info("created userstate for uid=%s", userId);
                }
            }
        });
    }

    /**
     * Writes the whole state as JSON plus the pending time in seconds; when no row was updated, it
     * inserts one with the uid.
     */
    void saveUserState() {
        // Nothing is stored for unregistered users; their state exists only in memory.
        if (!isRegistered()) {
            return;
        }

        app.runDbTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("state", JsonSerializer.toJsonBytes(userState));
                cv.put("syncNeeded", pendingSyncTime / 1000L);
                if (update(cv, "uid = ?", new String[]{userId})) {
                    UserSessionManager.log.debug("updated user state in db");
                } else {
                    cv.put("uid", userId);
                    insert(cv);
                    UserSessionManager.log.debug("inserted user state in db");
                }
            }
        });
    }

    /**
     * Returns the most recent loaded revision number from the server,
     * or -1 if user state isn't loaded yet from the server.
     */
    public int getRevision() {
        return userState == null ? -1 : userState.getRevision();
    }

    /**
     * Mark sections of a given service as dirty, indicating the account credentials
     * now work. With a null account, all sections of services with an account are marked.
     */
    void markSectionsDirty(Account account) {
        // With a null account, each section of a service other than the app's own that has a
        // stored account is marked dirty; with an account, only auth-required sections of exactly
        // its service are.
        for (Section section : sections) {
            if (account == null) {
                if (!"flipboard".equals(section.getService()) && hasAccount(section.getService())) {
                    section.setDirty(true);
                }
            } else {
                if (section.isAuthRequired() && section.getService().equals(account.getService())) {
                    section.setDirty(true);
                }
            }
        }
    }

    /**
     * Save a user state that's retrieved from the server.
     */
    void applyServerState(final UserState incoming) {
        // A reply without state is reported and ignored.
        if (incoming.state == null) {
            CrashReporter.reportException(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }

        int localRevision = getRevision();
        int serverRevision = incoming.getRevision();
        // Equal revisions need no rebuild; sections of services with accounts are marked dirty so
        // they reload.
        if (serverRevision == localRevision) {
            log.info("sync not required: revision %d", localRevision);
            markSectionsDirty((Account) null);
            return;
        } else if (incoming.state.unmodified && (serverRevision < localRevision)) {
            log.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", localRevision, serverRevision);
            CrashReporter.reportException(new IllegalStateException("State is unmodified, but the revision is different"), null);
            // An unmodified reply with an older revision only updates the local revision number;
            // sections and data stay as they are.
            userState.state.revision = incoming.state.revision;
            return;
        }

        // sanity check for valid state object
        if (incoming.state.data == null || incoming.state.data.tocSections == null || incoming.state.data.tocSections.isEmpty()) {
            // Reported and ignored before anything local is replaced, so a reply with no TOC
            // sections leaves the sections untouched.
            CrashReporter.reportException(new IllegalStateException("State from the server is not acceptable"), JsonSerializer.toJson(incoming));
            return;
        }

        // Adopts the server state and clears the pending time before sections are rebuilt.
        this.userState = incoming;
        pendingSyncTime = 0;
        saveUserState();

        // re-create sections
        Set<String> remoteIds = new HashSet<String>();
        // Collects the server's remote ids; a local section is kept when its id is in this set or
        // it is temporary.
        for (TocSection toc : incoming.state.data.tocSections) {
            String id = toc.getRemoteid();
            remoteIds.add(id);
        }

        log.info("sync: server sections: %s", remoteIds);
        if (remoteIds.size() == 0) {
            log.warn("refusing to nuke all my sections on a user sync: %s", incoming);
        } else {
            // Set so the changeState calls made by removeSection and addSection don't queue the
            // rebuild as a local change; reset in finally even if an exception escapes.
            syncInProgress = true;
            FlipboardManager app = FlipboardManager.getInstanceOrCreate();
            try {
                // first delete sections that are not relevant
                for (int i = sections.size(); --i >= 0; ) {
                    // Walks backwards by index while removing; removeSection with fromServer and
                    // fire both false skips the usage event and the renumbering.
                    Section s = sections.get(i);
                    if (!s.isTemporary() && !remoteIds.contains(s.getRemoteId()) && !remoteIds.contains(s.getRemoteId())) {
                        removeSection(s, false, false, null);
                    } else {
                        log.info("keep section %s", s);
                    }
                }

                // then add all sections that server has. if duplicate, takes existing one
                int sectionPosition = 1;
                // Server positions start at 1, leaving 0 for cover stories; e.g. three TOC entries
                // get positions 1, 2 and 3.
                boolean anyChanged = false;
                boolean anyAdded = false;
                // Sections are added in the server's order, each at its running position.
                for (TocSection toc : incoming.state.data.tocSections) {
                    Section candidate = new Section(toc);
                    // Goes straight to the private addSection with all three flags false; it
                    // returns an existing matching section instead of the candidate, so identity
                    // tells whether one was added.
                    Section derezced = addSection(candidate, sectionPosition, false, false, false, null, null);
                    boolean added = derezced == candidate;
                    anyAdded |= added;
                    // An existing section takes the server's position and is saved; this doesn't
                    // move it within the list, so sortSections runs below.
                    if (derezced.getPosition() != sectionPosition) {
                        derezced.setPosition(sectionPosition);
                        saveSection(derezced);
                        anyChanged = true;
                    }

                    if (added) {
                        // Was not in local DB, so mark dirty.
                        derezced.setDirty(true);
                    }

                    sectionPosition++;
                }

                // Resorts only when positions moved; either kind of change posts one UserToggle.
                if (anyChanged) {
                    sortSections();

                    listeners.post(new UserToggle(this));
                } else if (anyAdded) {
                    listeners.post(new UserToggle(this));
                }

                // When anything was added, the full list is passed to updateSections.
                if (anyAdded) {
                    FlipboardManager.getInstanceOrCreate().updateSections(sections);
                }

                app.onUserStateLoaded(this);
            } finally {
                syncInProgress = false;
            }
        }

    }

    /**
     * Loads the user's sections from the database.
     */
    void loadSections() {
        // Auth-required sections whose service has no account are collected here and deleted after
        // the read transaction.
        final List<Section> unsubscribedSections = new ArrayList<Section>();
        final FlipboardManager app = FlipboardManager.getInstanceOrCreate();
        app.runDbTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void run() {
                // Section.fromDatabase builds a section from the current row and may return null,
                // which is skipped.
                query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", userId);
                while (cursor.moveToNext()) {
                    final Section s = Section.fromDatabase(this);
                    if (s != null) {
                        // Only the first cover-stories row is used; later ones are skipped and
                        // stay in the database.
                        if (s.isCoverStories()) {
                            if (coverStoriesSection != null) {
                                continue;
                            }
                            coverStoriesSection = s;
                        } else {
                            // Relies on loadAccounts having run: auth-required sections without an
                            // account are dropped.
                            if (s.isAuthRequired() && !hasAccount(s.getService())) {
                                // remove sections no longer valid
                                unsubscribedSections.add(s);
                                continue;
                            }
                        }
                        // Temporary sections are deleted in a nested transaction and not added,
                        // but still get the listener attached below.
                        if (s.isTemporary()) {
                            FlipboardManager.getInstanceOrCreate().runDbTransaction("sections", true, new DatabaseHandler() {
                                @Override
                                public void run() {
                                    delete("id = ?", new String[]{String.valueOf(s.getId())});
                                }
                            });
                        } else {
                            // Cover stories is added to the list but not flagged subscribed.
                            if (!s.isCoverStories()) {
                                s.setSubscribed(true);
                            }
                            sections.add(s);
                        }
                        s.addObserver(sectionListener);
                    }
                }
            }
        });

        log.debug("Loaded %d sections from database: coverStories = %s", sections.size(), coverStoriesSection);

        // no cover stories section?  add it...
        if (coverStoriesSection == null) {
            // No cover-stories row was found, so a new section is made; the field is set at once
            // while the insert runs on a background thread.
            coverStoriesSection = new Section(
                    COVER_STORIES_ID,
                    null,
                    app.getAppContext().getString(R.string.cover_stories_title),
                    "flipboard",
                    "",
                    true);
            FlipboardManager.getInstanceOrCreate().runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Maps to the private addSection with fromServer true, so positions are
                    // renumbered afterwards; cover stories goes to index 0 by identity.
                    addSection(coverStoriesSection, false, true, null, null);
                }
            });
            // Marked dirty right away, before the background insert runs.
            coverStoriesSection.setDirty(true);
        }

        // Orders by stored position before cover stories is moved to the front.
        sortSections();

        // start with cover stories on top...
        if (coverStoriesSection.getPosition() != 0) {
            // If cover stories isn't at position 0 it is moved to index 0 and every section
            // renumbered from 0; e.g. A(1), B(2), cover(3) becomes cover 0, A 1, B 2.
            sections.remove(coverStoriesSection);
            sections.add(0, coverStoriesSection);

            int i = 0;
            for (Section s : sections) {
                s.setPosition(i++);
            }
        }

        // remove any unused sections
        if (unsubscribedSections.size() > 0) {
            // Dropped sections are deleted from the database, then changeState(null) queues the
            // remaining list for upload.
            app.runDbTransaction("sections", true, new DatabaseHandler() {
                @Override
                public void run() {
                    for (Section section : unsubscribedSections) {
                        delete("id = ?", new String[]{String.valueOf(section.getId())});
                    }
                }
            });

            changeState((StateChange) null);
        }

        // One UserToggle is posted after loading, whatever was found.
        listeners.post(new UserToggle(this));
    }

    /**
     * Adds the default sections for the current locale, for first launch.
     */
    public void addDefaultSections() {
        // Fetches on an IO thread; the status check, JSON parsing and section adds run on the main
        // thread because observeOn comes before them.
        FlipboardManager.getInstanceOrCreate().getFlapClient2()
                .fetchStaticFile2("firstLaunchFeedDirect.json", null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<Response<ResponseBody>>() {
                    @Override
                    public void call(Response<ResponseBody> response) {
                        // Any status other than 200 becomes an error, reported in onError.
                        if (response.code() != 200) {
                            throw new RuntimeException("Unexpected response from flap: " + response.message());
                        }
                    }
                })
                .map(new Func1<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public Map<String, ArrayList<DefaultSectionInfo>> call(Response<ResponseBody> response) {
                        TypeToken<Map<String, ArrayList<DefaultSectionInfo>>> typeToken =
                                new TypeToken<Map<String, ArrayList<DefaultSectionInfo>>>() {};
                        return JsonSerializer.fromJson(response.body().byteStream(), typeToken);
                    }
                })
                .subscribe(new ObserverAdapter<Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public void onNext(Map<String, ArrayList<DefaultSectionInfo>> languagesToSections) {
                        // find correct list for current locale
                        String locale = Locale.getDefault().toString();
                        String language = Locale.getDefault().getLanguage();
                        // Falls back from the full locale to the language to "en"; e.g. "fr_CA"
                        // uses "fr" when only that key exists and "en" when neither does.
                        if (!languagesToSections.containsKey(locale)) {
                            locale = languagesToSections.containsKey(language) ? language : "en";
                        }
                        ArrayList<DefaultSectionInfo> defaultSections = languagesToSections.get(locale);

                        for (int i = 0; i < defaultSections.size(); i++) {
                            DefaultSectionInfo info = defaultSections.get(i);

                            Section section = new Section(info.remoteid, null, info.title, "flipboard", info.imageURL, false);
                            // isLast goes in as the public updateSection flag, which becomes the
                            // private updateFollowedAuthorSection, so only the final add posts a
                            // UserToggle for unmoved positions and asks the app to update its
                            // section.
                            boolean isLast = (i == defaultSections.size() - 1);
                            addSection(section, true, isLast, "default_toc", null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CrashReporter.reportException(e, null);
                    }
                });
    }

    /**
     * Removes sections whose remote id occurs more than once.
     */
    public void removeDuplicateSections() {
        // Keeps the first section for each remote id in list order and removes later ones;
        // removing while iterating the copy-on-write list doesn't disturb the loop.
        Set<String> remoteIds = new HashSet<String>();
        for (Section section : sections) {
            if (!remoteIds.add(section.getRemoteId())) {
                removeSection(section);
            }
        }
    }

    /**
     * Sort the sections list according to position.
     */
    void sortSections() {
        if (sections.size() <= 1) {
            return;
        }

        // Sorts a snapshot array and swaps in a new list rather than sorting in place; readers
        // holding the old list keep the old order.
        Section[] array = new Section[sections.size()];
        sections.toArray(array);
        Arrays.sort(array, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                // Ascending by position; Arrays.sort on objects is stable, so equal positions keep
                // their list order.
                return lhs.getPosition() - rhs.getPosition();
            }
        });
        sections = new CopyOnWriteArrayList<Section>(array);
    }

    /**
     * Get the cover stories section. Will be null until user sections list is loaded.
     */
    public Section getCoverStoriesSection() {
        return coverStoriesSection;
    }

    /**
     * Not deduplicated; getOrCreateSection checks findSection before adding.
     */
    public void addPendingSection(Section section) {
        pendingSections.add(section);
    }

    /**
     * Removes an existing section matching the given one, and adds the new one at its position.
     */
    public Section replaceSection(Section derezced, String vias) {
        // index ends at sections.size() when nothing matches, which maps to -1 below.
        int index = 0;
        Section existing = null;
        for (Section s : sections) {
            if (s.isSameAs(derezced)) {
                existing = s;
                break;
            }
            index++;
        }

        if (existing != null) {
            // Removed through the private overload with fromServer false and fire true: an
            // unsubscribe usage event and a UserToggle, with no renumbering.
            removeSection(existing, false, true, vias);
        }

        // E.g. replacing A in [cover, A, B]: index 1, A is removed and the new section is inserted
        // at 1. An index equal to the list size becomes -1, which places the section at index 1.
        return addSection(derezced, index == sections.size() ? -1 : index, true, true, true, vias, null);
    }

    /**
     * @param derezced  The section not yet added to the list of sections when this method is called.
     * @param broadcast If false, you should broadcast the message that will let the UI know about this.
     */
    public Section addSection(final Section derezced, boolean broadcast, boolean updateSection, String vias, String via) {
        // Maps to the private overload with UNSORTED_INDEX and fromServer true; broadcast becomes
        // its updateSection and updateSection its updateFollowedAuthorSection.
        return addSection(derezced, UNSORTED_INDEX, true, broadcast, updateSection, vias, via);
    }

    /**
     * The private fromServer is passed as true here; this fromServer becomes its updateSection and
     * broadcast its updateFollowedAuthorSection.
     */
    public Section addSection(final Section derezced, int sectionPosition, boolean fromServer, boolean broadcast, String vias, String via) {
        return addSection(derezced, sectionPosition, true, fromServer, broadcast, vias, via);
    }

    /**
     * Runs addSectionAndFollow on an IO thread; the added section isn't returned, so callers learn
     * of it through SECTION_ADDED.
     */
    public void addSectionInBackground(final Section section, final boolean fromServer, final boolean updateSection, final String vias, final String via, final Ad ad) {
        Observable
                .just(section)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<Section>() {
                    @Override
                    public void call(Section section) {
                        addSectionAndFollow(section, fromServer, updateSection, vias, via, ad);
                    }
                })
                .subscribe();
    }

    /**
     * Adds the section, and follows its author if it is an author section.
     */
    public Section addSectionAndFollow(final Section derezced, boolean fromServer, boolean updateSection, final String vias, final String via, final Ad ad) {
        // Author sections are followed on the server and flagged as following locally before the
        // request completes; on error the old flag is restored and FOLLOWING_CHANGED posted again.
        if (derezced != null && derezced.isAuthorSection()) {
            final boolean oldFollowValue = derezced.getDescriptor().isFollowingAuthor();
            // Without a user id no request is made, but the local flag is still set to following
            // below.
            if (derezced.getDescriptor().getUserid() != null) {
                final List<String> userids = Collections.singletonList(derezced.getDescriptor().getUserid());

                FlipboardManager.getInstanceOrCreate().getFlapClient2().getClient().follow(userids,
                        derezced.getAuthorService(), null)
                        .subscribeOn(Schedulers.io())
                        .doOnNext(new Action1<FlapObjectResult>() {
                            @Override
                            public void call(FlapObjectResult flapObjectResult) {
                                if (!flapObjectResult.success) {
                                    throw new RuntimeException("Server says unsuccessful");
                                }
                            }
                        }).subscribe(new SubscriberAdapter<FlapObjectResult>() {
                    @Override
                    public void onError(Throwable throwable) {
                        // Restores the value read before the optimistic update.
                        derezced.getDescriptor().setFollowingAuthor(oldFollowValue);
                        sectionEvents.post(new ServiceEvent(ServiceEventType.FOLLOWING_CHANGED, UserSessionManager.this, derezced));
                        notifyObservers(ServiceEventType.FOLLOWING_CHANGED, derezced);
                    }

                    @Override
                    public void onCompleted() {
                        UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social)
                                .set(UsageEvent.CommonEventData.section_id, derezced.getRemoteId())
                                .set(UsageEvent.CommonEventData.partner_id, derezced.getPartnerId())
                                .set(UsageEvent.CommonEventData.type, derezced.getFeedType())
                                .set(UsageEvent.CommonEventData.nav_from, vias)
                                .submit();
                        // The ad is reported only after the server confirmed the follow.
                        AdReporter.report(via, ad, true, false);
                    }
                });
            }

            // update optimistically before the server tells us it's OK.
            derezced.getDescriptor().setFollowingAuthor(true);
            sectionEvents.post(new ServiceEvent(ServiceEventType.FOLLOWING_CHANGED, UserSessionManager.this, derezced));
            notifyObservers(ServiceEventType.FOLLOWING_CHANGED, derezced);
        }

        return addSection(derezced, fromServer, updateSection, vias, via);
    }

    /**
     * @param derezced                    The section not yet added to the list of sections when this method is called.
     * @param sectionPosition             would typically be UNSORTED_INDEX (-1), -2 for the end, or a position
     * @param fromServer                  whether to persist the positions of all sections afterwards
     * @param updateSection               whether to report the subscription
     * @param updateFollowedAuthorSection whether to notify listeners and update the section
     * @return The Section that was added, or the existing one matching it.
     */
    private Section addSection(
            final Section derezced,
            final int sectionPosition,
            boolean fromServer,
            final boolean updateSection,
            boolean updateFollowedAuthorSection,
            final String vias,
            final String meid) {

        // From here the section is inserted, stored, announced and, depending on the flags,
        // renumbered and updated.
        log.debug("requesting addSection for section %s, for index %d", derezced.getTitle(), sectionPosition);
        // Duplicate check by isSameAs: an existing match is returned untouched, with no database
        // write or events.
        for (Section section : sections) {
            if (section.isSameAs(derezced)) {
                return section;
            }
        }

        // The insert runs inside changeState, so it happens under stateLock and the new list is
        // queued for upload.
        changeState(new StateChange() {
            @Override
            public boolean apply() {
                final int insertPosition;
                // Identity comparison with this session's cover-stories object.
                if (derezced == coverStoriesSection) {
                    // cover stories always go first.
                    insertPosition = 0;
                } else {
                    // E.g. 3 inserts at index 3, -2 appends and 0 or -1 inserts at index 1 after
                    // cover stories; sectionPosition must not exceed the list size, or List.add
                    // throws IndexOutOfBoundsException.
                    if (sectionPosition > 0) {
                        insertPosition = sectionPosition;
                    } else if (sectionPosition == -2) {
                        // magic value -2 = at end
                        insertPosition = sections.size();
                    } else {
                        insertPosition = 1;
                    }

                    // Cover stories isn't flagged subscribed on this path.
                    derezced.setSubscribed(true);
                }
                sections.add(insertPosition, derezced);
                // Only the inserted section's position is set; the sections after it shift in the
                // list but keep their old positions until updateSectionPositions runs.
                derezced.setPosition(insertPosition);

                return true;
            }
        });

        final Section newSection = derezced;
        // A new row is inserted on this path; the descriptor JSON carries the section data and the
        // returned row id becomes the section id.
        app.runDbTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("uid", userId);
                cv.put("pos", newSection.getPosition());
                cv.put("descriptor", JsonSerializer.toJsonBytes(newSection.getDescriptor()));

                newSection.setId(insert(cv));
                if (newSection.getId() >= 0) {
                    // updateSection only governs the subscribe usage event and the ad report.
                    if (updateSection) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, newSection.getRemoteId());
                        event.set(UsageEvent.CommonEventData.nav_from, vias);
                        event.set(UsageEvent.CommonEventData.type, ShareUsageTracker.getSectionType(newSection));
                        // ad_id is set only when positive.
                        if (newSection.getAdId() > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, newSection.getAdId());
                        }
                        event.set(UsageEvent.CommonEventData.ad_type, newSection.getAdType());
                        event.set(UsageEvent.CommonEventData.referring_section_id, newSection.getReferringSectionId());
                        event.submit(true);

                        AdReporter.report(meid, null, false, false);
                    }
                    log.info("just inserted section %s gets ID: %d: %s", newSection.getRemoteId(), newSection.getId(), newSection.getMeta());
                }
            }
        });

        flipboard.io.ItemCache.saveItems(derezced, true);

        // Attached so RELOGIN messages from this section reach the session.
        derezced.addObserver(sectionListener);

        // SECTION_ADDED goes both to the message bus and to the inherited observers.
        sectionEvents.post(new ServiceEvent(ServiceEventType.SECTION_ADDED, this, derezced));
        notifyObservers(ServiceEventType.SECTION_ADDED, derezced);

        // fromServer renumbers all positions and persists moved ones, posting UserToggle when
        // updateFollowedAuthorSection is set; otherwise that flag alone posts a UserToggle.
        if (fromServer) {
            updateSectionPositions(sections, updateFollowedAuthorSection);
        } else if (updateFollowedAuthorSection) {
            listeners.post(new UserToggle(this));
        }

        // Sections still loading, cover stories and sessions without a valid uid are not sent to
        // updateSections.
        if (updateFollowedAuthorSection && !derezced.isLoading()) {
            if (!derezced.isCoverStories() && hasValidUid()) {
                FlipboardManager.getInstanceOrCreate().updateSections(Collections.singletonList(derezced));
            }
        }

        return derezced;
    }

    /**
     * Initialize newly registered user. Adds the preselected sections, skipping the first
     * maxCuratedStories of them, and the default sections not added yet.
     */
    public void addFirstLaunchSections(ConfigFirstLaunch launch, int maxCuratedStories, String via) {

        // Topic-picker defaults are used when the app shows the topic picker and the config has
        // them; otherwise DefaultSections.
        List<FirstRunSection> sourceList;
        if (!FlipboardManager.getInstanceOrCreate().skipsTopicPicker() && launch.TopicPickerDefaultSections != null) {
            sourceList = launch.TopicPickerDefaultSections;
        } else {
            sourceList = launch.DefaultSections;
        }
        // Preselected sections are taken in order and the first maxCuratedStories of them skipped;
        // e.g. with 2 and preselected A, B, C only C is added.
        for (FirstRunSection featured : launch.SectionsToChooseFrom) {
            if (featured.preselected) {
                if (maxCuratedStories > 0) {
                    --maxCuratedStories;
                    continue;
                }
                Section rezced = new Section(featured, featured.title);
                // Each add goes through the public overload with broadcast and updateSection true;
                // the section is marked dirty after it is in the list.
                addSection(rezced, true, true, via, null);
                rezced.setDirty(true);
            }
        }

        // Defaults the app already reports as added, by remote id, are skipped so overlaps with
        // preselected sections aren't added twice.
        for (FirstRunSection frs : sourceList) {
            if (!FlipboardManager.getInstanceOrCreate().isSectionAdded(frs.remoteid)) {
                // not already added
                Section rezced = new Section(frs, frs.title);
                addSection(rezced, true, true, via, null);
                rezced.setDirty(true);
            }
        }
    }

    /**
     * Clears the item cache and removes all sections.
     */
    public void removeAllSections() {
        // The item cache is cleared for all sections at once before they are removed.
        flipboard.io.ItemCache.clearAll();

        changeState(new StateChange() {
            @Override
            public boolean apply() {
                // Walks backwards by index; each removeSection runs its own changeState inside
                // this one on the same thread, which the reentrant lock allows. Cover stories
                // stays, since removeSection refuses it.
                for (int i = sections.size(); --i >= 0; ) {
                    Section section = sections.get(i);
                    removeSection(section);
                }

                return true;
            }
        });
    }

    /**
     * Saves the section meta-data.
     */
    public void saveSection(final Section section) {
        // Start time for the duration in the log line.
        final long now = System.currentTimeMillis();

        // Meta goes to the item cache; the database row gets only the descriptor and position.
        flipboard.io.ItemCache.saveMeta(section);

        app.runDbTransaction("sections", new DatabaseHandler() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("descriptor", JsonSerializer.toJsonBytes(section.getDescriptor()));
                cv.put("pos", section.getPosition());

                // The flag is cleared before the write, even when no row matches the id.
                section.getMeta().setModified(false);

                // remove obsolete columns
                cv.put("items", (byte[]) null);
                cv.put("sectionId", (byte[]) null);
                cv.put("title", (byte[]) null);
                cv.put("service", (byte[]) null);
                cv.put("image", (byte[]) null);
                cv.put("remoteId", (byte[]) null);
                cv.put("unreadRemoteId", (byte[]) null);
                cv.put("private", (byte[]) null);
                cv.put("unreadRemoteId", (byte[]) null);
                cv.put("tocItem", (byte[]) null);
                cv.put("metaData", (byte[]) null);

                // Logs only when a row with the section's id was updated.
                if (update(cv, "id = ?", new String[]{String.valueOf(section.getId())})) {
                    log.info("Saved section %s, %s items: %,d ms", section.getTitle(), section.getItems().size(), (System.currentTimeMillis() - now));
                }
            }
        });
    }

    /**
     * Nulls the items column in every row of the sections table; the constructor runs it once,
     * guarded by a preference flag.
     */
    public void clearOldItemStorage() {
        app.runDbTransaction("sections", new DatabaseHandler() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();

                // remove obsolete columns
                cv.put("items", (byte[]) null);
                // db.update returns the number of rows changed; fewer than one logs a warning,
                // which also happens for an empty table.
                if (db.update(table, cv, null, null) < 1) {
                    Logger.main.warn("Unable to clear old item storage");
                }
            }
        });
    }

    /**
     * Moves a section to another position.
     *
     * @param clientOrServerBased whether the positions are client indexes, which don't count the cover
     *                            stories section.  'true' = client.
     */
    public boolean moveSection(int sourcePosition, int targetPosition, boolean clientOrServerBased) {
        // Client positions don't count cover stories, so they are shifted by one; e.g. client 0 to
        // 2 becomes list index 1 to 3. Negative values are left as they are.
        if (clientOrServerBased) {
            if (sourcePosition >= 0) {
                sourcePosition++;
            }
            if (targetPosition >= 0) {
                targetPosition++;
            }
        }

        // Index 0 is cover stories and can be neither moved nor targeted.
        if (sourcePosition == 0 || targetPosition == 0) {
            return false;
        }

        final int fromIndex = sourcePosition;
        final int toIndex = targetPosition;

        // The move runs later on a background thread, so true only means it was accepted;
        // out-of-range indexes are dropped there.
        FlipboardManager.getInstanceOrCreate().runInBackground(new Runnable() {
            @Override
            public void run() {
                changeState(new StateChange() {
                    @Override
                    public boolean apply() {
                        if (fromIndex >= sections.size() || toIndex >= sections.size()) {
                            return false;
                        }
                        // Remove, then insert at toIndex; e.g. [cover, A, B, C] moving 1 to 3
                        // gives [cover, B, C, A].
                        Section section = sections.remove(fromIndex);
                        sections.add(toIndex, section);

                        // update section dbs
                        updateSectionPositions(sections, true);

                        return true;
                    }
                });
            }
        });

        return true;
    }

    /**
     * Sets the position for each section listed, making persistent.
     */
    public void updateSectionPositions(List<Section> sections, boolean fire) {
        if (sections.size() == 0) {
            return;
        }

        final List<Section> moved = new ArrayList<Section>();
        // The sections parameter hides the field; every caller here passes the field itself.
        final List<Section> sy = sections;
        changeState(new StateChange() {
            @Override
            public boolean apply() {
                // Numbering starts at 0 when the list begins with cover stories, else at 1; e.g.
                // [cover, A, B] gives 0, 1, 2 and [A, B] gives 1, 2.
                int pos = sy.get(0).isCoverStories() ? 0 : 1;

                for (Section s : sy) {
                    if (s.getPosition() != pos) {
                        s.setPosition(pos);
                        moved.add(s);
                    }
                    ++pos;
                }

                // Returning false when nothing moved keeps changeState from queuing an upload.
                if (moved.size() > 0) {
                    // sortSections swaps a new list object into the field.
                    sortSections();
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (moved.size() > 0) {
            listeners.post(new UserToggle(this));

            log.info("Syncing state: %d moved", moved.size());
            // Moved rows are written a second later in one transaction by SectionPositionRunnable.
            app.runDelayed(1000L, new SectionPositionRunnable(this, moved));
        } else if (fire) {
            listeners.post(new UserToggle(this));
        }
    }

    /**
     * Remove a section from the user's list of sections, and unfollow its author if it is an author section.
     */
    public boolean removeSectionAndUnfollow(final Section section, boolean updateSection, String vias, String via, Ad ad) {
        // The section is removed first; the unfollow below runs for author sections whatever the
        // removal returned.
        final boolean fires = removeSection(section, updateSection, vias);
        if (section.isAuthorSection()) {
            final boolean oldFollowValue = section.isFollowing();
            final List<String> userids = Collections.singletonList(section.getDescriptor().getUserid());
            FlipboardManager.getInstanceOrCreate().getFlapClient2().getClient().unfollow(userids, "flipboard", null)
                    .subscribeOn(Schedulers.io())
                    .doOnNext(new Action1<FlapObjectResult>() {
                        @Override
                        public void call(FlapObjectResult flapObjectResult) {
                            if (!flapObjectResult.success) {
                                throw new RuntimeException("Server says unsuccessful");
                            }
                        }
                    }).subscribe(new SubscriberAdapter<FlapObjectResult>() {
                @Override
                public void onError(Throwable e) {
                    section.getDescriptor().setFollowingAuthor(oldFollowValue);
                    sectionEvents.post(new ServiceEvent(ServiceEventType.FOLLOWING_CHANGED, UserSessionManager.this, section));
                    notifyObservers(ServiceEventType.FOLLOWING_CHANGED, section);
                }
            });

            // update optimistically before the server tells us it's OK.
            section.getDescriptor().setFollowingAuthor(false);
            sectionEvents.post(new ServiceEvent(ServiceEventType.FOLLOWING_CHANGED, UserSessionManager.this, section));
            notifyObservers(ServiceEventType.FOLLOWING_CHANGED, section);
        }
        // The ad is reported only when a section was actually removed.
        if (fires) {
            AdReporter.report(via, ad, true, false);
        }
        return fires;
    }

    /**
     * Removes with positions renumbered afterwards and the unsubscribe usage event.
     */
    public boolean removeSection(Section derezced) {
        return removeSection(derezced, true, true, null);
    }

    /**
     * Convenience function to remove a section.
     */
    public boolean removeSection(Section section, boolean fire, String vias) {
        // fromServer true: positions are renumbered and persisted after removal.
        return removeSection(section, true, fire, vias);
    }

    /**
     * Convenience function to remove a section given a remote id.
     */
    public boolean removeSection(String remoteId) {
        // fire false: no unsubscribe usage event.
        return removeSection(remoteId, false, null);
    }

    /**
     * Convenience function to remove a section given a remote id.
     */
    public boolean removeSection(String remoteId, boolean fire, String vias) {
        // findSection also tries the id with the "auth/" prefix toggled.
        Section s = findSection(remoteId);
        return s != null && removeSection(s, true, fire, vias);
    }

    /**
     * Replaces a magazine in the subscribedMagazine list.
     *
     * @param magazine The magazine object that should be used from now on
     */
    public void replaceMagazine(Magazine magazine) {
        // subscribedMagazines must be loaded; the first magazine with the same target is replaced
        // in place, keeping its position.
        for (int i = 0, l = subscribedMagazines.size(); i < l; i++) {
            if (subscribedMagazines.get(i).magazineTarget.equals(magazine.magazineTarget)) {
                subscribedMagazines.remove(i);
                subscribedMagazines.add(i, magazine);
                flipboard.io.UserDataCache.eventBus.post(new flipboard.io.UserDataCache.Event.Changed(magazine.remoteid));
                break;
            }
        }
        // MAGAZINES_CHANGED is posted even when no magazine matched.
        sectionEvents.post(new ServiceEvent(ServiceEventType.MAGAZINES_CHANGED, this, null));
        notifyObservers(ServiceEventType.MAGAZINES_CHANGED, null);
    }

    /**
     * Replaces the magazine locally and sends the edit to the server.
     * @param magazine The updated magazine
     * @param callback The callback
     */
    public void updateMagazine(final Magazine magazine, final FlapClient.Callback<Map<String, Object>> callback) {
        // The local copy is replaced first; the server edit follows through the app's API with the
        // given callback.
        replaceMagazine(magazine);
        app.getFlapApi().editMagazine(this, magazine, callback);
    }

    public void removeMagazine(String magazineTarget) {
        // The magazine's section is also unsubscribed by remote id, without a usage event.
        Magazine removed = findMagazine(magazineTarget);
        if (removed != null) {
            subscribedMagazines.remove(removed);
            if (removeSection(removed.remoteid)) {
                log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
            }
        }
        sectionEvents.post(new ServiceEvent(ServiceEventType.MAGAZINES_CHANGED, this, null));
        notifyObservers(ServiceEventType.MAGAZINES_CHANGED, null);
    }

    public void addMagazine(Magazine magazine) {
        // New magazines go to the front; nothing happens while the list isn't loaded.
        if (subscribedMagazines != null) {
            subscribedMagazines.add(0, magazine);
            FavoritesManager.events.post(new FavoritesManager.FavoritesEvent.SectionRemoved(magazine.remoteid));
            flipboard.io.UserDataCache.eventBus.post(new flipboard.io.UserDataCache.Event.Added(magazine.remoteid));
        }
    }

    public Magazine findMagazine(String magazineTarget) {
        // Null until magazines are loaded.
        if (this.subscribedMagazines == null) return null;
        for (Magazine magazine : this.subscribedMagazines) {
            if (magazine.magazineTarget.equals(magazineTarget)) return magazine;
        }
        return null;
    }

    /**
     * Remove a section from the user's list of sections.
     */
    private boolean removeSection(final Section section, boolean fromServer, boolean fire, final String via) {
        // Cover stories is refused: false is returned and nothing changes.
        if (section == coverStoriesSection) {
            return false;
        }

        final boolean fireNow = fire;
        // The list change, unsubscribe flag, listener removal and usage event all happen under
        // stateLock inside changeState.
        boolean anyChanged = changeState(new StateChange() {
            @Override
            public boolean apply() {
                // indexOf uses Section.equals; a section not in the list fails the change and
                // nothing below runs.
                int indexOfSection = sections.indexOf(section);
                if (indexOfSection < 0) {
                    log.error("failed to find section for deleting: %s", section.getRemoteId());
                    return false;
                }

                sections.remove(indexOfSection);
                section.setSubscribed(false);
                section.removeObserver(sectionListener);
                log.debug("removed section: %s", section);

                if (fireNow) {
                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                    event.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                    event.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId());
                    event.set(UsageEvent.CommonEventData.nav_from, via);
                    event.set(UsageEvent.CommonEventData.type, ShareUsageTracker.getSectionType(section));
                    if (section.getAdId() > 0) {
                        event.set(UsageEvent.CommonEventData.ad_id, section.getAdId());
                    }
                    event.set(UsageEvent.CommonEventData.ad_type, section.getAdType());
                    event.set(UsageEvent.CommonEventData.referring_section_id, section.getReferringSectionId());
                    event.submit();
                }

                return true;
            }
        });

        // The row delete, cache clear and events run only when the section was found and removed.
        if (anyChanged) {
            final Section removedSection = section;
            app.runDbTransaction("sections", true, new DatabaseHandler() {
                @Override
                public void run() {
                    delete("id = ?", new String[]{String.valueOf(removedSection.getId())});
                }
            });

            flipboard.io.ItemCache.clear(section);

            // With fromServer, positions are renumbered and persisted and UserToggle posted there;
            // otherwise UserToggle is posted here.
            if (fromServer) {
                updateSectionPositions(sections, true);
            } else {
                listeners.post(new UserToggle(this));
            }

            // Reset so the section no longer carries the deleted row's id.
            section.setId(0);

            // SECTION_REMOVED is sent last, after the list, cache and queued database delete.
            sectionEvents.post(new ServiceEvent(ServiceEventType.SECTION_REMOVED, this, section));
            notifyObservers(ServiceEventType.SECTION_REMOVED, section);
        }

        return anyChanged;
    }

    /**
     * Builds one muted-author record from the link's user id, username, title and service;
     * muteAuthors then updates state, caches and the UI.
     */
    public void muteAuthor(FeedSectionLink itemToMute) {
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.section_id, itemToMute.remoteid)
                .set(UsageEvent.CommonEventData.type, itemToMute.feedType)
                .submit();

        final UserState.MutedAuthor mutedAuthor = new UserState.MutedAuthor();
        mutedAuthor.authorID = itemToMute.userID;
        mutedAuthor.authorUsername = itemToMute.username;
        mutedAuthor.authorDisplayName = itemToMute.title;
        mutedAuthor.serviceName = itemToMute.service;
        muteAuthors(Collections.singletonList(mutedAuthor));

        // Posted here because muteAuthors doesn't post MUTED_AUTHORS_CHANGED itself.
        sectionEvents.post(new ServiceEvent(ServiceEventType.MUTED_AUTHORS_CHANGED, this, null));
        notifyObservers(ServiceEventType.MUTED_AUTHORS_CHANGED, null);
    }

    public void muteAuthors(final List<UserState.MutedAuthor> itemsToMute) {
        // The changeState result is ignored; caches are cleared and the UI told even when no state
        // existed.
        changeState(new StateChange() {
            @Override
            public boolean apply() {
                if (userState != null) {
                    return userState.muteAuthors(itemsToMute);
                }
                Logger.main.warn("Can't mute user, currentState is null");

                return false;
            }
        });
        clearSectionCaches();

        // The hidden-item notice is posted on the UI thread.
        FlipboardManager.getInstanceOrCreate().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hiddenItemEvents.post(new SourceMutedEvent(R.string.story_hidden_label_title));
            }
        });
    }

    public void muteSourceDomain(final String domain) {
        changeState(new StateChange() {
            @Override
            public boolean apply() {
                boolean shouldSave = userState != null && userState.state != null && userState.state.data != null;
                // The domain is added only once; the change still counts as saved when it was
                // already muted.
                if (shouldSave && !userState.state.data.mutedSourceDomains.contains(domain)) {
                    userState.state.data.mutedSourceDomains.add(domain);
                }

                return shouldSave;
            }
        });

        FlipboardManager.getInstanceOrCreate().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hiddenItemEvents.post(new SourceMutedEvent(R.string.story_hidden_label_title));
                // A UserContext is also posted on listeners.
                listeners.post(new UserContext(UserSessionManager.this));
            }
        });
    }

    public void unmuteSourceDomains(final List<String> domains) {
        changeState(new StateChange() {
            @Override
            public boolean apply() {
                boolean shouldSave = userState != null && userState.state != null && userState.state.data != null;
                if (shouldSave) {
                    // removeAll drops each occurrence of the given domains; the change counts as
                    // saved even when none were muted.
                    userState.state.data.mutedSourceDomains.removeAll(domains);
                }

                return shouldSave;
            }
        });
    }

    public void unmuteAuthors(final List<UserState.MutedAuthor> itemsToUnmute) {
        Logger.main.debug("Usage, unmute authors: %s", itemsToUnmute);

        changeState(new StateChange() {
            @Override
            public boolean apply() {
                if (userState != null) {
                    return userState.unmuteAuthors(itemsToUnmute);
                }
                Logger.main.warn("Can't unmute user, currentState is null");

                return false;
            }
        });
        // Section caches are cleared after the mute list changes, as in muteAuthors.
        clearSectionCaches();

        sectionEvents.post(new ServiceEvent(ServiceEventType.MUTED_AUTHORS_CHANGED, this, null));
        notifyObservers(ServiceEventType.MUTED_AUTHORS_CHANGED, null);
    }

    /**
     * Checks if a given item is muted.
     */
    public boolean isMuted(FeedItem item) {
        // status updates count as muted when they're turned off
        if (!showStatusUpdates && item.isStatus()) {
            return true;
        }

        // With state loaded, the author and URL of the item, its primary item and its original are
        // checked, then the source domain.
        if (userState != null) {
            if (isAuthorOrUrlMuted(item)) {
                return true;
            }

            // Check the primary item too.
            if (item.getPrimaryItem() != item && isAuthorOrUrlMuted(item.getPrimaryItem())) {
                return true;
            }

            // Check the original item.
            if (item.findOriginal() != item && isAuthorOrUrlMuted(item.findOriginal())) {
                return true;
            }

            // Check source domain
            if (item.getSourceDomain() != null && userState.state != null && userState.state.data != null) {
                // With a source domain and loaded data, the domain test decides the result; the
                // refersTo and group checks below aren't reached.
                return userState.state.data.mutedSourceDomains.contains(item.getSourceDomain());
            }

            // Check the item this one refers to.
            if (item.getRefersTo() != null) {
                // Recurses into the referred item and returns its result directly.
                return isMuted(item.getRefersTo());
            }
        }

        final List<FeedItem> groupItems = item.items;
        // A group counts as muted only when all its items are; e.g. a group of three with one
        // unmuted item is shown. An empty item list counts as muted.
        if (item.isGroup() && groupItems != null) {
            for (FeedItem possiblyDupedItem : groupItems) {
                if (!isMuted(possiblyDupedItem)) {
                    return false;
                }
            }

            // all items have been muted: this will be an empty group item.
            return true;
        }

        return false;
    }

    /**
     * Uses a pooled MutedAuthor as the lookup key instead of allocating one per item, then
     * releases it; callers must have checked that userState is set.
     */
    boolean isAuthorOrUrlMuted(FeedItem item) {
        // Avoid creating extra garbage when building the items:
        UserState.MutedAuthor currentMute = authorMuteCache.obtain(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
        // When the pool yields nothing a new object is made; it is released to the pool either
        // way.
        if (currentMute == null) {
            currentMute = new UserState.MutedAuthor();
        }

        currentMute.authorID = item.getUserid();
        currentMute.authorUsername = item.getAuthorUsername();
        currentMute.authorDisplayName = item.getAuthorDisplayName();
        currentMute.serviceName = item.getService();

        // Muted by author, or by hidden URL when the item has a source URL.
        boolean result = userState.isAuthorMuted(currentMute) ||
                (item.getSourceURL() != null && userState.isHiddenURL(item.getSourceURL()));
        authorMuteCache.release(UserState.MutedAuthor.class, currentMute);

        return result;
    }

    public boolean isAuthorMuted(String authorId) {
        // Compares author ids only, not usernames or services.
        if (authorId != null && userState != null && userState.state != null && userState.state.data != null) {
            for (UserState.MutedAuthor author : userState.state.data.getMutedAuthors()) {
                if (authorId.equals(author.authorID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void hideItem(final FeedItem item) {
        final String sourceUrl = item.getSourceURL();
        // Items without a source URL can't be hidden: no state change and no event.
        if (sourceUrl != null) {
            changeState(new StateChange() {
                @Override
                public boolean apply() {
                    // addHiddenURL reports whether the URL was new; hiding the same URL again
                    // posts no event and queues nothing.
                    boolean modified = userState != null && userState.addHiddenURL(sourceUrl);
                    if (modified) {
                        hiddenItemEvents.post(new ItemHiddenEvent(item, R.string.story_hidden_label_title));
                    }

                    return modified;
                }
            });
        }
    }

    public void postItemHidden(FeedItem item) {
        // Posts the notice directly, without changing the state.
        hiddenItemEvents.post(new ItemHiddenEvent(item, R.string.hidden_item_text_hidden));
    }

    /**
     * Stores the user's reply to the rate-me prompt.
     */
    public void setRateMeReply(final String reply) {
        changeState(new StateChange() {
            @Override
            public boolean apply() {
                // The field is read once into a local under the lock.
                UserState currentState = userState;
                boolean shouldSave = currentState != null && currentState.state != null && currentState.state.data != null;
                if (shouldSave) {
                    currentState.state.data.rateMeReply = reply;
                }

                return shouldSave;
            }
        });
    }

    /**
     * Reset the caches of all sections.
     */
    void clearSectionCaches() {
        // Iterates the list object current at the start; a sortSections swap during the loop
        // doesn't affect it.
        for (Section section : sections) {
            section.clearCaches();
        }
    }

    /**
     * Make a user state object that we can save.
     */
    public UserState createUserState() {
        // Parses the string user id as a long; a non-numeric id throws NumberFormatException.
        return new UserState(Long.parseLong(userId), userState);
    }

    /**
     * Get the first read-later service the user has an account for.
     */
    public ConfigService getReadLaterService() {
        if (userState != null) {
            // Follows the registry's order of read-later services; the first with a stored account
            // wins. Returns null when no state is loaded.
            for (ConfigService readLaterService : ConfigServiceRegistry.getReadLaterServices()) {
                if (getAccount(readLaterService.id) != null) {
                    return readLaterService;
                }
            }
        }
        return null;
    }

    public String getReadLaterServiceId() {
        ConfigService service = getReadLaterService();
        return service == null ? null : service.id;
    }

    public List<String> getBugReportEmails() {
        return userState != null ? userState.state.data.emailAddressesForBugReporting : null;
    }

    public void setBugReportEmails(final List<String> emailsToSave) {
        // Null or empty lists are ignored, so stored addresses can't be cleared through this
        // method.
        if (emailsToSave != null && !emailsToSave.isEmpty()) {
            changeState(new StateChange() {
                @Override
                public boolean apply() {
                    if (userState != null) {
                        userState.state.data.emailAddressesForBugReporting = emailsToSave;
                        // Marks the state modified explicitly; the change returns true even when
                        // no state is loaded.
                        userState.state.unmodified = false;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Logs out of all read-later services except the given one.
     */
    public void logoutOtherReadLaterServices(String serviceId) {
        List<Account> toRemove = new ArrayList<Account>();
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            Account a = entry.getValue();
            // Every read-later account of a different service is selected for logout.
            if (a.isReadLater() && !a.getService().equals(serviceId)) {
                toRemove.add(entry.getValue());
            }
        }

        // Logout goes through the app by service name.
        for (Account account : toRemove) {
            app.logout(account.getService());
        }
    }

    /**
     * Get the subscription state HTML for a subscription service (background only)
     */
    public String getSubscriptionHtml(String serviceName) {
        ConfigService configService = FlipboardManager.getInstanceOrCreate().getConfigService(serviceName);
        // Only server-provided subscription services produce HTML; others return null.
        if (configService.fromServer && configService.isSubscriptionService) {
            boolean isSmartphone = FlipboardManager.getInstanceOrCreate().isPhone();
            Account account = getAccount(configService.id);
            // Subscribing is allowed on standard devices when the user has no account or the
            // account allows it.
            boolean allowedToSubscribe = FlipboardManager.isStandardDevice && (account == null || account.getUserService().getAllowedToSubscribe());
            String html;

            if (account == null) {
                html = isSmartphone ? configService.stateNonAuthenticatedSmartphoneHTML(allowedToSubscribe) :
                        configService.stateNonAuthenticatedTabletHTML(allowedToSubscribe);
                // The generic non-authenticated HTML, processed by the app, is used when the
                // device-specific one is null.
                return (html == null) ? FlipboardManager.getInstanceOrCreate().processHtml(configService.stateNonAuthenticatedHTML) : html;
            } else if (!account.isSubscriber()) {
                // logged in, but not subscribed!
                return isSmartphone ? configService.stateAuthenticatedNonSubscriberSmartphoneHTML(allowedToSubscribe) :
                        configService.stateAuthenticatedNonSubscriberTabletHTML(allowedToSubscribe);
            } else if (!account.isEntitled()) {
                // logged in and subscribed, but needs upgrade!
                return isSmartphone ? configService.stateAuthenticatedNonEntitledSmartphoneHTML(allowedToSubscribe) :
                        configService.stateAuthenticatedNonEntitledTabletHTML(allowedToSubscribe);
            }

            // Subscribed and entitled accounts get no HTML.
            return null;
        }

        return null;
    }

    /**
     * Get the subscription status for a subscription service (background only)
     */
    public String getSubscriptionStatus(String serviceName) {
        ConfigService configService = FlipboardManager.getInstanceOrCreate().getConfigService(serviceName);
        if (configService.fromServer && configService.isSubscriptionService) {
            Account account = getAccount(configService.id);
            if (account != null) {
                // E.g. subscriber and entitled gives "subscribed", subscriber only gives
                // "needsUpgrade", not a subscriber gives "needsSubscription".
                return account.isSubscriber() ? (account.isEntitled() ? "subscribed" : "needsUpgrade") : "needsSubscription";
            }

            return "needsSubscription";
        }

        return null;
    }

    /**
     * Get the account status for any service (background only)
     */
    public String getAccountStatus(String serviceName) {
        Account account = getAccount(serviceName);
        if (account != null) {
            // Entitlement is checked before subscription, so an entitled account reports
            // "entitled" whether or not it is a subscriber.
            return account.isEntitled() ? "entitled" : (account.isSubscriber() ? "subscribed" : "authenticated");
        } else {
            return "unauthenticated";
        }
    }

    /**
     * Get the subscription type for a given service
     */
    public String getSubscriptionType(String serviceName) {
        Account account = getAccount(serviceName);
        String subscriptionType = null;
        if (account != null) {
            subscriptionType = account.getSubscriptionType();
        }
        return subscriptionType;
    }

    /**
     * Returns the cached recommended boards, or fetches them from the server.
     */
    public Observable<RecommendedBoards> getRecommendedBoards() {
        // Without a cache the network result is returned and cached only if valid; results are
        // delivered on the main thread.
        if (recommendedBoards == null) {
            return FlipboardManager.getInstanceOrCreate().getFlapClient2().getClient().getRecommendedBoards()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<RecommendedBoards>() {
                        @Override
                        public void call(RecommendedBoards list) {
                            if (list.isValid()) {
                                recommendedBoards = list;
                            }
                        }
                    });
        }
        // Reached only with a cached value, so the just() emits that value.
        return Observable.just(recommendedBoards);
    }

    public void clearRecommendedBoards() {
        recommendedBoards = null;
        // RECOMMENDATIONS_CHANGED goes only to sectionEvents.
        sectionEvents.post(new ServiceEvent(ServiceEventType.RECOMMENDATIONS_CHANGED, this, null));
    }

    /**
     * Gets the magazines for current user. This is a cached value. If it isn't loaded yet, a fetch
     * is started and an empty list is returned; MAGAZINES_CHANGED is posted once they arrive.
     *
     * @return subscribed magazines, empty list or null if not logged in a user
     */
    public List<Magazine> getMagazines() {
        // Unloaded magazines start a fetch and return an immutable empty list; without a valid uid
        // the null field is returned.
        if (subscribedMagazines == null && hasValidUid()) {
            fetchMagazines();
            return Collections.emptyList();
        } else {
            return subscribedMagazines;
        }
    }

    public List<Magazine> getContributorMagazines() {
        return contributorMagazines;
    }

    public List<Magazine> getAllMagazines() {
        List<Magazine> result = new ArrayList<Magazine>();
        // A fresh list, subscribed first then contributor magazines; changing it doesn't touch the
        // cached lists.
        if (subscribedMagazines != null) {
            result.addAll(subscribedMagazines);
        }
        if (contributorMagazines != null) {
            result.addAll(contributorMagazines);
        }
        return result;
    }

    public Magazine getMagazine(String magazineTarget) {
        if (magazineTarget == null) return null;

        // With loaded magazines a miss returns null without fetching; contributor magazines aren't
        // searched.
        if (subscribedMagazines != null) {
            for (Magazine m : subscribedMagazines) {
                if (m.magazineTarget.equals(magazineTarget)) return m;
            }
            return null;
        }

        // Not loaded: a fetch is started and null returned this time.
        fetchMagazines();
        return null;
    }

    public void setMagazines(List<Magazine> magazines) {
        setMagazines(magazines, false);
    }

    /**
     * Save fetched magazines. A null list only replaces the existing magazines when
     * successfullyFetched is true.
     *
     * @param magazines           The fetched magazines.
     * @param successfullyFetched Whether or not the magazines were fetched successfully from server
     */
    public void setMagazines(List<Magazine> magazines, boolean successfullyFetched) {
        // E.g. setMagazines(null) keeps the cached list, while setMagazines(null, true) sets it to
        // null.
        if (successfullyFetched || magazines != null) {
            this.subscribedMagazines = magazines;
        }
    }

    /**
     * Loads magazines associated with this user from internal database.
     *
     * @param loadInBackground true to load them on a background thread and notify listeners afterwards.
     */
    void loadMagazines(boolean loadInBackground) {
        // The synchronous load posts no events; the background load posts MAGAZINES_CHANGED when
        // done.
        if (!loadInBackground) {
            loadMagazinesFromDb();
        } else {
            app.runInBackground(new Runnable() {
                @Override
                public void run() {
                    loadMagazinesFromDb();
                    sectionEvents.post(new ServiceEvent(ServiceEventType.MAGAZINES_CHANGED, UserSessionManager.this, null));
                    notifyObservers(ServiceEventType.MAGAZINES_CHANGED, subscribedMagazines);
                }
            });
        }
    }

    void loadMagazinesFromDb() {
        // Filled inside the transaction and assigned to both fields afterwards; a missing table
        // leaves both lists empty.
        final List<Magazine> subscribed = new ArrayList<Magazine>();
        final List<Magazine> contributor = new ArrayList<Magazine>();

        app.runDbTransaction("magazines", new DatabaseHandler() {
            @Override
            public void run() {
                if (tableExists("magazines")) {
                    // Ordered by contributor flag then id, so stored order is kept within each
                    // list.
                    query("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", userId);
                    while (cursor.moveToNext()) {
                        Magazine magazine = ConversionHelper.databaseHandlerToMagazine(this);
                        if (getBoolean("contributor")) {
                            contributor.add(magazine);
                        } else {
                            subscribed.add(magazine);
                        }
                    }
                } else {
                    log.error("Unable to load magazines because table doesn't exist");
                }
            }
        });

        this.subscribedMagazines = subscribed;
        contributorMagazines = contributor;
        log.debug("Loaded " + subscribedMagazines.size() + " magazines and " + contributorMagazines.size() + " contributor magazines from database");
    }

    /**
     * Counts outstanding magazine requests; 0 means no fetch is running.
     */
    private AtomicInteger magazineFetchesPending = new AtomicInteger();

    public void fetchMagazines() {
        log.debug("trying to fetch magazines, already fetching %s", magazineFetchesPending);
        // compareAndSet(0, 2) lets one pair of requests start at a time; each reply decrements,
        // and only a success that reaches 0 posts MAGAZINES_CHANGED. E.g. if the subscribed
        // request fails first, the contributor success posts; if both fail, nothing is posted.
        if (!hasNoFlipboardAccount() && magazineFetchesPending.compareAndSet(0, 2)) {
            // Both requests use the current user's id from the app, not this session's userId.
            FlipboardManager.getInstanceOrCreate().getFlapClient2().getClient().getUserMagazines(
                    FlipboardManager.getInstanceOrCreate().getCurrentUser().userId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new SubscriberAdapter<MagazineListResult>() {
                        @Override
                        public void onError(Throwable throwable) {
                            magazineFetchesPending.decrementAndGet();
                            log.debug("failure fetching magazines: %s", throwable);
                        }

                        @Override
                        public void onNext(MagazineListResult magazineListResult) {
                            subscribedMagazines = magazineListResult.magazines;
                            if (subscribedMagazines == null) {
                                // A null list becomes an empty mutable list, so addMagazine can
                                // insert into it.
                                subscribedMagazines = new ArrayList<Magazine>();
                            }

                            // Replaces the stored subscribed rows (contributor false).
                            saveMagazines(subscribedMagazines, false);
                            if (magazineFetchesPending.decrementAndGet() == 0) {
                                sectionEvents.post(new ServiceEvent(ServiceEventType.MAGAZINES_CHANGED, UserSessionManager.this, null));
                                notifyObservers(ServiceEventType.MAGAZINES_CHANGED, subscribedMagazines);
                            }
                        }
                    });

            FlipboardManager.getInstanceOrCreate().getFlapClient2().getClient().getContributorMagazines(
                    FlipboardManager.getInstanceOrCreate().getCurrentUser().userId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new SubscriberAdapter<MagazineListResult>() {
                        @Override
                        public void onError(Throwable throwable) {
                            magazineFetchesPending.decrementAndGet();
                            log.debug("failure fetching contributor magazines: %s", throwable);
                        }

                        @Override
                        public void onNext(MagazineListResult magazineListResult) {
                            contributorMagazines = magazineListResult.magazines;
                            if (contributorMagazines == null) {
                                // Contributor magazines fall back to an immutable empty list.
                                contributorMagazines = Collections.emptyList();
                            }

                            saveMagazines(contributorMagazines, true);
                            if (magazineFetchesPending.decrementAndGet() == 0) {
                                sectionEvents.post(new ServiceEvent(ServiceEventType.MAGAZINES_CHANGED, UserSessionManager.this, null));
                                notifyObservers(ServiceEventType.MAGAZINES_CHANGED, subscribedMagazines);
                            }
                        }
                    });
        }
    }

    /**
     * Replaces the stored magazines of the given kind with the incoming list.
     *
     * @param magazines   List of fetched magazines.
     * @param contributor Whether these are contributor magazines.
     */
    public void saveMagazines(final List<Magazine> magazines, final boolean contributor) {
        FlipboardManager.getInstanceOrCreate().runDbTransaction("magazines", new DatabaseHandler() {
            @Override
            protected void run() {
                if (!tableExists("magazines")) {
                    log.error("Unable to save magazines because table doesn't exist");
                    return;
                }

                // This user's rows of the given kind are deleted before inserting, so the table
                // mirrors the list; an empty list just clears them.
                deleteRows("uid = ? AND contributor = ?", new String[]{userId, contributor ? "1" : "0"});

                int n = magazines.size();
                for (int i = 0; i < n; i++) {
                    Magazine magazine = magazines.get(i);
                    ContentValues cv = new ContentValues();
                    cv.put("uid", userId);
                    // Stored as a boolean; loadMagazinesFromDb reads it with getBoolean and the
                    // delete above matches it as "1" or "0".
                    cv.put("contributor", contributor);
                    cv.put("descriptor", JsonSerializer.toJsonBytes(magazine));
                    insert(cv);
                }
            }
        });
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        if (userState == null) {
            return null;
        }

        return userState.getPushNotificationSettings();
    }

    public void setPushNotificationSettings(final Map<String, Boolean> notificationSettings) {
        changeState(new StateChange() {
            @Override
            public boolean apply() {
                // Without a state the change fails and nothing is queued.
                if (userState == null) {
                    return false;
                }

                userState.setPushNotificationSettings(notificationSettings);
                return true;
            }
        });
    }

    public void setProminenceOverrideType(final String type) {
        changeState(new StateChange() {
            @Override
            public boolean apply() {
                if (userState == null) {
                    return false;
                }

                userState.state.data.prominenceOverrideType = type;
                return true;
            }
        });
    }

    public boolean hasValidUid() {
        // Null-tolerant counterpart of isRegistered.
        return userId != null && !userId.equals("0");
    }

    @Override
    public String toString() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]", userId, sections.size(), accounts.size());
    }

    public String toDebugString() {
        // Adds the accounts map's string form to the toString summary.
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n", userId, sections.size(), accounts.size(), accounts);
    }

    public String getServiceNames() {
        // Returns the service names joined with ", " in map iteration order, or an empty string
        // with no accounts.
        if (accounts == null || accounts.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (Iterator<Account> accountIterator = accounts.values().iterator(); accountIterator.hasNext();) {
            result.append(accountIterator.next().getService());
            if (accountIterator.hasNext()) result.append(", ");
        }
        return result.toString();
    }

    /**
     * Get the selected share services.
     * <p/>
     * May be null if there is no user state.
     */
    public List<String> getSelectedShareServices() {
        return userState != null ? userState.getSelectedShareServices() : null;
    }

    public boolean isContributorMagazine(String magazineTarget) {
        if (contributorMagazines != null) {
            for (Magazine magazine : contributorMagazines) {
                // Magazines with a null target are skipped.
                if (magazine.magazineTarget != null && magazine.magazineTarget.equals(magazineTarget)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isContributorSection(Section section) {
        if (contributorMagazines != null) {
            String remoteId = section.getRemoteId();
            // Section ids are normalized to the "auth/" form before comparing with magazine remote
            // ids; e.g. "x" is compared as "auth/x".
            if (!remoteId.startsWith("auth/")) remoteId = "auth/" + remoteId;
            for (Magazine magazine : contributorMagazines) {
                if (magazine.remoteid.equals(remoteId)) return true;
            }
        }

        return false;
    }

    /**
     * Tells if a given section is a magazine, that user owns.
     *
     * @param section Section to check
     * @return true if section is an owned magazine, false otherwise.
     */
    public boolean isOwnMagazine(Section section) {
        // Looks the target up in subscribed magazines only, which may start a fetch and return
        // false for now; owned means the magazine author's userid equals this session's id.
        if (!section.isMagazine()) return false;
        Magazine m = getMagazine(section.getMeta().getMagazineTarget());
        return m != null && userId.equals(m.author.userid);
    }

    public Magazine findMagazineByRemoteId(String remoteId) {
        // Searches subscribed then contributor magazines; the first remote id match wins.
        for (Magazine m : getAllMagazines()) {
            if (m.remoteid.equals(remoteId)) return m;
        }
        return null;
    }

    public void updateLocalFlipCount(boolean increment) {
        // Read, changed by one and written back with apply(), which saves asynchronously;
        // METRICS_CHANGED follows on sectionEvents.
        int localFlipCount = prefs.getInt("local_flip_count", 0);
        if (increment) {
            localFlipCount++;
        } else {
            localFlipCount--;
        }
        prefs.edit().putInt("local_flip_count", localFlipCount).apply();
        sectionEvents.post(new UserSessionManager.ServiceEvent(UserSessionManager.ServiceEventType.METRICS_CHANGED, this, null));
    }

    public void updateLocalLikeCount(boolean increment) {
        // Same read, adjust and write scheme as the flip counter, under its own key.
        int localLikeCount = prefs.getInt("local_like_count", 0);
        if (increment) {
            localLikeCount++;
        } else {
            localLikeCount--;
        }
        prefs.edit().putInt("local_like_count", localLikeCount).apply();
        sectionEvents.post(new UserSessionManager.ServiceEvent(UserSessionManager.ServiceEventType.METRICS_CHANGED, this, null));
    }

    public boolean isOnboardingComplete() {
        return true;
    }

    /**
     * Whether the user signed in with an account of the app's own service.
     */
    public boolean isLoggedIn() {
        return !hasNoFlipboardAccount();
    }

    /**
     * Favorites are kept on the server for users it knows, signed in or not.
     */
    public boolean canSyncFavorites() {
        return isRegistered();
    }

    public String getUid() {
        return userId;
    }

    public Section getSectionById(String sectionId) {
        // Exact id lookup, without findSection's "auth/" fallback.
        return findSectionById(sectionId);
    }

    /**
     * Flea users (internal testers) see the flea experiments; the server marks none in this build's
     * data, so no user is one.
     */
    public boolean isFleaUser() {
        return false;
    }

    public boolean isSyncing() {
        // True from SYNC_STARTED until setSyncStatus records a result.
        return syncStatus == ServiceEventType.SYNC_STARTED;
    }

    /**
     * The user's notifications (follows, likes, comments, shares with them), a feed of the
     * server's; null for a user the server doesn't know.
     */
    public Section getNotificationsSection() {
        // Created lazily once per session and cached in notificationsSection.
        if (!isRegistered()) {
            return null;
        }
        if (notificationsSection == null) {
            notificationsSection = new Section(Section.NOTIFICATIONS_REMOTE_ID, null, null, "flipboard", null, false);
        }
        return notificationsSection;
    }

    private Section notificationsSection;

    /** Stores the session's state now. */
    public void save() {
        // Unregistered users' state isn't stored; saveUserState returns early for them.
        saveUserState();
    }

    /** Fetches the user's sections and magazines (own and contributed to) anew from the server. */
    public void refreshSections() {
        // sync pulls the state, which rebuilds sections; fetchMagazines does nothing while a fetch
        // is running or without an account of the app's own service.
        sync();
        fetchMagazines();
    }
}
