package flipboard.gui.section

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import flipboard.app.R

/** The small badge on an item's face pile saying what the people did: added, liked or tweeted it. */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    enum class Type(val drawable: Int) {
        ADD(R.drawable.ic_badge_add),
        LIKE(R.drawable.ic_badge_like),
        TWEET(R.drawable.ic_badge_tweet)
    }

    fun setAttribution(type: Type) {
        setImageResource(type.drawable)
        contentDescription = type.name.lowercase()
    }
}
