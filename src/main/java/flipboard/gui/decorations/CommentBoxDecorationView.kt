/*
 * Draws a comment-box edge as a thick top line with a gap, plus a thinner vertical stroke and
 * diagonal that turn the gap into a right-triangle pointer. The line color is the black text color
 * by default and white when inverted is set. For a 400×40 view with no padding, the top line runs
 * 0–50 and 90–400, the vertical sits at x=50, and the diagonal climbs from (50,40) to (90,0).
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import flipboard.app.R
import flipboard.toolbox.ObservableHelper

class CommentBoxDecorationView : View {
    private val primaryStrokeWidth = 5f
    private val secondaryStrokeWidth = 2f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    init {
        paint.color = ObservableHelper.getColor(context, R.color.text_black)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    /**
     * Setting this swaps the paint color and invalidates, so the change shows on the next draw
     * without any other call.
     */
    var inverted: Boolean = false
        set(value) {
            field = value
            paint.color = ObservableHelper.getColor(context, if (value) R.color.white else R.color.text_black)
            invalidate()
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        val topLeft = paddingTop.toFloat()
        val bottomLeft = (height - paddingBottom).toFloat()
        // The notch position below ignores padding, while these line ends respect it.
        val topSlantA = paddingLeft.toFloat()
        val topSlantB = (width - paddingRight).toFloat()
        // the notch starts at an eighth of the view width
        val topMidSlantA = (width * 0.125).toFloat()
        // topMidSlantB is topMidSlantA shifted right by the view height
        val topMidSlantB = topMidSlantA + height

        // The width is set again on every draw because the same paint is switched to the thinner
        // width further down.
        paint.strokeWidth = primaryStrokeWidth

        canvas.drawLine(topSlantA, topLeft, topMidSlantA, topLeft, paint)
        canvas.drawLine(topMidSlantB, topLeft, topSlantB, topLeft, paint)

        paint.strokeWidth = secondaryStrokeWidth

        // The path field is reused across draws, so it must be cleared or the strokes from earlier
        // draws would pile up.
        path.reset()
        path.moveTo(topMidSlantA, topLeft)
        path.lineTo(topMidSlantA, bottomLeft)
        path.moveTo(topMidSlantA, bottomLeft)
        path.lineTo(topMidSlantB, topLeft)

        canvas.drawPath(path, paint)
    }
}
