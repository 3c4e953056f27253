package flipboard.gui.community

import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Commentary
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.bindTo
import rx.Observable

/**
 * A community group's people in a sheet: the members and experts tabs of [ContributorPagerAdapter],
 * each loaded from the server a page at a time, the next page when its list's end comes into view.
 */
object MembersSheet {
    private const val PAGE_SIZE = 20

    fun show(activity: FlipboardActivity, section: Section) {
        val view = LayoutInflater.from(activity).inflate(R.layout.community_group_members, null)
        val adapter = ContributorPagerAdapter(activity)
        val pager = view.findViewById<ViewPager>(R.id.community_group_members_pager)
        pager.adapter = adapter
        view.findViewById<TabLayout>(R.id.community_group_members_tabs).setupWithViewPager(pager)
        val target = section.meta.joinTarget ?: section.remoteId
        val client = FlipboardManager.instance.flapClient2.client
        loadPages(activity, { client.getCommunityGroupMembers(target, PAGE_SIZE, it) }, adapter::setMembers, adapter::setOnMembersBottomReached)
        loadPages(activity, { client.getCommunityGroupExperts(target, PAGE_SIZE, it) }, adapter::setExperts, adapter::setOnExpertsBottomReached)
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(view)
        dialog.show()
    }

    /** Loads the first page now and each next one when asked through [onBottomReached], until the server has no more. */
    private fun loadPages(activity: FlipboardActivity, fetch: (String?) -> Observable<ContributorsResponse>, add: (List<Commentary>) -> Unit, onBottomReached: (() -> Unit) -> Unit) {
        var pageKey: String? = null
        var more = false
        fun load() {
            more = false
            fetch(pageKey).subscribeOnIo().bindTo(activity).observeOnMain()
                    .doOnNext { response ->
                        pageKey = response.pageKey
                        more = pageKey != null
                        add(response.contributors.orEmpty())
                    }
                    .doOnError { activity.alertHelper().showError(activity.getString(R.string.please_try_again_later)) }
                    .subscribe(EmptySubscriber())
        }
        onBottomReached { if (more) load() }
        load()
    }
}
