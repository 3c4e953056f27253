/*
 * Lays out one row of a reorderable favorites list by hand. The row has an image at the start
 * edge, a title and icon stacked above a personalize button, and remove and reorder controls at
 * the end edge. onMeasure sizes the children so the title text gets the width left over. onLayout
 * then positions them and mirrors horizontally for right-to-left layouts.
 */
package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.AdContainerView
import flipboard.gui.bindView
import flipboard.toolbox.colorOf
import kotlin.math.max

class FavoritesReorderItemView(context: Context) : AdContainerView(context) {

    val itemImageView: ImageView by bindView(R.id.favorites_reorder_item_image)
    val titleTextView: TextView by bindView(R.id.favorites_reorder_item_title_text)
    val titleIconView: View by bindView(R.id.favorites_reorder_item_title_icon)
    val personalizeButton: View by bindView(R.id.favorites_reorder_item_personalize)
    val removeButton: View by bindView(R.id.favorites_remove_icon)
    val reorderHandleView: View by bindView(R.id.favorites_reorder_icon)

    init {
        View.inflate(context, R.layout.favorites_reorder_item_view, this as ViewGroup)
        setBackgroundColor(context.colorOf(R.color.background_light))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var widthUsed = 0
        measureChildView(itemImageView, widthMeasureSpec, heightMeasureSpec)
        widthUsed += itemImageView.usedWidth

        measureChildView(removeButton, widthMeasureSpec, heightMeasureSpec)
        widthUsed += removeButton.usedWidth

        measureChildView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        widthUsed += reorderHandleView.usedWidth

        // The personalize button is measured before the title icon's width is counted, so it may
        // span beneath both the title text and the icon.
        measureChildWithMargins(personalizeButton, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)

        measureChildView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        widthUsed += titleIconView.usedWidth

        // The title text is measured last and gets the width remaining after the image, remove,
        // reorder and icon views.
        measureChildWithMargins(titleTextView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In right-to-left layouts the start cursor begins at the right edge.
        val xOffset = if (isRtl) width else 0

        var wUsed = xOffset
        wUsed += itemImageView.place(wUsed, 0, height, Gravity.CENTER_VERTICAL, isRtl)

        val titHeight = titleTextView.usedHeight
        val titIconHeight = titleIconView.usedHeight
        val maxHeight = max(titHeight, titIconHeight)

        // The title row and the personalize button below it are centered vertically as one block
        val personalizeHeight = personalizeButton.usedHeight
        val unallocatedHeight = height - (maxHeight + personalizeHeight)
        // Example: with height 100, a 30-high title row and a 20-high button leave 50 spare, so
        // hUsed is 75 (the button's bottom), and the title row's bottom then sits at 55.
        var hUsed = height - unallocatedHeight / 2
        personalizeButton.place(wUsed, 0, hUsed, Gravity.BOTTOM, isRtl)
        hUsed -= personalizeHeight

        // Whichever of the title text and icon is shorter is raised by half the height difference,
        // so both are centered within the row.
        wUsed += titleTextView.place(wUsed, 0, hUsed - ((maxHeight - titHeight) / 2), Gravity.BOTTOM, isRtl)

        titleIconView.place(wUsed, 0, hUsed - ((maxHeight - titIconHeight) / 2), Gravity.BOTTOM, isRtl)

        val wStart = if (isRtl) 0 else width
        // End-side controls are placed from the opposite edge, with the reorder handle outermost
        // and the remove button just inside it.
        wUsed = wStart + reorderHandleView.placeFromEnd(wStart, 0, height, Gravity.CENTER_VERTICAL, isRtl)
        removeButton.placeFromEnd(wUsed, 0, height, Gravity.CENTER_VERTICAL, isRtl)
    }
}
