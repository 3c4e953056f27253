/*
 * Builds the current user's profile screen: a header with settings and find-friends buttons, a
 * metric bar whose entries act as tabs, and a view flipper that holds a magazine grid and, while
 * the user has groups, a community section. The constructor inflates the layout and wires the
 * listeners. enterFrom then calls reloadProfile, which fetches commentary metrics, magazines and
 * groups. While the page is attached, it listens to session, section and user-data-cache events
 * and reloads only the affected part. Like and flip counts pass through shared-preference keys
 * that CommentaryHandler writes and this page reads.
 */
package flipboard.gui.board

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsActivity
import flipboard.gui.MetricBar
import flipboard.gui.NavigableView
import flipboard.gui.viewString
import flipboard.gui.bindView
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.actions.CommunitySection
import flipboard.gui.section.actions.MagazineGridController
import flipboard.gui.section.actions.MagazineGridItem
import flipboard.io.UserDataCache
import flipboard.model.Magazine
import flipboard.model.Metric
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.service.UserToggle
import flipboard.toolbox.EventListener
import flipboard.toolbox.colorOf
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignIn
import flipboard.util.Navigation
import flipboard.util.bindTo
import flipboard.util.ViewUtil

/**
 * Profile page of the current user.
 */
class ProfilePage(context: Context) : CoordinatorLayout(context), NavigableView {
    /**
     * The by-delegated properties below read through these delegates. They are first used in init,
     * after the layout has been inflated.
     */
    private val profileHeaderDelegate = bindView<ProfileHeaderView>(R.id.profile_page_header)
    private val headerSettingsDelegate = bindView<View>(R.id.profile_page_header_settings)
    private val headerFindFriendsDelegate = bindView<View>(R.id.profile_page_header_find_friends)
    private val metricBarDelegate = bindView<MetricBar>(R.id.profile_header_metric_bar)
    private val viewFlipperDelegate = bindView<ViewFlipper>(R.id.profile_page_content_container)
    private val followersCountFormatDelegate = viewString(R.string.follower_header_view_placeholder_format)
    private val createMagazineFabDelegate = bindView<FloatingActionButton>(R.id.magazine_grid_floating_action_button)
    private val userEventListener = UserEventListener()
    /**
     * Assigned once in init. It drives the first flipper child.
     */
    private val magazineGrid: MagazineGridController
    /**
     * Internal so that CommentaryHandler can store the local like and flip counts that this page
     * reads back.
     */
    internal val preferences: SharedPreferences = FlipboardManager.instance.sharedPreferences
    /**
     * Non-null only while the inflated anonymous sign-up view is on screen. UserEventListener
     * removes that view and clears this field.
     */
    private var anonymousEduView: View? = null
    /**
     * Starts at MAGAZINES, which is why init forces its first switchTab call.
     */
    private var currentTab = ProfileTab.MAGAZINES
    /**
     * Null until loadGroups finds at least one group. It is set back to null when the user has
     * none.
     */
    private var communitySection: CommunitySection? = null

    /**
     * Public so that CommentaryHandler can write the formatted follower count into the header.
     */
    val profileHeaderView by profileHeaderDelegate
    private val headerSettingsButton by headerSettingsDelegate
    private val headerFindFriendsButton by headerFindFriendsDelegate
    internal val metricBar by metricBarDelegate
    private val viewFlipper by viewFlipperDelegate
    internal val followersCountFormat by followersCountFormatDelegate
    private val createMagazineFab by createMagazineFabDelegate

    init {
        // Inflation must come before any delegated view property below is used.
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)

        profileHeaderView.setOnProfileClickListener(UpdateAccountAction(context))
        profileHeaderView.setOnFollowersClickListener(FollowersDialogAction(context))
        profileHeaderView.update(context)
        headerSettingsButton.setOnClickListener {
            ViewUtil.getActivity(this).startActivity(Intent(ViewUtil.getActivity(this), SettingsActivity::class.java))
        }
        headerFindFriendsButton.setOnClickListener {
            Navigation.openFindFriends(ViewUtil.getActivity(this), FlipboardManager.instance.userSession.userId, "profile")
        }

