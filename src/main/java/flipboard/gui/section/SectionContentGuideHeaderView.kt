/*
 * Inflates a fixed header layout into a custom container and lays its children out by hand as a
 * vertical stack of section avatar, title, author row and description, with the options button
 * pinned to the top end. Callers set the content through setTitle, setAvatar, setDescription and
 * setOptionsButtonVisibility, and set onOptionsClick to react to the button. onMeasure and
 * onLayout walk the children in the same order, so the measured height matches the space the
 * layout pass uses. setAvatar decides which of the two avatar views is visible, and the measure
 * and layout passes follow that visibility.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.AdContainerView
import flipboard.model.Image
import flipboard.app.R
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager

/**
 * Header showing a section title, an avatar, an author row, a description and an options button.
 */
class SectionContentGuideHeaderView : AdContainerView {

    /**
     * Starts as the shared no-op handler. The click listener reads this property at click time, so
     * assigning a new handler after construction takes effect without rebinding the button.
     */
    var onOptionsClick: (View) -> Unit = NoOpOptionsClick

    private var avatarDisplayType = AvatarDisplayType.SMALL_INLINE

    private val optionsButton: View
    private val sectionAvatar: ImageView
    private val title: TextView

    // Views for showing an author name with an avatar.
    private val authorRow: View
    private val authorAvatar: ImageView
    private val authorName: TextView

    private val description: TextView

    /**
     * All three constructors repeat the same inflate, padding, view lookup and listener setup, so
     * a change to one must be made in all three or views built from XML will differ from views
     * built in code.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(
                R.layout.section_content_guide_header, this)

        val appSpacing = resources.getDimensionPixelSize(R.dimen.spacing_8)
        // Only vertical padding is set here, so the horizontal padding used in onLayout is
        // whatever the base class or XML provides.
        setPadding(0, appSpacing, 0, appSpacing)

        optionsButton = findViewById(R.id.section_content_guide_header_options)
        sectionAvatar = findViewById(R.id.section_content_guide_header_section_avatar) as ImageView
        title = findViewById(R.id.section_content_guide_header_title) as TextView
        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatar = findViewById(R.id.section_content_guide_header_author_avatar) as ImageView
        authorName = findViewById(R.id.section_content_guide_header_author_name) as TextView
        description = findViewById(R.id.section_content_guide_header_description) as TextView

        optionsButton.setOnClickListener { v -> onOptionsClick(v) }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(
                R.layout.section_content_guide_header, this)

        val appSpacing = resources.getDimensionPixelSize(R.dimen.spacing_8)
        setPadding(0, appSpacing, 0, appSpacing)

        optionsButton = findViewById(R.id.section_content_guide_header_options)
        sectionAvatar = findViewById(R.id.section_content_guide_header_section_avatar) as ImageView
        title = findViewById(R.id.section_content_guide_header_title) as TextView
        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatar = findViewById(R.id.section_content_guide_header_author_avatar) as ImageView
        authorName = findViewById(R.id.section_content_guide_header_author_name) as TextView
        description = findViewById(R.id.section_content_guide_header_description) as TextView

        optionsButton.setOnClickListener { v -> onOptionsClick(v) }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(
                R.layout.section_content_guide_header, this)

        val appSpacing = resources.getDimensionPixelSize(R.dimen.spacing_8)
        setPadding(0, appSpacing, 0, appSpacing)

        optionsButton = findViewById(R.id.section_content_guide_header_options)
        sectionAvatar = findViewById(R.id.section_content_guide_header_section_avatar) as ImageView
        title = findViewById(R.id.section_content_guide_header_title) as TextView
        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatar = findViewById(R.id.section_content_guide_header_author_avatar) as ImageView
        authorName = findViewById(R.id.section_content_guide_header_author_name) as TextView
        description = findViewById(R.id.section_content_guide_header_description) as TextView

        optionsButton.setOnClickListener { v -> onOptionsClick(v) }
    }

    fun setTitle(text: CharSequence?) {
        title.text = text
    }

    /**
     * Determines whether the options button is displayed.
     */
    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Wraps a non-null URL in an Image and passes null through unchanged, then delegates to the
     * Image-based overload.
     */
    fun setAvatar(
        avatarDisplayType: AvatarDisplayType,
        imageUrl: String?,
        placeholderImageUrl: CharSequence?
    ) {
        setAvatar(avatarDisplayType, imageUrl?.let { Image(it) }, placeholderImageUrl)
    }

