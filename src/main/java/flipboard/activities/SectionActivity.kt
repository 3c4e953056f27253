/*
 * Shows the Section whose id is in the launch intent. isLightweightSection decides whether it
 * appears as a SectionPresenter added straight into the layout or as a SectionFragment. A loaded
 * section is shown at once. Otherwise a spinner stays while a refresh runs; section item events
 * trigger showSection, and magazine invites are accepted meanwhile. The presenter is active only
 * while the activity is resumed and is refreshed when the activity returns from stopped. Items and
 * groups come from the fragment first, then the presenter; ad refreshes and activity results go to
 * the fragment only.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import flipboard.app.R
import flipboard.experiments.ngl.NglExperiment
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.Group
import flipboard.gui.section.acceptInvite
import flipboard.gui.section.showContributorPrompt
import flipboard.gui.section.SectionFragment
import flipboard.model.FeedItem
import flipboard.gui.section.SectionPresenter
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.activities.FlipboardActivity.Callback
import flipboard.util.ViewUtil

class SectionActivity : FlipboardActivity() {
    /**
     * showSection sets sectionView on the lightweight path and sectionFragment otherwise; both are
     * null until a section is shown.
     */
    private var sectionView: SectionPresenter? = null
    private var sectionFragment: SectionFragment? = null
    private var section: Section? = null
    private var needsRefresh: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Still calls super.onCreate, but with null so no saved state is restored, and sets up
        // nothing else.
        if (isFinishing || skipCreate) {
            super.onCreate(null)
            return
        }

        val intent = intent
        val navFrom = intent.getStringExtra("extra_nav_from")
        val sectionId = intent.getStringExtra("extra_section_id")
        // Stored before super.onCreate runs, so getCurrentSection already returns it during that
        // call.
        val section = FlipboardManager.instance.user.getSectionById(sectionId)
        this.section = section

        super.onCreate(savedInstanceState)

        setSectionMode(true)

        setContentView(R.layout.section_main)

        // If we're already ready to show the section, skip the loading spinner
        val loadingView = findViewById<ProgressBar>(R.id.section_main_loading)
        val indeterminateDrawable = loadingView.getIndeterminateDrawable()
        val context = loadingView.getContext()
        // SRC_IN keeps the spinner drawable's shape and paints it brand_red.
        indeterminateDrawable.setColorFilter(ObservableHelper.getColor(context, R.color.brand_red), PorterDuff.Mode.SRC_IN)

        if (section.isLoaded) {
            loadingView.visibility = View.GONE
            showSection(section, sectionId, navFrom, savedInstanceState)
        } else {
            val itemEvents = ObservableHelper.observeOnMain(section.itemEventBus.events)
                    .doOnNext {
                        // Either an update or the end of loading counts as ready. The spinner is
                        // removed from its parent and the section is shown, using the section's
                        // own sectionId rather than the intent's.
                        if (it is Section.ItemEvent.Updated || it is Section.ItemEvent.Finished) {
                            loadingView.visibility = View.GONE
                            val parent = loadingView.parent as ViewGroup
                            parent.removeView(loadingView)
                            showSection(section, section.sectionId, navFrom, savedInstanceState)
                        }
                    }
            // Both subscriptions are bound to loadingView, which the handler above removes from
            // the layout.
            ViewUtil.bindTo(itemEvents, loadingView).subscribe(EmptySubscriber<Any>())

            val sectionChanges = ObservableHelper.observeOnMain(section.sectionChangedObservable)
                    .doOnNext {
                        if (it is Section.SectionChangedEvent.MagazineInvite) {
                            acceptInvite(this@SectionActivity, section, it.invite)
                        }
                    }
            ViewUtil.bindTo(sectionChanges, loadingView).subscribe(EmptySubscriber<Any>())

            FeedRefresher.refresh(section, false, 0)
        }
    }

    private fun showSection(section: Section, sectionId: String, navFrom: String, savedState: Bundle?) {
        // A magazine whose invite was just accepted offers, once, to view it
        showContributorPrompt(this, section)
        // When the section is lightweight only through NglExperiment, it gets the light theme;
        // dark or overridden sections get the dark one.
        if (isLightweightSection(section)) {
            // Add the section view directly without a fragment
            setTheme(if (section.isDarkSection() || section.themeOverride != null) R.style.FloydThemeDark else R.style.FloydThemeLight)
            val sectionView = SectionPresenter(navFrom, false, section, true, FlipboardManager.instance.isTablet2(), false, false, activityProvider = { this })
            sectionView.restoreState(savedState)
            val container = findViewById<ViewGroup>(R.id.section_main_container)
            container.addView(sectionView.view)
            this.sectionView = sectionView
        } else {
            // With saved state and a fragment already tagged "section", that fragment is reused. A
            // new one is added only on a fresh start or when no tagged fragment exists.
            var sectionFragment = supportFragmentManager.findFragmentByTag("section") as SectionFragment?
            if (savedState == null || sectionFragment == null) {
                val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
                // The last argument is true if launchedFromOutside or the Samsung extra is set, or
                // if launchedInsideApp is false.
                sectionFragment = SectionFragment.newInstance(sectionId, navFrom, true, launchedFromOutside || launchedFromSamsung || !launchedInsideApp)
                supportFragmentManager.beginTransaction()
                        .add(R.id.section_main_container, sectionFragment, "section")
                        .commit()
            }
            this.sectionFragment = sectionFragment
        }
    }

    override fun onResume() {
        super.onResume()
        sectionView?.setActive(true, true)
    }

    override fun onStart() {
        super.onStart()
        val startIntent = intent
        // 300 ms after start, every other SectionActivity instance is finished and this one stays.
        if (startIntent.getBooleanExtra("should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayed(300L) {
                FlipboardActivity.forEachInstance(SectionActivity::class.java, object : Callback<SectionActivity> {
                    override fun call(activity: SectionActivity) {
                        if (activity !== this@SectionActivity) {
                            activity.finish()
                        }
                    }
                })
                // activity should only finish other instances once
                startIntent.removeExtra("should_finish_other_section_activities")
            }
        }

        // needsRefresh comes from onStop, so the presenter is refreshed only when returning from
        // stopped, never on the first start. The fragment path is not refreshed here.
        if (needsRefresh) {
            sectionView?.refresh()
            needsRefresh = false
        }
    }

    override fun onPause() {
        super.onPause()
        sectionView?.setActive(false, true)
    }

    override fun onStop() {
        needsRefresh = true
        super.onStop()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FlipboardManager.instance.setCurrentSectionItem(section, null)
    }

    fun refreshAds() {
        // Does nothing with a presenter or before showSection has run.
        sectionFragment?.sectionContent?.refreshAds()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Masking with 0xFFFF turns 0x10005 (65541) into 5 before the fragment sees it.
        super.onActivityResult(requestCode, resultCode, data)
        // discard the top 16 bits of the request code
        sectionFragment?.onActivityResult(requestCode and 0xFFFF, resultCode, data)
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun getCurrentSection(): Section? {
        return section
    }

    override fun getCurrentItems(): List<FeedItem>? {
        // The fragment's items win when both exist; the result is null when neither is set.
        return sectionFragment?.sectionContent?.items ?: sectionView?.items
    }

    override fun getCurrentGroups(): List<Group>? {
        return sectionFragment?.sectionContent?.groups ?: sectionView?.groups
    }

    override fun onDestroy() {
        // Ad metric values are cleared and the presenter destroyed before the base class runs its
        // own onDestroy.
        section?.setAdMetricValues(null)
        sectionView?.destroy()
        super.onDestroy()
    }

    override fun getPageName(): String {
        return "section"
    }

    companion object {
        fun createIntent(context: Context, sectionId: String, navFrom: String, initialPageIndex: Int, shouldFinishOtherSectionsActivities: Boolean): Intent {
            val intent = Intent(context, SectionActivity::class.java)
            intent.putExtra("extra_section_id", sectionId)
            intent.putExtra("extra_nav_from", navFrom)
            // -1 means no initial page, so the extra is left out.
            if (initialPageIndex != -1) {
                intent.putExtra("extra_initial_page_index", initialPageIndex)
            }
            intent.putExtra("should_finish_other_section_activities", shouldFinishOtherSectionsActivities)
            return intent
        }

        /**
         * True for every section while shouldUseNglEverywhere holds; otherwise only for dark
         * sections or sections with a theme override.
         */
        private fun isLightweightSection(section: Section) = NglExperiment.shouldUseNglEverywhere || section.isDarkSection() || section.themeOverride != null
    }
}