        // MetricVisibilityFilter returns true only for a logged-in session and for metric types
        // other than articles and favorite.
        metricBar.setMetrics(listOf(
                Metric("articles"),
                Metric("favorite"),
                Metric("magazineCount")
        ), MetricVisibilityFilter)
        // Starts the bar with the counts cached in preferences, or 0 if no commentary result has
        // stored them yet.
        metricBar.setMetricValue("favorite", preferences.getInt("local_like_count", 0))
        metricBar.setMetricValue("articles", preferences.getInt("local_flip_count", 0))

        val magazineRecyclerView = RecyclerView(context)
        // The grid reports a count through MagazineCountListener, which adds that count to the
        // session's allMagazines size.
        magazineGrid = MagazineGridController(magazineRecyclerView, true, true, MagazineCountListener())
        magazineGrid.listener = MagazineClickListener()
        val accentColor = context.colorOf(R.color.white)
        // SRC_IN replaces the icon's colour with white and keeps its shape.
        createMagazineFab.drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener(CreateMagazineClickListener(context))
        // The recycler must be in the flipper before switchTab, because switchTab shows the child
        // at the tab's index.
        viewFlipper.addView(magazineRecyclerView)
        // This call is forced because currentTab already equals MAGAZINES. Forcing it still sets
        // FAB visibility, the selected metric and the shown child. No usage event is sent because
        // the tab does not change.
        switchTab(ProfileTab.MAGAZINES, true)

        if (AccountSignIn.hasPendingAccount()) {
            // Show anonymous user education view.
            val anonymousSignupViewStub = findViewById<ViewStub>(R.id.profile_page_anonymous_edu)
            // The stub is inflated only when an account is pending. The sign-up button starts
            // login with request code 1234, and LoginResultListener handles the result.
            val anonymousSignupView = anonymousSignupViewStub.inflate()
            anonymousSignupView.findViewById<View>(R.id.profile_anonymous_signup_button).setOnClickListener {
                AccountLoginActivity.loginForResult(ViewUtil.getActivity(this), false, false, "profile",
                        1234, false, LoginResultListener())
            }
            // The reference is kept so that UserEventListener can remove the view once no account
            // is pending.
            anonymousEduView = anonymousSignupView
        }

