package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import flipboard.model.ValidImage
import flipboard.util.ImageManager

/**
 * Shows up to three images or drawables: one fills the group; two share it side by side; with
 * three, the first takes the left two thirds and the others share the right third, one above the
 * other. Further items are not shown.
 */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    sealed class MediaItem {
        class DrawableItem(val drawable: Drawable) : MediaItem()
        class ImageItem(val image: ValidImage) : MediaItem()
    }

    /**
     * Replaces the items shown. The placeholder, if any, shows while an image loads; the click
     * listener, if any, is set on every item.
     */
    fun setMediaItems(items: List<MediaItem>, placeholder: Drawable?, onClickListener: View.OnClickListener?) {
        val shown = items.take(MAX_ITEMS)
        while (childCount > shown.size) {
            removeViewAt(childCount - 1)
        }
        while (childCount < shown.size) {
            addView(FLMediaView(context))
        }
        shown.forEachIndexed { index, item ->
            val mediaView = getChildAt(index) as FLMediaView
            mediaView.clear()
            when (item) {
                is MediaItem.DrawableItem -> mediaView.getOrCreateImageView().setImageDrawable(item.drawable)
                is MediaItem.ImageItem -> {
                    val builder = if (placeholder != null) ImageManager.with(context).placeholder(placeholder) else ImageManager.with(context)
                    builder.load(item.image).into(mediaView)
                }
            }
            mediaView.setOnClickListener(onClickListener)
            mediaView.isClickable = onClickListener != null
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        for (i in 0 until childCount) {
            val rect = cell(i, width, height)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(rect[2] - rect[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rect[3] - rect[1], MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val rect = cell(i, r - l, b - t)
            getChildAt(i).layout(rect[0], rect[1], rect[2], rect[3])
        }
    }

    /** left, top, right, bottom of the item at [index]. */
    private fun cell(index: Int, width: Int, height: Int): IntArray {
        return when (childCount) {
            1 -> intArrayOf(0, 0, width, height)
            2 -> if (index == 0) intArrayOf(0, 0, width / 2, height) else intArrayOf(width / 2, 0, width, height)
            else -> when (index) {
                0 -> intArrayOf(0, 0, width * 2 / 3, height)
                1 -> intArrayOf(width * 2 / 3, 0, width, height / 2)
                else -> intArrayOf(width * 2 / 3, height / 2, width, height)
            }
        }
    }

    private companion object {
        const val MAX_ITEMS = 3
    }
}
