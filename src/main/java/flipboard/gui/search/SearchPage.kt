package flipboard.gui.search

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ExploreViewPagerAdapter
import flipboard.gui.NavigableView
import flipboard.json.JsonSerializationWrapper
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.service.ConfigFile
import flipboard.service.FlipboardManager
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ViewUtil

/**
 * The explore tab of the bottom navigation: a search bar that opens the search screen, and the
 * content guide (contentGuide.json from the server) in tabs, one per group.
 */
class SearchPage(private val activity: FlipboardActivity, parent: ViewGroup) : NavigableView {

    override val view: View = LayoutInflater.from(activity).inflate(R.layout.search_page, parent, false)

    private val pager: ViewPager = view.findViewById(R.id.search_page_pager)
    private val tabs: TabLayout = view.findViewById(R.id.search_page_tabs)
    private val emptyView: View = view.findViewById(R.id.search_page_empty)
    private val exploreAdapter = ExploreViewPagerAdapter(activity)
    private var active = false

    init {
        pager.adapter = exploreAdapter
        tabs.setupWithViewPager(pager)
        view.findViewById<View>(R.id.search_page_search_bar).setOnClickListener {
            SearchPhoneActivity.start(activity, null)
        }
        val file = FlipboardManager.instance.loadFile(CONTENT_GUIDE_FILE)
        showContentGuide(file)
        // A fresh copy from the server replaces the saved one while the page lives.
        ViewUtil.bindTo(ObservableHelper.observeOnMain(file.observe()), view)
                .subscribe({ showContentGuide(it) }, { })
    }

    /** Groups of the content guide become the tabs; a file that can't be read leaves them as they are. */
    private fun showContentGuide(file: ConfigFile) {
        val guide = try {
            JsonSerializationWrapper.fromJson(file.bytes, ContentGuideResponse::class.java)
        } catch (e: RuntimeException) {
            null
        } ?: return
        exploreAdapter.setFolders(guide.getGroups())
        emptyView.visibility = if (exploreAdapter.count == 0) View.VISIBLE else View.GONE
        if (active) {
            exploreAdapter.startAutoScroll()
        }
    }

    override fun enterFrom(navFrom: String?) {
        active = true
        exploreAdapter.startAutoScroll()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "explore")
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }

    override fun recycle() {
        active = false
        exploreAdapter.stopAutoScroll()
    }

    companion object {
        const val CONTENT_GUIDE_FILE = "contentGuide.json"
    }
}
