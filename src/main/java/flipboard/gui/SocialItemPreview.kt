/*
 * Two text views are built in code and stacked vertically; assigning item refreshes both texts at
 * once.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem

/**
 * A short preview of the item the comments belong to: its title over its author.
 */
class SocialItemPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleView = TextView(context)
    private val authorView = TextView(context)

    /**
     * Null clears both lines; a missing title or author name leaves that line empty.
     */
    var item: FeedItem? = null
        set(value) {
            field = value
            titleView.text = value?.title
            authorView.text = value?.authorDisplayName
        }

    init {
        orientation = VERTICAL
        // The padding is 12 dp on each side, rounded to pixels: density 3 gives 36 px.
        val padding = Math.round(12 * resources.displayMetrics.density)
        setPadding(padding, padding, padding, padding)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // Keeps the view's current typeface family and only adds bold.
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        addView(titleView)
        addView(authorView)
    }
}
