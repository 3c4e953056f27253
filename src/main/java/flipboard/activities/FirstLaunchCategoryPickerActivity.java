/*
 * Runs the first-launch screen as a horizontal FlipView whose first page is a cover and whose
 * later pages all count as the category selector, filled by a FirstRunAdapter built from the
 * first-launch config. Tapping a tile toggles that section in the manager's shared first-run
 * section list, and continue is enabled once at least minSectionCount sections are chosen. The
 * sign-up and login buttons open the account screen with loginCallback, which on success sets
 * finishedFlow and sends the user home or to a fresh launch. Lifecycle methods and a flip-state
 * listener submit enter and exit usage events per page type, and onDestroy schedules a reminder
 * while first launch is still pending.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import flipboard.app.R;
import flipboard.flip.FlipView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.FirstRunAdapter;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.usage.UsageTracker;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.events.ReferralSource;
import flipboard.toolbox.events.SimpleSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.MethodEventData;
import flipboard.util.ActivityUtil;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.Logger;
import flipboard.util.Navigation;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {

    public enum PageType { cover, category_selector }

    /**
     * Minimum number of chosen sections for continue, compared with >= in onCreate and
     * toggleSection; with 1, a single chosen tile enables continue and removing it disables
     * continue again.
     */
    private static int minSectionCount = 1;
    private FlipView flipView;
    /**
     * Page type last reported in usage events; the flip listener sends events only when it settles
     * on a different type, so flipping between two category pages sends nothing because both map
     * to category_selector.
     */
    private PageType lastPageType;
    private FirstRunAdapter pagerAdapter;
    /**
     * Read by onDestroy to decide whether to schedule the reminder; onResume resets it to false.
     */
    private boolean skipReminder;
    /**
     * Static, so every instance shares it: startSignUp sets it, onResume clears it, and onPause
     * reports success 1 while it is set, so the pause caused by opening sign-up counts as a
     * successful exit.
     */
    private static boolean signupStarted;
    /**
     * Set by logCategoryExit and by a successful login callback; while true, onResume and onPause
     * send no page events, and a failed login clears it again.
     */
    private boolean finishedFlow;
    private String navFrom;
    private String partnerId;
    private long timestamp = 0;
    private int counter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves before any config is read or state is touched when first launch is already over.
        if (!FlipboardManager.getInstance().isFirstLaunch()) {
            finish();
            return;
        }

        // The adapter cannot be built without this config, so a null result ends the activity.
        ConfigFirstLaunch configFirstLaunch = UsageTracker.configLoader.loadFirstLaunchConfig();
        if (configFirstLaunch == null) {
            Logger.main.warning("Exception loading first launch config, can't create a new flipboard now");
            finish();
            return;
        }

        shouldCheckFirstLaunch = false;
        // First launch starts only for logged-out users; clearing the pending refresh here makes
        // startLogin open the login screen rather than go straight home.
        if (!flipboardManager.getCurrentUser().isLoggedIn()) {
            flipboardManager.beginFirstLaunch();
            flipboardManager.setRefreshPending(false);
        }

        // Preselected sections are added only on a fresh start, so a recreation does not re-add a
        // preselected section the user had deselected.
        if (savedInstanceState == null) {
            for (FirstRunSection section : configFirstLaunch.SectionsToChooseFrom) {
                if (section.preselected) {
                    FlipboardManager.getInstance().getFirstRunSections().add(section);
                }
            }
        }

        Intent intent = getIntent();
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");

        if(intent.getBooleanExtra("subscribe_to_play_store_referral", false)){
            // Start of the two-second window in which a referral lookup may still redirect.
            final long startTime = SystemClock.elapsedRealtime();
            UsageTracker.urlService.lengthenUrl(ReferralSource.read(this))
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new SimpleSubscriber<LengthenURLResponse>(){
                        @Override
                        public void onNext(LengthenURLResponse s) {
                            // A reply at 2500 ms only logs a timeout and the flow stays; a reply
                            // at 1500 ms opens the result, removes the stored referrer so it is
                            // followed once, and finishes this activity.
                            if(SystemClock.elapsedRealtime() - startTime > 2 * 1000){
                                Logger.main.info("FirstLaunchCategoryPickerActivity handle timeout");
                            } else {
                                Logger.main.info("FirstLaunchCategoryPickerActivity handling flipit referral");
                                Navigation.openLengthenResult(FirstLaunchCategoryPickerActivity.this, s.result, "firstlaunch", null);
                                FlipboardManager.instance.getPreferences().edit().remove("play_store_referrer").apply(); // followed once
                                finish();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // a failed lookup leaves the first launch flow as it is
                        }
                    });
        }
        // Both edge views are plain grey views, one at each end of the horizontal flip.
        flipView = new FlipView(this);
        flipView.setOrientation(FlipView.Orientation.HORIZONTAL);
        View displayView = new View(this);
        displayView.setBackgroundColor(ActivityCompat.getColor(this, R.color.header_grey));
        flipView.setStartEdgeView(displayView, null);
        displayView = new View(this);
        displayView.setBackgroundColor(ActivityCompat.getColor(this, R.color.header_grey));
        flipView.setEndEdgeView(displayView, (FlipView.EdgeCallback) null);
        attachFlipView(flipView);
        flipView.addFlipStateListener(new Function1<FlipView.State, Unit>() {
            @Override
            public Unit invoke(FlipView.State state) {
                // Only the settled IDLE state is checked, so flips in progress send no events.
                if (state == FlipView.State.IDLE) {
                    PageType currentPage = getCurrentPageType();

                    // exit event for the previous page and enter event for the page just entered
                    if (lastPageType != currentPage) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
                        event.set(CommonEventData.type, lastPageType);

                        // Leaving the category selector reports success 0 and leaving the cover
                        // reports success 1; lastPageType is first set at the end of onCreate.
                        if (lastPageType == PageType.category_selector) {
                            event.set(CommonEventData.success, 0);
                        }
                        else if (lastPageType == PageType.cover) {
                            event.set(CommonEventData.success, 1);
                        }

                        UsageEvent enter = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                        enter.set(CommonEventData.type, currentPage);

                        // Each entry to the cover bumps app_view_count in shared preferences, for
                        // example a stored 3 becomes 4, which is saved and sent with the event;
                        // onResume does the same for new users.
                        if (PageType.cover == getCurrentPageType()) {
                            int viewCount = FlipboardManager.getInstance().getSharedPreferences().getInt("app_view_count", 0) + 1;
                            FlipboardManager.getInstance().getSharedPreferences().edit().putInt("app_view_count", viewCount).apply();
                            enter.set(CommonEventData.view_count, viewCount);
                        }

                        if (!FlipboardManager.getInstance().getCurrentUser().isLoggedIn()) {
                            event.set(CommonEventData.method, MethodEventData.new_user);
                            enter.set(CommonEventData.method, MethodEventData.new_user);
                        } else {
                            event.set(CommonEventData.method, MethodEventData.existing_user);
                            enter.set(CommonEventData.method, MethodEventData.existing_user);
                        }

                        event.submit();
                        enter.submit();
                        lastPageType = currentPage;
                    }
                }
                return Unit.INSTANCE;
            }
        });

        View.OnClickListener tileClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTileClicked(view);
            }
        };

        View.OnClickListener loginClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        };

        // The notification open is reported once, and removing the extra keeps later reads of this
        // intent from reporting it again.
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onNotificationOpened();
            intent.removeExtra("extra_from_reminder_notification");
        }
        View.OnClickListener clickDismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismiss();
            }
        };

        View.OnClickListener signUp = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSignUp();
            }
        };

        pagerAdapter = new FirstRunAdapter(this,
                configFirstLaunch, signUp, loginClicked, tileClicked, clickDismiss);
        flipView.setAdapter(pagerAdapter);
        // A saved position wins on recreation; otherwise the intent extra is used, and its default
        // of -1 leaves the view on its first page.
        final int flipPosition;
        if (savedInstanceState != null) {
            flipPosition = savedInstanceState.getInt("flip_position");
        } else {
            flipPosition = intent.getIntExtra("extra_first_launch_start_page", -1);
        }
        if (flipPosition >= 0) {
            flipView.flipTo(flipPosition, false);
        }
        // Continue starts enabled when the preselected or kept sections already reach the minimum.
        pagerAdapter.setContinueEnabled(FlipboardManager.getInstance().getFirstRunSections().size() >= minSectionCount);
        setContentView(flipView);
        // Recorded after flipTo, so the listener compares against the restored page and not page
        // 0.
        lastPageType = getCurrentPageType();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reminder is cancelled while the screen is visible, and both sign-up and reminder
        // flags start fresh.
        FirstLaunchHelper.showFirstLaunchDialogs(this);
        FirstLaunchReminderReceiver.cancelReminder(this);
        skipReminder = false;
        signupStarted = false;

        boolean newUser = !FlipboardManager.getInstance().getCurrentUser().isLoggedIn();

        // make sure we are not submitting enter event when user logins
        if(!finishedFlow)
        {
            PageType pageType = getCurrentPageType();
            // The cover sends an enter event only for logged-out users, while the category
            // selector sends one for all users.
            if ((newUser && PageType.cover == pageType) || PageType.category_selector == pageType) {
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                event.set(CommonEventData.nav_from, navFrom);
                event.set(CommonEventData.partner_id, partnerId);
                event.set(CommonEventData.type, pageType);

                if (newUser && PageType.cover == pageType) {
                    int viewCount = sharedPreferences.getInt("app_view_count", 0) + 1;
                    sharedPreferences.edit().putInt("app_view_count", viewCount).apply();
                    event.set(CommonEventData.view_count, viewCount);
                }

                if (newUser) {
                    event.set(CommonEventData.method, MethodEventData.new_user);
                } else {
                    event.set(CommonEventData.method, MethodEventData.existing_user);
                }

                event.submit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        boolean newUser = !FlipboardManager.getInstance().getCurrentUser().isLoggedIn();

        // Exit events are sent only for logged-out users whose flow has not finished through login
        // or logCategoryExit.
        if(!finishedFlow && newUser)
        {
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            event.set(CommonEventData.nav_from, navFrom);
            event.set(CommonEventData.partner_id, partnerId);
            event.set(CommonEventData.type, getCurrentPageType());

            if (!signupStarted) {
                event.set(CommonEventData.success, 0);
            }
            else {
                event.set(CommonEventData.success, 1);
            }

            event.set(CommonEventData.method, MethodEventData.new_user).submit();
        }
    }

    public final PageType getCurrentPageType() {
        // Index 0 is the cover; every other index counts as the category selector.
        return flipView.getCurrentPageIndex() == 0 ? PageType.cover : PageType.category_selector;
    }

    public void onDismiss() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reminder is scheduled when the activity is destroyed while first launch is still
        // pending and skipReminder is false.
        if (!skipReminder && FlipboardManager.getInstance().isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final int currentPageIndex = flipView.getCurrentPageIndex();
        // Read back in onCreate to restore the flip position.
        outState.putInt("flip_position", currentPageIndex);
    }

    @Override
    public String getUsageName() {
        return "firstlaunch";
    }

    public void startLogin() {
        // Logs a successful category exit as a new user and sets finishedFlow before leaving; when
        // a refresh is pending the user goes straight home instead of to the login screen.
        logCategoryExit(false);
        if (FlipboardManager.getInstance().isRefreshPending()) {
            ActivityUtil.launchHome(this);
        } else {
            AccountLoginActivity.loginForResult(this, true, true, "firstlaunch", 1337, false, loginCallback);
        }
    }

    public void startSignUp() {
        // Set before the account screen opens so the onPause that follows reports success 1; the
        // pending bundle is cleared first.
        signupStarted = true;
        FlipboardManager.getInstance().setPendingBundle((Bundle) null);
        AccountLoginActivity.loginForResult(this, false, true, "firstlaunch", 1337, false, loginCallback);
    }

    /**
     * Handles the account screen's result; only RESULT_OK with a logged-in user ends the flow.
     */
    private Function2<Integer, Intent, Unit> loginCallback = new Function2<Integer, Intent, Unit>() {
        @Override
        public Unit invoke(Integer result, Intent data) {
            if (result == Activity.RESULT_OK && FlipboardManager.getInstance().getCurrentUser().isLoggedIn()) {
                finishedFlow = true;
                // Missing data counts as a new account.
                boolean onExistingUser = data != null && data.getBooleanExtra("logged_into_existing_account", false);

                if (onExistingUser) {
                    // For an existing account, first-launch state and the redirect preference are
                    // cleared and LaunchActivity starts in a new, cleared task, replacing this
                    // flow; a new account instead goes home through a runnable posted to the
                    // manager.
                    FlipboardManager.getInstance().clearFirstLaunch();
                    FlipboardManager.getInstance().setRefreshPending(false);
                    FlipboardManager.getInstance().getSharedPreferences().edit()
                            .remove("key_playstore_flipit_redirect")
                            .apply();
                    Intent i = LaunchActivity.createIntent(FirstLaunchCategoryPickerActivity.this, "firstlaunch");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else {
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            ActivityUtil.launchHome(FirstLaunchCategoryPickerActivity.this);
                        }
                    });
                }
            } else {
                // A cancelled or failed login turns event logging back on for resume and pause.
                finishedFlow = false;
            }
            return null;
        }
    };

    private void logCategoryExit(boolean existingUser) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
        event.set(CommonEventData.nav_from, navFrom);
        event.set(CommonEventData.partner_id, partnerId);
        event.set(CommonEventData.type, PageType.category_selector);

        if (existingUser) {
            event.set(CommonEventData.method, MethodEventData.existing_user);
        }
        else {
            event.set(CommonEventData.method, MethodEventData.new_user);
        }
        event.set(CommonEventData.success, 1);
        event.submit();
        finishedFlow = true;
    }

    public void onTileClicked(View view) {
        // Each tile's tag must hold its FirstRunSection, or this cast fails.
        FirstRunSection section = (FirstRunSection) view.getTag();
        boolean isSelect = toggleSection(section);
        FLStaticTextView titleView = (FLStaticTextView) view.findViewById(R.id.first_run_tile_title);
        SelectCategoriesGrid.updateTileSelection(this, view, titleView, section, isSelect);
    }

    private boolean toggleSection(FirstRunSection section) {
        // The result of remove decides the toggle: a section that was present is removed and
        // reported as deselected, an absent one is added and reported as selected.
        boolean remove = FlipboardManager.getInstance().getFirstRunSections().remove(section);
        boolean isShouldSelect = remove ? false : true;
        if (!remove) {
            FlipboardManager.getInstance().getFirstRunSections().add(section);
        }
        // Re-checked after every toggle; with one section chosen, deselecting it leaves 0, below
        // the minimum of 1, and disables continue.
        pagerAdapter.setContinueEnabled(FlipboardManager.getInstance().getFirstRunSections().size() >= minSectionCount);
        return isShouldSelect;
    }
}
