/*
 * Inflates the package header layout and fills it from a PackageHeaderItem: cover image, title,
 * author avatar and byline, relative time, follow button, linked subtitle and corner brackets.
 * Child views are looked up once at construction and reused across binds, so every optional part
 * has its visibility set on each bind and no stale state from an earlier item survives recycling.
 * Link clicks from the author row and from subtitle spans both go to actionHandler.onClickLink.
 */
package flipboard.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.ObservableHelper
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageManager
import flipboard.service.isHidden

class PackageHeaderViewHolder constructor(parent: ViewGroup, private val actionHandler: SectionPage.ItemActionListener) : FeedCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)) {

    /**
     * Set only by bind; an author-row click before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var packageHeader: PackageHeaderItem
    private val imageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val title: TextView = itemView.findViewById(R.id.package_header_title)
    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val author: TextView = itemView.findViewById(R.id.package_header_author)
    private val timestamp: TextView = itemView.findViewById(R.id.package_header_timestamp)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_author_follow_button)
    private val subtitle: TextView = itemView.findViewById(R.id.package_header_subtitle)
    private val cornerBracketTopLeft: View = itemView.findViewById(R.id.package_header_corner_bracket_top_left)
    private val cornerBracketBottomRight: View = itemView.findViewById(R.id.package_header_corner_bracket_bottom_right)

    init {
        // Reads packageHeader at click time, so it follows whichever item was bound last; with no
        // author link the click does nothing.
        authorContainer.setOnClickListener {
            packageHeader.authorLink?.let {
                actionHandler.onClickLink(it)
            }
        }
        followButton.setInverted(true)
    }


    override fun bind(packageItem: PackageItemBase) {
        // Throws ClassCastException for any other PackageItemBase kind, so only header items may
        // reach this holder.
        this.packageHeader = packageItem as PackageHeaderItem
        val context = itemView.context

        val imageUrl = packageHeader.image
        // Both branches set visibility because the holder is recycled: a GONE left by an earlier
        // item with no image would otherwise hide this one.
        if (imageUrl == null) {
            imageContainer.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageManager.with(context).load(imageUrl).into(image)
        }

        title.text = packageHeader.title

        val authorImageUrl = packageHeader.authorImage
        if (authorImageUrl == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            ImageManager.with(context)
                    .centerInside()
                    .placeholder(R.drawable.avatar_default)
                    .load(authorImageUrl)
                    .into(avatar)
        }

        // The cast fails at runtime if legacyItem is null or not a FeedItem; the byline uses the
        // theme's default text color and the medium typeface.
        val item: FeedItem = packageHeader.coverItem.legacyItem as FeedItem
        val authorText = FeedTextFormatter.buildAuthorByline(item, context, ObservableHelper.resolveAttr(context, R.attr.textDefault), FlipboardManager.instance.getMediumTypeface(), null)
        ObservableHelper.setTextOrHide(author, authorText)

        // A null dateCreated gives a null timeText rather than an empty string.
        val timeText = packageHeader.coverItem.dateCreated?.let {
            FeedTextFormatter.formatRelativeTime(it, context)
        }
        ObservableHelper.setTextOrHide(timestamp, timeText)
        val authorSectionLink = item.authorSectionLink
        // Looks the author up only among the current user's sections by remoteid; no link or no
        // match leaves section null.
        val section = authorSectionLink?.let {
            FlipboardManager.instance.getCurrentUser().findSection(it.remoteid)
        }

        // The check is true only for a found, non-hidden section: a null section makes
        // section?.isHidden null, and null == false is false, so the button goes away.
        if (packageHeader.isFollowable() && section?.isHidden == false) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(section)
        } else {
            followButton.visibility = View.GONE
        }

        // A null description gives a null subtitle; links are drawn in brand red and their clicks
        // go to the same handler as the author row.
        val subtitleText = packageHeader.description?.let {
            FeedTextFormatter.applyLinkSpans(it, null, ObservableHelper.resolveColor(context,R.color.brand_red), null, false) { link -> actionHandler.onClickLink(link) }
        }

        ObservableHelper.setTextOrHide(subtitle, subtitleText)

        val hidesBrackets = packageHeader.hidesBrackets()
        // Both brackets are hidden when the feed's config hides header brackets and visible
        // otherwise. The two expressions are equivalent.
        cornerBracketTopLeft.visibility = if (!hidesBrackets) View.VISIBLE else View.GONE
        cornerBracketBottomRight.visibility = if (hidesBrackets) View.GONE else View.VISIBLE
    }
}