    fun setAvatar(
            avatarDisplayType: AvatarDisplayType,
            avatarImage: Image? = null,
            placeholderImageUrl: CharSequence? = null) {
        // HIDDEN hides both avatar views and returns before any image request is made;
        // SMALL_INLINE shows the author row with the small avatar; any other type, LARGE_TOP here,
        // shows the large section avatar and hides the author row.
        this.avatarDisplayType = avatarDisplayType

        if (avatarDisplayType == AvatarDisplayType.HIDDEN) {
            sectionAvatar.visibility = View.GONE
            authorRow.visibility = View.GONE
            return
        }

        val avatarView: ImageView
        if (avatarDisplayType == AvatarDisplayType.SMALL_INLINE) {
            sectionAvatar.visibility = View.GONE
            authorRow.visibility = View.VISIBLE

            // Show the given text as the author name next to the small avatar.
            authorName.setTextOrHide(placeholderImageUrl)

            avatarView = authorAvatar
        } else {
            sectionAvatar.visibility = View.VISIBLE
            authorRow.visibility = View.GONE

            avatarView = sectionAvatar
        }

        // The image is loaded into whichever view the branch above picked, with the default avatar
        // drawable as placeholder while it loads.
        ImageManager.with(context).newRequest()
                .placeholder(R.drawable.avatar_default)
                .load(avatarImage)
                .into(avatarView)
    }

    fun setDescription(text: CharSequence?) {
        description.setTextOrHide(text)
    }

    /**
     * Height is the vertical padding plus the used heights of the section avatar, title, author
     * row and description. The options button's height is not added, because it sits beside the
     * stack rather than in it. The width is taken straight from the parent's spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var blockHeight = paddingTop + paddingBottom

        measureChildView(optionsButton, widthMeasureSpec, heightMeasureSpec)
        // The button's used width is passed as widthUsed for the avatar, title and author row, so
        // those three are narrowed to leave room for the button. For example, with a 400 px spec
        // and an 80 px button, they are measured within 320 px.
        val queuedWidthSpec = optionsButton.usedWidth

        measureChildWithMargins(sectionAvatar,
                widthMeasureSpec, queuedWidthSpec, heightMeasureSpec, 0)
        blockHeight += sectionAvatar.usedHeight

        measureChildWithMargins(title,
                widthMeasureSpec, queuedWidthSpec, heightMeasureSpec, 0)
        blockHeight += title.usedHeight

        measureChildWithMargins(authorRow,
                widthMeasureSpec, queuedWidthSpec, heightMeasureSpec, 0)
        blockHeight += authorRow.usedHeight

        // The description is measured without subtracting the button's width, so it may span the
        // full width below the rows that sit beside the button.
        measureChildView(description, widthMeasureSpec, heightMeasureSpec)
        blockHeight += description.usedHeight

        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), blockHeight)
    }

    /**
     * Children are placed in the same order they were measured. blockHeight starts at the top
     * padding and grows by what layoutView returns for each stacked child, so each one starts
     * below the last.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var blockHeight = paddingTop
        val paddingLeftRight = paddingLeft
        val rightEdge = r - l - paddingRight

        // The options button is laid out at the current top with END gravity, and its return value
        // is not added, so the avatar and title start at that same top on the start side.
        layoutView(optionsButton, blockHeight, paddingLeftRight, rightEdge, Gravity.END)

        blockHeight += layoutView(sectionAvatar,
                blockHeight, paddingLeftRight, rightEdge, Gravity.START)

        blockHeight += layoutView(title, blockHeight, paddingLeftRight, rightEdge, Gravity.START)

        blockHeight += layoutView(authorRow, blockHeight, paddingLeftRight, rightEdge, Gravity.START)

        // The description is the last child, so what layoutView returns for it is not needed.
        layoutView(description, blockHeight, paddingLeftRight, rightEdge, Gravity.START)
    }

    enum class AvatarDisplayType {
        /**
         * The avatar is not shown.
         */
        HIDDEN,
        /**
         * The avatar is shown as a small image in the author row.
         */
        SMALL_INLINE,
        /**
         * The avatar is shown as a large image above the page title.
         */
        LARGE_TOP
    }

    /**
     * No-op options click listener.
     */
    private object NoOpOptionsClick : (View) -> Unit {
        /**
         * Ignores the clicked view. A single shared instance serves as the default for every
         * header.
         */
        override fun invoke(p1: View) {
            // no-op
        }
    }
}
