/*
 * Shows a status card with a numbered label, text with tappable section links, date, service icon,
 * author avatar, name and username. create inflates the one small layout. The constructor installs
 * every click listener once. Each listener reads statusItem, which each bind replaces, so it acts
 * on the item currently bound. Taps open the item, its source URL, the author's section link or
 * the overflow menu through the action listener.
 */
package flipboard.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.StringFormatter
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageManager

class StatusItemViewHolder private constructor(
    itemView: View,
    private val actionHandler: SectionPage.ItemActionListener
) : FeedCardViewHolder(itemView) {

    /**
     * Written at the start of every bind; a click before any bind would throw because the property
     * is still uninitialized.
     */
    private lateinit var statusItem: StatusItem2
    private val numberView: TextView = itemView.findViewById(R.id.package_item_status_number)
    private val textView: TextView = itemView.findViewById(R.id.package_item_status_text)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_status_timestamp)
    private val serviceIconView: ImageView = itemView.findViewById(R.id.package_item_status_service_icon)
    private val authorContainer: View = itemView.findViewById(R.id.package_item_status_author_container)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_item_status_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_item_status_author)
    private val usernameView: TextView = itemView.findViewById(R.id.package_item_status_username)
    private val overflowView: View = itemView.findViewById(R.id.package_item_status_overflow)

    init {
        itemView.setOnClickListener { actionHandler.openItem(statusItem.item, itemView) }

        serviceIconView.setOnClickListener {
            val sourceUrl = statusItem.sourceUrl
            // A status without a source URL ignores icon taps; bind also dims the icon in that
            // case.
            if (sourceUrl != null) {
                actionHandler.openUrl(sourceUrl)
            }
        }

        authorContainer.setOnClickListener {
            val authorSectionLink = statusItem.item.authorSectionLink
            // Tapping the author area does nothing when there is no author section link.
            if (authorSectionLink != null) {
                actionHandler.onClickLink(authorSectionLink)
            }
        }

        overflowView.setOnClickListener { it -> actionHandler.showItemOverflow(statusItem.item.legacyItem, it, itemView) }
    }

    override fun bind(packageItem: PackageItemBase) {
        statusItem = packageItem as StatusItem2

        ObservableHelper.setText(numberView, statusItem.positionLabel)

        val context = itemView.context

        val text = statusItem.text
        val links = statusItem.sectionLinks
        val linkColor = ObservableHelper.getColor(context, R.color.brand_red)
        // Section links inside the text are drawn in the brand red color. Their taps go to the
        // same onClickLink handler used for the author link.
        textView.text = FeedTextFormatter.applyLinkSpans(text, links, linkColor) { actionHandler.onClickLink(it) }

        val dateCreated = statusItem.dateCreated
        // A missing creation date clears the timestamp, so a recycled view does not keep a stale
        // one.
        timestampView.text = if (dateCreated != null) FeedTextFormatter.formatDate(dateCreated, context) else null

        val iconUrl = statusItem.iconUrl
        if (iconUrl == null) {
            serviceIconView.visibility = View.GONE
        } else {
            serviceIconView.visibility = View.VISIBLE
            ImageManager.with(context).load(iconUrl).into(serviceIconView)
            // The tint shows whether the icon is tappable: reduced contrast when there is no
            // source URL, the default button color otherwise.
            val colorAttr = if (statusItem.sourceUrl == null) {
                R.attr.buttonReducedContrast
            } else {
                R.attr.buttonDefault
            }
            serviceIconView.setColorFilter(ObservableHelper.getThemeColor(context, colorAttr))
        }

        // Unlike the service icon, the avatar is never hidden here. The author image is passed to
        // the loader as it is, with the default avatar as placeholder.
        ImageManager.with(context).asCircle()
                .placeholder(R.drawable.avatar_default)
                .load(statusItem.authorImage)
                .into(avatarView)
        authorView.text = statusItem.authorName

        val authorUsername = statusItem.authorUsername
        // The username is put into the username format string only when it is present; otherwise
        // null text goes to ObservableHelper.setText.
        val usernameText = if (authorUsername != null) {
            StringFormatter.format(
                    context.getString(R.string.flipboard_username_format), authorUsername)
        } else {
            null
        }
        ObservableHelper.setText(usernameView, usernameText)
    }

    companion object {

        fun create(parent: ViewGroup, actionHandler: SectionPage.ItemActionListener): StatusItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.package_item_status_small, parent, false)
            return StatusItemViewHolder(view, actionHandler)
        }
    }
}
