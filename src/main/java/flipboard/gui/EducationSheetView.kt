package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.ObservableHelper

class EducationSheetView(context: Context) : AdContainerView(context) {

    val titleTextView by bindView<TextView>(R.id.edu_sheet_title)
    val descriptionTextView by bindView<TextView>(R.id.edu_sheet_description)
    private val actionWrapper by bindView<LinearLayout>(R.id.edu_sheet_action_wrapper)
    val actionButtonPrimary by bindView<IconButton>(R.id.edu_sheet_action_primary)
    val actionButtonSecondary by bindView<IconButton>(R.id.edu_sheet_action_secondary)


    init {
        LayoutInflater.from(context).inflate(R.layout.edu_sheet, this)
        setBackgroundColor(ObservableHelper.getColorCompat(context, R.color.brand_red))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each child is measured against the sheet's own specs. The sheet's height is then the sum
        // of the three children's total heights.
        measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(descriptionTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(actionWrapper, widthMeasureSpec, heightMeasureSpec)

        val calculatedHeight = titleTextView.usedHeight + descriptionTextView.usedHeight + actionWrapper.usedHeight

        // The width is taken from the spec size whatever the mode, so the sheet fills the width it
        // is offered.
        val constrainedWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(constrainedWidth, calculatedHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        val activeLeft = paddingLeft
        var activeTop = paddingTop
        // These are child coordinates relative to this view, so the parent offsets are subtracted.
        val activeRight = right - left - paddingRight
        val activeBottom = bottom - top - paddingBottom

        // The title and description stack downward, each advancing activeTop by its consumed
        // height. The action row is pinned to the bottom edge, aligned to the end side.
        activeTop += layoutView(titleTextView, activeTop, activeLeft, activeRight, Gravity.START)
        activeTop += layoutView(descriptionTextView, activeTop, activeLeft, activeRight, Gravity.START)
        actionWrapper.layoutFromBottom(activeBottom, activeLeft, activeRight, Gravity.END)
    }
}
