/*
 * Lays out and fills the top bar of a section page: a back button on the left, follow and compose
 * buttons on the right, and a section title that is centered when there is room. The constructor
 * inflates the layout and looks up the child views. onMeasure sizes the three buttons first, so
 * the title is measured against the width they leave. onLayout places the back button, then stacks
 * the follow and compose buttons from the right edge, then fits the title into the remaining
 * space. setSection must be called with a section before the bar shows that section's title, logo
 * and button visibility.
 */
package flipboard.ads

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.AdContainerView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.SectionTitleView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorFilters
import flipboard.toolbox.resolveBoolean
import flipboard.toolbox.resolveColor
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageManager
import flipboard.service.canCompose
import flipboard.service.isFollowable
import flipboard.service.isHashtag
import flipboard.service.metadata

class ActionBarView(context: Context) : AdContainerView(context) {
    private val backButton: View
    private val titleView: SectionTitleView
    private val titleText: TextView
    private val titleImage: FLMediaView
    private val composeButton: View
    private val followButton: FollowButton

    /**
     * The title, compose and follow views are exposed so callers can attach their own listeners;
     * this class sets none on them.
     */
    fun getSectionTitleView() = titleView

    fun getFlipComposeButton() = composeButton

    fun getFollowButton() = followButton

    init {
        LayoutInflater.from(context).inflate(R.layout.package_action_bar_ngl, this)
        // The height comes from a dimension resource. onMeasure keeps whatever height the parent's
        // spec gives, so that spec needs to honor these layout params.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.package_action_bar_height))
        setBackgroundColor(resolveColor(context, R.attr.backgroundDefault))

        backButton = findViewById(R.id.package_action_bar_back_button)
        titleView = findViewById<SectionTitleView>(R.id.package_action_bar_title)
                .apply { findViewById<ImageView>(R.id.header_drop_arrow).setColorFilter(ColorFilters.create(resolveColor(context, R.attr.textDefault))) }
        titleText = findViewById(R.id.header_title)
        titleImage = findViewById(R.id.header_title_image)
        composeButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
    }

    /**
     * Order matters here: the buttons are measured first so their usedWidth values exist when the
     * title is measured. The title then gets the full width minus the three button widths.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(composeButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)
        val usedWidth = backButton.usedWidth + composeButton.usedWidth + followButton.usedWidth
        measureChildWithMargins(titleView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)

        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // These locals hold edge coordinates inside this view, not padding amounts. For example, a
        // 1000px-wide view with 16px padding on each side gives a right edge of 984.
        val paddingRight = right - left - paddingRight
        val paddingBottom = bottom - top - paddingBottom

        var start = paddingLeft
        backButton.place(start, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL, false)

        var end = paddingRight
        // Follow is laid out against the right edge first and compose to its left. Each call's
        // return value is subtracted from end, which moves end leftward.
        end -= layoutFromRight(followButton, end, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        end -= layoutFromRight(composeButton, end, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
        // This caps the title's right edge so the title sits centered when the buttons leave room.
        // With edges 0 and 1000 and a 200px title, the cap is 1000 - 800/2 = 600, so the title
        // spans 400 to 600. If the buttons push end below 600, the title moves left instead.
        end = Math.min(end, paddingRight - (paddingRight - paddingLeft - titleView.usedWidth) / 2)
        layoutFromRight(titleView, end, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL)
    }

    /**
     * Sets up the action bar to reflect the section.
     */
    fun setSection(section: Section) {
        val context = context
        val isDarkTheme = resolveBoolean(context, R.attr.isDarkTheme, false)
        // On a dark theme the light masthead logo is used, and on a light theme the dark one. This
        // keeps the logo in contrast with the background.
        val logoImage = if (isDarkTheme) section.metadata.mastheadLogoLight else section.metadata.mastheadLogoDark
        // Text and image are mutually exclusive. A logo with a valid URL hides the text, and
        // otherwise the text is shown and the image is hidden.
        if (logoImage != null && logoImage.hasValidUrl()) {
            titleText.visibility = View.GONE
            titleImage.apply {
                getOrCreateImageView().scaleType = ImageView.ScaleType.CENTER_INSIDE
                ImageManager.with(context).load(logoImage).into(this)
                visibility = View.VISIBLE
            }
        } else {
            titleText.apply {
                // A hashtag section's title is passed through the hashtag decorator. A null title
                // stays null and leaves the text empty.
                text = if (section.isHashtag) section.title?.let { FeedTextFormatter.decorateHashtag(it) } else section.title
                setTextColor(resolveColor(context, R.attr.textDefault))
                visibility = View.VISIBLE
            }
            titleImage.visibility = View.GONE
        }

        val user = FlipboardManager.instance.currentUser
        composeButton.visibility = if (section.canCompose(user)) View.VISIBLE else View.GONE

        val followable = section.isFollowable(user)
        followButton.visibility = if (followable) View.VISIBLE else View.GONE
        if (followable) {
            // The user's own section with the same remoteId is preferred, and the passed section
            // is used when the user has none.
            followButton.setSection(user.findSection(section.remoteId) ?: section)
        }
    }
}
