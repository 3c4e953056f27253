package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.util.ImageManager

/**
 * A row of round avatars, each one overlapping the one before it by a third. At most
 * [MAX_FACES] faces are shown; a face without an image shows the default avatar.
 */
class OverlappingFacePileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** One person in the pile: the name (read out as the avatar's description) and picture. */
    data class Face(val name: String, val imageUrl: String?)

    var avatarSize: Int = Math.round(24 * resources.displayMetrics.density)
        set(value) {
            field = value
            rebuild()
        }

    var facePileList: List<Face> = emptyList()
        set(value) {
            field = value
            rebuild()
        }

    init {
        orientation = HORIZONTAL
    }

    private fun rebuild() {
        removeAllViews()
        facePileList.take(MAX_FACES).forEachIndexed { index, face ->
            val imageView = ImageView(context)
            imageView.contentDescription = face.name
            val params = LayoutParams(avatarSize, avatarSize)
            if (index > 0) params.leftMargin = -avatarSize / 3
            addView(imageView, params)
            if (face.imageUrl == null) {
                imageView.setImageResource(R.drawable.avatar_default)
            } else {
                ImageManager.with(context).placeholder(R.drawable.avatar_default).circleCrop().load(face.imageUrl).into(imageView)
            }
        }
    }

    companion object {
        const val MAX_FACES = 3
    }
}
