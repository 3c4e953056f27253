/*
 * Renders a post row in the package feed and routes its taps to an ItemActionListener. The
 * companion's create maps each of the three post view types to a layout and a default image aspect
 * ratio. bind then casts the row to PostItem2, stores it, and fills in images or a gray
 * placeholder, a title with an optional colored badge number, the excerpt, a summary line and a
 * topic tag. The click listeners are set once in init and read the stored postItem at tap time, so
 * they follow whichever item was bound last. For audio rows, attaching the view subscribes to
 * media playback state and detaching unsubscribes, and onPlaybackStateChanged swaps the play and
 * pause icon.
 */
package flipboard.ads

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.ads.SectionPage.ItemActionListener
import flipboard.app.R
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.itemViewColor
import flipboard.service.FlipboardManager
import flipboard.toolbox.ObservableHelper
import flipboard.util.FeedTextFormatter
import flipboard.service.mediaPlayback

/**
 * Displays article-related info (title, images, summary line)
 */
class PostItemViewHolder private constructor(itemView: View, private val defaultAspectRatio: Float, private val actionHandler: ItemActionListener) : FeedCardViewHolder(itemView) {
    /**
     * Creates a new [PostItemViewHolder] for [PackageFeedAdapter.Companion.ViewType].
     */
    companion object Factory {
        /**
         * Only the three post view types are accepted; any other view type throws
         * IllegalArgumentException, so callers must route other types to other holders.
         */
        fun create(viewType: PackageFeedAdapter.Companion.ViewType, parent: ViewGroup, actionHandler: ItemActionListener): PostItemViewHolder {
            val layoutRes: Int
            val aspectRatio: Float

            when (viewType) {
                PackageFeedAdapter.Companion.ViewType.ITEM_POST_SMALL -> {
                    layoutRes = R.layout.package_item_post_small
                    // Small posts default to a square frame, and bind also forces a square frame
                    // on audio rows of every size.
                    aspectRatio = 1.0F
                }
                PackageFeedAdapter.Companion.ViewType.ITEM_POST_MEDIUM -> {
                    layoutRes = R.layout.package_item_post_medium
                    aspectRatio = 1.7778F
                }
                PackageFeedAdapter.Companion.ViewType.ITEM_POST_LARGE -> {
                    layoutRes = R.layout.package_item_post_large
                    aspectRatio = 3.0F / 2.0F
                }
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PostItemViewHolder::class.java.simpleName}!")
            }

            // Inflating with attachToRoot false takes the parent's layout params without adding
            // the view to the parent.
            val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
            return PostItemViewHolder(view, aspectRatio, actionHandler)
        }
    }

    /**
     * Set by each bind. The init listeners and the playback callback read it, so none of them may
     * fire before the first bind.
     */
    private lateinit var postItem: PostItem2<*>
    /**
     * Records whether the playback listener is registered, so detach removes it only when attach
     * added it.
     */
    private var isListeningToPlayback = false
    /**
     * Typed nullable and only used through safe calls, so a layout without this frame still binds.
     */
    private val aspectRatioFrame = itemView.findViewById<FixedAspectRatioFrameLayout?>(R.id.package_item_post_image_aspect_ratio_frame_layout)
    private val imageGroup = itemView.findViewById<FLMediaViewGroup>(R.id.package_item_post_image_group)
    private val playPauseIcon = itemView.findViewById<ImageView>(R.id.package_item_post_play_pause_icon)
    private val titleView = itemView.findViewById<TextView>(R.id.package_item_post_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.package_item_post_subtitle)
    private val overflowButton = itemView.findViewById<View>(R.id.package_item_post_overflow)
    /**
     * Nullable for the same reason as the aspect ratio frame: bind only writes it when it is
     * present.
     */
    private val excerptView = itemView.findViewById<TextView?>(R.id.package_item_post_excerpt)
    private val topicTagView = itemView.findViewById<TextView>(R.id.package_item_post_topic_tag)

    /**
     * Colors the badge number at the start of the title.
     */
    private val numberTextColor by itemViewColor(R.color.brand_red)
    /**
     * Built on first use, then the same list is reused for every item whose images are null.
     */
    private val placeholder by lazy {
        listOf(FLMediaViewGroup.MediaItem.DrawableItem(ObservableHelper.getColorDrawable(itemView.context, R.color.gray_medium)))
    }

    init {
        // Passes the item bound at tap time, not the item that was bound when this listener was
        // set.
        itemView.setOnClickListener {
            actionHandler.openItem(postItem.item, itemView)
        }
        overflowButton.setOnClickListener { anchor ->
            actionHandler.showItemOverflow(postItem.item.legacyItem, anchor, itemView)
        }
        topicTagView.setOnClickListener {
            postItem.topicLink?.let { actionHandler.openTopicSection(it) }
        }

        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The type check runs at attach time against the item bound at that moment, so
                // rows of other types never register.
                if (postItem is AudioPackage) {
                    FlipboardManager.getInstance().mediaPlayback.addPlaybackStateListener(::onPlaybackStateChanged)
                    isListeningToPlayback = true
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (isListeningToPlayback) {
                    FlipboardManager.getInstance().mediaPlayback.removePlaybackStateListener(::onPlaybackStateChanged)
                    isListeningToPlayback = false
                }
            }
        })
    }

    override fun bind(packageItem: PackageItemBase) {
        // Throws ClassCastException if it is given a row that is not a PostItem2.
        postItem = packageItem as PostItem2<*>
        // The icon is reset to play because a recycled holder may still show pause from an earlier
        // audio item.
        playPauseIcon.setImageResource(R.drawable.ic_play_overlay)
        playPauseIcon.contentDescription = itemView.context.getString(R.string.item_action_play)

        playPauseIcon.visibility = if (postItem.isPlayable) View.VISIBLE else View.GONE
        // Audio rows get a play tap and a square frame whatever their view type. Other rows drop
        // the listener and go back to the size's default ratio, since the holder is reused.
        if (packageItem is AudioPackage) {
            playPauseIcon.setOnClickListener {
                actionHandler.playAudio(packageItem.item)
            }
            aspectRatioFrame?.setAspectRatio(1.0F)
        } else {
            // Setting a null listener does not clear clickability, so that is cleared separately.
            playPauseIcon.setOnClickListener(null)
            playPauseIcon.isClickable = false
            aspectRatioFrame?.setAspectRatio(defaultAspectRatio)
        }

        // Only a null list falls back to the gray placeholder; an empty list is passed through as
        // it is.
        val images = (postItem.images?.map { FLMediaViewGroup.MediaItem.ImageItem(it) }) ?: placeholder
        imageGroup.setMediaItems(images, null, null)
        // With badge 3 and title Foo, the title reads "3. Foo" with "3. " in brand red. Without a
        // badge it is the plain title, which may be null.
        titleView.text = postItem.badgeNumber?.let {
            SpannedString(SpannableStringBuilder().apply {
                val start = length
                append("$it. ")
                // The span runs from start to the current length, so it covers just the number and
                // its ". ". Because its end is exclusive, the title appended afterwards stays
                // uncolored.
                setSpan(ForegroundColorSpan(numberTextColor), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(postItem.title ?: "")
            })
        } ?: postItem.title
        excerptView?.let { ObservableHelper.setText(it, postItem.description) }

        // The summary uses the reduced-contrast theme color and the manager's medium typeface, and
        // link taps inside it go to actionHandler.onClickLink.
        val sectionSummaryText = FeedTextFormatter.buildSectionSummary(
                postItem,
                itemView.context,
                ObservableHelper.getThemeColor(itemView.context, R.attr.textReducedContrast),
                FlipboardManager.getInstance().mediumTypeface,
                actionHandler::onClickLink)
        ObservableHelper.setText(subtitleView, sectionSummaryText)
        // A 0 in a slot means no drawable, so only high-quality posts show the bolt on the left.
        subtitleView.setCompoundDrawablesWithIntrinsicBounds(if (postItem.isHighQuality) R.drawable.ic_redbolt else 0, 0, 0, 0)

        val topicTitle = postItem.topicLink?.title
        // The topic tag is hidden on badge-numbered rows even when a topic exists.
        if (topicTitle != null && postItem.badgeNumber == null) {
            // Kotlin's uppercase() uses the root locale, so the tag does not change with the
            // device language.
            val uppercaseTopic = topicTitle.uppercase()
            topicTagView.text = FeedTextFormatter.decorateHashtag(uppercaseTopic)
            topicTagView.visibility = View.VISIBLE
        } else {
            topicTagView.visibility = View.GONE
        }
    }

    /**
     * Registered for AudioPackage items, but the holder may be rebound to another item while
     * attached. Pause shows only when this item is the one reported as playing.
     */
    private fun onPlaybackStateChanged(itemId: String, isPlaying: Boolean) {
        val isSame = (postItem as? AudioPackage)?.itemId == itemId
        // For example, another item playing, or this item paused, both leave the play icon
        // showing.
        playPauseIcon.setImageResource(if (isSame && isPlaying) R.drawable.ic_pause_overlay else R.drawable.ic_play_overlay)
        playPauseIcon.contentDescription = itemView.context.getString(if (isSame && isPlaying) R.string.item_action_pause else R.string.item_action_play)
    }
}