        metricBar.setOnMetricClickListener(MetricClickListener())
    }

    /**
     * Does nothing and returns false when the tab is already current and the call is not forced.
     * MetricClickListener uses false to refresh instead. A usage event goes out only on a real
     * change. For example, tapping groupCount from MAGAZINES logs the event, hides the FAB and
     * returns true; tapping it again returns false.
     */
    private fun switchTab(tab: ProfileTab, force: Boolean): Boolean {
        if (!force && currentTab == tab) {
            return false
        }
        if (currentTab != tab) {
            UsageEvent.create(tab.usageType, UsageEvent.EventCategory.profile).submit()
        }
        currentTab = tab
        // The FAB shows only on the magazines tab and only for a logged-in session.
        createMagazineFab.setVisibility(if (tab == ProfileTab.MAGAZINES) (if (!FlipboardManager.instance.userSession.isLoggedIn) View.GONE else View.VISIBLE) else View.GONE)
        metricBar.setSelectedMetric(tab.metricType)
        // tab.index selects the flipper child, so the order in which children are added decides
        // what each tab shows.
        viewFlipper.setDisplayedChild(tab.index)
        return true
    }

    /**
     * Refresh the currently selected tab.
     */
    fun refreshTab() {
        // On GROUPS with no community section, nothing is refreshed.
        when (currentTab) {
            ProfileTab.MAGAZINES -> magazineGrid.refresh()
            ProfileTab.GROUPS -> communitySection?.refresh()
        }
    }

    override val view: ProfilePage
        get() = this

    override fun enterFrom(previousPage: String?) {
        val usage = UsageEvent.create(UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.profile)
        usage.set(UsageEvent.CommonEventData.nav_from, previousPage)
        usage.submit()
        // Every entry reloads metrics, magazines and groups, even if the page was shown before.
        reloadProfile()
    }

    override fun recycle() {}

    private fun reloadProfile() {
        val userId = FlipboardManager.instance.userSession.userId
        // The commentary id is built from the session user id.
        val remoteId = "flipboard-_posts_:m:" + userId + "-0"
        FlipboardManager.instance.loadCommentary(listOf(remoteId), CommentaryHandler(this))
        // A null highlight means no scroll after the load.
        loadMagazines(null)
        loadGroups()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The manager observer is removed explicitly in onDetachedFromWindow. Each Rx stream below
        // goes through bindTo(this) before subscribe.
        FlipboardManager.instance.addObserver(userEventListener)
        UserSessionManager.listeners.events().observeOnMain().doOnNext { value ->
            if (value is UserToggle) {
                // The follow count is set to the section list size minus one, so 5 sections show
                // 4.
                metricBar.setMetricValue("follow", FlipboardManager.instance.sectionList.size - 1)
            }
        }.bindTo(this).subscribe()
        // Each event type reloads only its own part. METRICS_CHANGED rereads the counts that
        // CommentaryHandler stored in preferences.
        FlipboardManager.instance.userSession.sectionEvents.eventsFor(UserSessionManager.ServiceEventType.MAGAZINES_CHANGED, UserSessionManager.ServiceEventType.METRICS_CHANGED, UserSessionManager.ServiceEventType.COMMUNITY_GROUP_UPDATED).bindTo(this).observeOnMain().doOnNext { value ->
            if (value.message === UserSessionManager.ServiceEventType.MAGAZINES_CHANGED) {
                loadMagazines(null)
            } else if (value.message === UserSessionManager.ServiceEventType.METRICS_CHANGED) {
                metricBar.setMetricValue("favorite", preferences.getInt("local_like_count", 0))
                metricBar.setMetricValue("articles", preferences.getInt("local_flip_count", 0))
            } else if (value.message === UserSessionManager.ServiceEventType.COMMUNITY_GROUP_UPDATED) {
                loadGroups()
            }
        }.subscribe()
        UserDataCache.eventBus.events().bindTo(this).observeOnMain().doOnNext { event ->
            if (event is UserDataCache.Event.Added) {
                // Added and Changed events both reload the magazines and scroll the grid to the
                // magazine that was affected.
                loadMagazines(event.magazineId)
            } else if (event is UserDataCache.Event.Changed) {
                loadMagazines(event.magazineId)
            }
        }.subscribe()
    }

    override fun onDetachedFromWindow() {
        // Removal comes before super, which mirrors the add that follows super in
        // onAttachedToWindow.
        FlipboardManager.instance.removeObserver(userEventListener)
        super.onDetachedFromWindow()
    }

    private fun loadGroups() {
        // With groups, the groupCount metric is set to the group count (3 communities show 3). The
        // community section is created and added to the flipper only once, then refilled on each
        // load.
        FlipboardManager.instance.flapClient.fetchUserCommunities().observeOnMain().doOnNext { communities: List<Magazine> ->
            val hasGroups = communities.isNotEmpty()
            if (hasGroups) {
                metricBar.addMetric(Metric("groupCount"))
                metricBar.setMetricValue("groupCount", communities.size)
                if (communitySection == null) {
                    communitySection = CommunitySection(context as FlipboardActivity)
                    viewFlipper.addView(communitySection?.view)
                }
                communitySection?.setGroups(communities)
            } else {
                // With no groups, the metric, view and section are dropped. The unforced switch
                // does nothing if MAGAZINES is already current.
                metricBar.removeMetric("groupCount")
                viewFlipper.removeView(communitySection?.view)
                communitySection = null
                // if the groups tab is currently active, switch to magazines tab.
                switchTab(ProfileTab.MAGAZINES, false)
            }
        }.subscribe(EmptySubscriber())
    }

    private fun loadMagazines(highlight: String?) {
        // A logged-out session loads nothing, and the grid and magazine count keep their old
        // values.
        if (!FlipboardManager.instance.userSession.isLoggedIn) {
            return
        }
        val magazines = FlipboardManager.instance.userSession.magazines
        val contributorMagazines = FlipboardManager.instance.userSession.contributorMagazines
        // BoardsCollector keeps only boards with a non-empty board id and a non-empty remote id.
        // Its result stays an empty list if no response arrives.
        val boardsCollector = BoardsCollector()
        // doOnTerminate runs on completion or on error, so the grid is filled from the session
        // lists even when the boards fetch fails.
        FlipboardManager.instance.flapClient.fetchAllBoards().subscribeOnIo().observeOnMain().doOnNext(boardsCollector).doOnTerminate(object : rx.functions.Action0 {
            override fun call() {
                magazineGrid.setMagazineData(magazines, contributorMagazines, boardsCollector.result)
                if (highlight != null) {
                    // The scroll runs after setMagazineData, so the highlighted magazine is
                    // already in the grid.
                    magazineGrid.scrollToMagazine(highlight)
                }
                // Totals all three sources: for example, 4 magazines, 1 contributor magazine and 2
                // boards give 7.
                metricBar.setMetricValue("magazineCount", magazines.size + contributorMagazines.size + boardsCollector.result.size)
            }
        }).subscribe(EmptySubscriber())
    }

    /**
     * Listener to handle account updates such as account creation, login and account updates.
     */
    private inner class UserEventListener : EventListener<FlipboardManager, FlipboardManager.Message, Any> {
        /**
         * Reacts only to account updated, created and logged-in messages. The work is posted so
         * that it runs on the view's UI thread.
         */
        override fun onEvent(manager: FlipboardManager, msg: FlipboardManager.Message, data: Any?) {
            if (msg === FlipboardManager.Message.FLIPBOARD_ACCOUNT_UPDATED ||
                    msg === FlipboardManager.Message.FLIPBOARD_ACCOUNT_CREATED || msg === FlipboardManager.Message.FLIPBOARD_ACCOUNT_LOGGED_IN) {
                post {
                    profileHeaderView.update(context)

                    // Once no account is pending, the education view is removed. The forced switch
                    // makes the FAB visible again now that the user is logged in.
                    if (!AccountSignIn.hasPendingAccount() && anonymousEduView != null) {
                        (anonymousEduView!!.parent as ViewGroup).removeView(anonymousEduView)
                        switchTab(ProfileTab.MAGAZINES, true)
                        anonymousEduView = null
                    }
                }
            }
        }
    }

    private inner class MagazineClickListener : MagazineGridController.ItemActionListener {
        /**
         * Find-friends items open that item's user. Section items open their section. Any other
         * item type is ignored.
         */
        override fun onItemSelected(magazineGridItem: MagazineGridItem) {
            if (magazineGridItem is MagazineGridItem.FindFriendsItem) {
                Navigation.openFindFriends(context, magazineGridItem.userId, "profile")
            } else if (magazineGridItem is MagazineGridItem.SectionItem) {
                val section = magazineGridItem.section
                val navIntent = SectionNavigator.forSection(section)
                navIntent.open(context, "profile")
            }
        }
    }

    /**
     * Listener to handle profile metric clicks.
     */
    private inner class MetricClickListener : (String) -> Unit {
        /**
         * Clicks are ignored when logged out. Tab metrics switch tabs, or refresh the current tab
         * when switchTab returns false.
         */
        override fun invoke(metricType: String) {
            val userSession = FlipboardManager.instance.userSession
            if (!userSession.isLoggedIn) {
                return
            }
            when(metricType) {
                "magazineCount" -> {
                    if (!switchTab(ProfileTab.MAGAZINES, false)) {
                        magazineGrid.refresh()
                    }
                }
                "groupCount" -> {
                    if (!switchTab(ProfileTab.GROUPS, false)) {
                        communitySection?.refresh()
                    }
                }
                "favorite" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
                    val userId = userSession.userId
                    // Likes open only when the session has a user id. The usage event is sent
                    // either way.
                    if (userId != null) {
                        Navigation.openLikes(context, userId, "profile")
                    }
                }
                "articles" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
                    val account = FlipboardManager.instance.userSession.getAccountForService("flipboard")
                    // Without a flipboard account, the event is logged but nothing opens.
                    if (account != null) {
                        val contentDrawerSection = Section(account)
                        val navIntent = SectionNavigator.forSection(contentDrawerSection)
                        navIntent.open(context, "profile")
                    }
                }
            }
        }
    }

    private inner class MagazineCountListener : (Int) -> Unit {
        override fun invoke(count: Int) {
            // For example, 5 session magazines plus a reported count of 2 shows 7.
            metricBar.setMetricValue("magazineCount", FlipboardManager.instance.userSession.allMagazines.size + count)
        }
    }

    private inner class LoginResultListener : (Int, Intent?) -> Unit {
        override fun invoke(resultCode: Int, data: Intent?) {
            // Only RESULT_OK acts: it forces the magazines tab and reloads the profile. Other
            // result codes are ignored.
            if (resultCode == Activity.RESULT_OK) {
                switchTab(ProfileTab.MAGAZINES, true)
                reloadProfile()
            }
        }
    }
}
