package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The top of the profile page: the user's avatar, name and description, and the followers count.
 * A tap on the avatar or name reports a profile click; a tap on the count reports a followers
 * click.
 */
class ProfileHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val avatarView = ImageView(context)
    val nameTextView = TextView(context)
    val descriptionTextView = TextView(context)
    val followersTextView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val avatarSize = resources.getDimensionPixelSize(R.dimen.profile_header_avatar_size)
        addView(avatarView, LayoutParams(avatarSize, avatarSize))
        addView(nameTextView)
        addView(descriptionTextView)
        addView(followersTextView)
    }

    fun setOnProfileClickListener(listener: () -> Unit) {
        avatarView.setOnClickListener { listener() }
        nameTextView.setOnClickListener { listener() }
    }

    fun setOnFollowersClickListener(listener: () -> Unit) {
        followersTextView.setOnClickListener { listener() }
    }

    /**
     * Shows the current user's account of the app's own service; without one (a guest) the name
     * and description are empty and the placeholder avatar shows.
     */
    fun update(context: Context) {
        val account = FlipboardManager.instance.userSession.getAccountForService("flipboard")
        nameTextView.text = account?.name ?: ""
        descriptionTextView.text = account?.profile?.description ?: ""
        ImageManager.with(context).placeholder(R.drawable.avatar_default).load(account?.imageUrl).into(avatarView)
    }

    /** Shows the profile section of another user: its title, description and image. */
    fun bind(section: Section) {
        nameTextView.text = section.title ?: ""
        descriptionTextView.text = section.tocSection.description ?: ""
        ImageManager.with(context).placeholder(R.drawable.avatar_default).load(section.image).into(avatarView)
    }

    fun setFollowersCount(text: String?) {
        followersTextView.text = text
    }
}
