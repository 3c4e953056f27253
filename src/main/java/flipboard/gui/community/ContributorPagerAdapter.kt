/*
 * Serves a two-page ViewPager: page 0 lists group members and page 1 lists experts. Each page is a
 * RecyclerView with its own ContributorAdapter, created once in init and handed back whenever the
 * pager asks for that page. The setters and bottom-reached hooks pass each list and callback to
 * the matching adapter, so members and experts load and page independently.
 */
package flipboard.gui.community

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Commentary
import flipboard.util.ViewUtil

class ContributorPagerAdapter constructor(private val activity: FlipboardActivity) : PagerAdapter() {
    /**
     * The "members" string gives white avatar coloring and "experts" gives brand red.
     */
    private val membersAdapter = ContributorAdapter(activity, "members")
    private val expertsAdapter = ContributorAdapter(activity, "experts")
    private val membersRecycler: RecyclerView
    private val expertsRecycler: RecyclerView

    init {
        // The list is vertical and not reversed, and the layout manager takes the activity found
        // from the new RecyclerView.
        membersRecycler = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(ViewUtil.getActivity(this), LinearLayoutManager.VERTICAL, false)
            adapter = membersAdapter
        }
        expertsRecycler = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(ViewUtil.getActivity(this), LinearLayoutManager.VERTICAL, false)
            adapter = expertsAdapter
        }
    }

    /**
     * This appends rather than replaces, because addContributors adds to the existing list.
     */
    fun setMembers(members: List<Commentary>) {
        membersAdapter.addContributors(members)
    }

    fun setExperts(experts: List<Commentary>) {
        expertsAdapter.addContributors(experts)
    }

    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) {
        membersAdapter.setBottomReachedListener(onMembersBottomReached)
    }

    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) {
        expertsAdapter.setBottomReachedListener(onExpertsBottomReached)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            // Every position other than 0 gets the experts title, matching instantiateItem.
            0 -> activity.resources.getString(R.string.community_group_all_members)
            else -> activity.resources.getString(R.string.community_group_experts)
        }
    }

    override fun getCount(): Int = POSITION_COUNT

    /**
     * The same RecyclerView instance is returned for a page each time. destroyItem must have
     * removed it first, because Android rejects addView for a view that already has a parent.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (position) {
            0 -> membersRecycler
            else -> expertsRecycler
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * An identity check works because instantiateItem returns the page view itself as the key
     * object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    companion object {
        /**
         * Two pages, matching the two branches in getPageTitle and instantiateItem.
         */
        const val POSITION_COUNT = 2
    }
}
