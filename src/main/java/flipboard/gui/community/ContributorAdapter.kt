/*
 * Shows a list of group contributors in a RecyclerView, one ContributorViewHolder row per
 * Commentary in the held list. Callers append pages through addContributors, and binding the last
 * row fires an optional bottom-reached callback that a caller can use to fetch and append the next
 * page. The tab string picks the color handed to the avatar loader for every row. A row whose
 * author has a section link shows a follow button and opens that section when tapped; otherwise
 * the button is hidden and the row has no click action.
 */
package flipboard.gui.community

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.itemViewDimen
import flipboard.gui.section.MetricFormatter
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ObservableHelper.getColor as contextColor

/**
 * tabString is only compared with "experts": that value gives brand red, and every other value
 * gives white.
 */
class ContributorAdapter(private val activity: FlipboardActivity, private val tabString: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays null until setBottomReachedListener is called, and binding the last row then does
     * nothing.
     */
    private var bottomReachedListener: (() -> Unit)? = null
    /**
     * Appending replaces this reference with a new combined list, and the adapter reads its items
     * only from here.
     */
    private var contributors: List<Commentary> = emptyList()

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates only ContributorViewHolder instances,
        // whatever the viewType.
        bindContributor(viewHolder as ContributorViewHolder, position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createContributorViewHolder(viewGroup, viewType)
    }

    fun setBottomReachedListener(bottomReachedListener: (() -> Unit)?) {
        this.bottomReachedListener = bottomReachedListener
    }

    fun addContributors(contributorList: List<Commentary>) {
        // Appends without removing duplicates, so the same contributor passed twice shows as two
        // rows.
        this.contributors += contributorList
        // Rebinds every visible row instead of notifying only the inserted range.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return contributors.size
    }

    fun bindContributor(holder: ContributorViewHolder, position: Int) {
        val contributor = contributors[position]
        // For example, an adapter built with "experts" passes the brand_red color and one built
        // with "members" passes white.
        holder.bind(contributor, contextColor(activity, if (tabString == "experts") R.color.brand_red else R.color.white))
        // With 20 contributors, binding position 19 fires the listener, and it fires again each
        // time that row is rebound. After 10 more are appended, position 29 becomes the trigger.
        if (position == contributors.size - 1) {
            bottomReachedListener?.invoke()
        }
    }

    fun createContributorViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        return ContributorViewHolder(parent)
    }

    /**
     * The row is inflated with attachToRoot false because the RecyclerView attaches item views
     * itself.
     */
    class ContributorViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_group_contributor_item, parent, false)) {
        private val titleTextView: TextView by bindView(R.id.community_group_contributor_item_title)
        private val subtitleTextView: TextView by bindView(R.id.community_group_contributor_item_subtitle)
        private val avatarImageView: FLMediaView by bindView(R.id.community_group_contributor_item_avatar)
        private val followButton: FollowButton by bindView(R.id.community_group_contributor_item_follow_button)
        /**
         * The same size is used twice: to request a best-fit image URL and as the size given to
         * the avatar loader.
         */
        private val avatarSize: Int by itemViewDimen(R.dimen.recommended_user_avatar_size)
        private val borderThicknessPx: Int by itemViewDimen(R.dimen.facepile_border_thickness)

        /**
         * Opens the author's section with "group_member_list" passed as the navigation origin,
         * using the tapped row's context.
         */
        private class ContributorClickListener constructor(private val section: Section, private val holder: ContributorAdapter.ContributorViewHolder) : View.OnClickListener {
            override fun onClick(v: View) {
                val navigator = SectionNavigator.create(section)
                navigator.navigate(holder.itemView.context, "group_member_list")
            }
        }

        fun bind(contributor: Commentary, titleColor: Int) {
            titleTextView.text = contributor.authorDisplayName
            subtitleTextView.text = contributor.authorDescription
            // A missing authorImage leaves the URL null, and that null is still passed to
            // loadAvatar.
            val authorImageUrl = contributor.authorImage?.getBestFitUrl(avatarSize, avatarSize)
            MetricFormatter.loadAvatar(itemView.context, null, authorImageUrl, avatarImageView.getOrCreateImageView(), avatarSize, borderThicknessPx, titleColor)

            // The follow button and row click are wired only when the author has a section link.
            // Otherwise the follow button is hidden and the row click is cleared.
            contributor.findAuthorSectionLink()?.let {
                followButton.visibility = View.VISIBLE
                followButton.from = "group_member_list"
                // Both the follow button and the row click receive this same Section object from
                // the current user.
                val section = FlipboardManager.instance.currentUser.getOrCreateSection(it)
                followButton.setSection(section)
                itemView.setOnClickListener(ContributorClickListener(section, this))
            } ?: run {
                followButton.visibility = View.GONE
                // Holders are recycled, so without this a row reused from an author with a link
                // would keep that author's click action.
                itemView.setOnClickListener(null)
            }

        }
    }
}
