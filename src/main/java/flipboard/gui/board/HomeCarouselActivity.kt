/*
 * Hosts the app's home screen, where a HomeCarouselController and a BottomNavController share the
 * screen and the bottom nav controller supplies the content view. Callers build the launch intent
 * with buildIntent, which turns a CarouselTarget into string and page-index extras that onCreate
 * and onNewIntent read back. On a first launch, onCreate forwards to a login or first-launch
 * screen and finishes before either controller is created, so later callbacks must check that the
 * lateinit fields are set. A static performance trace is started in onCreate and is stopped and
 * cleared by the first annotateTrace call.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.AccountLoginActivity
import flipboard.activities.DefaultLoginCallback
import flipboard.activities.FlipboardActivity
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselController
import flipboard.gui.section.Group
import flipboard.model.FeedItem
import flipboard.service.ActivityLifecycleHelper
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observe
import flipboard.usage.UsageTracker
import flipboard.usage.ShareUsageTracker
import flipboard.util.LaunchIntents

class HomeCarouselActivity : FlipboardActivity() {

    private lateinit var bottomNavUiPresenter: BottomNavController
    private lateinit var homeCarouselPresenter: HomeCarouselController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Started before super.onCreate so the trace also covers base-class setup; it is stored in
        // the companion, so it outlives this instance.
        perfTrace = FirebasePerformance.startTrace("Time to home feed content")

        super.onCreate(savedInstanceState)

        val navFrom = intent.getStringExtra("flipboard_nav_from")
        // On first launch, hand off to another screen instead of showing the carousel
        if (FlipboardManager.instance.isFirstLaunch) {
            if (FlipboardManager.instance.isBoxer) {
                AccountLoginActivity.startFromBriefing(this, false, false, navFrom, DefaultLoginCallback())
            } else {
                AppPreferences.globalSharedPrefs2.edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val intent = LaunchIntents.firstLaunchIntent(this)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                // Copies this activity's extras, including flipboard_nav_from, onto the forwarded
                // intent.
                intent.putExtras(getIntent())
                startActivity(intent)
            }
            // Returns before any controller is created, so the lateinit fields stay unset for this
            // instance.
            finish()
            return
        }

        FlipboardManager.instance.firebaseAnalytics.let {
            val analyticsBundle = Bundle()
            analyticsBundle.putString("source", navFrom)
            it.logEvent("home_carousel_enter", analyticsBundle)
        }

        setIsHomeActivity(true)
        val targetPageIndex = getIntent().observe(EXTRA_TARGET_PAGE_INDEX, 0)
        val initialTarget = getIntent().observe(HomeCarouselActivity.EXTRA_HOME_CAROUSEL_TARGET).let {
            // The carousel target is kept only for page 0; buildIntent with a SectionTarget writes
            // "section" and index 0, so it survives, while a ThirdPageTarget writes index 3 and
            // the target is dropped.
            if (targetPageIndex == 0) it else null
        }
        val targetSectionId = getIntent().observe(HomeCarouselActivity.EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID)

        // savedInstanceState lets the controller restore what saveState wrote in
        // onSaveInstanceState.
        homeCarouselPresenter = HomeCarouselController(this, savedInstanceState, initialTarget, targetSectionId)
        bottomNavUiPresenter = BottomNavController(this, homeCarouselPresenter, targetPageIndex)
        setContentView(bottomNavUiPresenter.contentView)
        shouldShowCarouselFooter = false

        addBackHandler(object : FlipboardActivity.BackHandler {
            override fun onBackPressed(): Boolean {
                // An open bottom sheet is dismissed first and the press counts as handled;
                // otherwise the bottom nav decides and its Boolean says whether it consumed the
                // press.
                return if (bottomSheetLayout.isSheetShowing()) {
                    bottomSheetLayout.dismissSheet()
                    true
                } else {
                    bottomNavUiPresenter.handleBackPressed()
                }
            }
        })

        if (getIntent().observe("launch_from") == "widget") {
            ShareUsageTracker.trackLaunch(intent, "auth/flipboard/coverstories", null, null)
        }

        val currentUser = FlipboardManager.instance.currentUser
        // User info is refetched only when the user object reports it is due at the current time;
        // the null argument is passed through unchanged.
        if (currentUser.shouldFetchUserInfo(System.currentTimeMillis())) {
            currentUser.fetchUserInfo(null)
        }

        UsageTracker.trackActivityView(this, "home_carousel")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val targetPageIndex = intent.observe(EXTRA_TARGET_PAGE_INDEX, 0)
        // The guard covers an instance whose onCreate took the first-launch path and never built
        // the controllers.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.selectPage(targetPageIndex)
        }
    }

    override fun onResume() {
        super.onResume()
        ActivityLifecycleHelper.onActivityResumed(this)
    }

    override fun onCarouselRefresh() {
        super.onCarouselRefresh()

        // The controller's pending action runs only after the base refresh has finished.
        homeCarouselPresenter.invokePendingAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.saveState(outState)
    }

    override fun onDestroy() {
        // Same guard as onNewIntent: a first-launch instance reaches onDestroy with no bottom nav
        // controller.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.unsubscribeNotifications()
        }
        super.onDestroy()
    }

    override fun getPageName(): String? = bottomNavUiPresenter.getPageName()

    override fun getCurrentItems(): List<FeedItem>? = bottomNavUiPresenter.getFeedItems()

    override fun getCurrentGroups(): List<Group> {
        return homeCarouselPresenter.groups
    }

    override fun getCurrentSection(): Section? {
        return bottomNavUiPresenter.getSection()
    }

    override fun handleBack() {
        onBackPressed()
    }

    companion object {
        private const val EXTRA_HOME_CAROUSEL_TARGET = "extra_home_carousel_target"
        private const val EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID = "extra_home_carousel_target_section_id"
        private const val EXTRA_TARGET_PAGE_INDEX = "extra_target_page_index"

        private var perfTrace : Trace? = null

        @JvmStatic
        fun buildIntent(context: Context, navFrom: String, target: CarouselTarget? = null): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            if (target is CarouselTarget.CreateBoardTarget) {
                intent.putExtra(EXTRA_HOME_CAROUSEL_TARGET, "create_board")
            } else if (target is CarouselTarget.SectionTarget) {
                intent.putExtra(EXTRA_HOME_CAROUSEL_TARGET, "section")
                intent.putExtra(EXTRA_HOME_CAROUSEL_TARGET_SECTION_ID, target.sectionId)
            } else {
                // The cast selects the String overload of putExtra, so the key is present with a
                // null value.
                intent.putExtra(EXTRA_HOME_CAROUSEL_TARGET, null as String?)
            }

            // Page indexes 1, 3 and 4 come only from the matching page targets; section,
            // create-board and cover-stories targets all map to 0, which keeps their carousel
            // target alive in onCreate.
            val targetPageIndex = when(target) {
                is CarouselTarget.FirstPageTarget -> 1
                is CarouselTarget.ThirdPageTarget -> 3
                is CarouselTarget.FourthPageTarget -> 4
                else -> 0
            }
            intent.putExtra(EXTRA_TARGET_PAGE_INDEX, targetPageIndex)
            return intent
        }

        // Open a hook to annotate the perf trace
        @Synchronized
        fun annotateTrace(addAttributes: Trace.() -> Unit) {
            perfTrace?.run {
                addAttributes()
                stop()
            }
            perfTrace = null
        }
    }

    /**
     * CoverStoriesTarget is a SectionTarget with a fixed section id, so buildIntent sends it as
     * "section" with that id.
     */
    sealed class CarouselTarget {
        class CoverStoriesTarget: SectionTarget("auth/flipboard/coverstories")
        open class SectionTarget(val sectionId: String): CarouselTarget()
        class CreateBoardTarget: CarouselTarget()
        class ThirdPageTarget: CarouselTarget()
        class FourthPageTarget: CarouselTarget()
        class FirstPageTarget: CarouselTarget()
    }
}
