package flipboard.activities

import android.graphics.Color
import android.view.Gravity
import flipboard.gui.FLStaticTextView
import flipboard.model.SectionPageTemplate

/** A template's preview box: its minimum size (the master view) or its description (the detail view), greyed when the template does not fit. */
class DetailView(activity: FlipboardActivity, template: SectionPageTemplate, isMaster: Boolean, available: Boolean) : FLStaticTextView(activity) {
    init {
        text = if (isMaster) "${template.minWidthDp} x ${template.minHeightDp} dp" else template.getDescription()
        gravity = Gravity.CENTER
        minHeight = (64 * resources.displayMetrics.density).toInt()
        setBackgroundColor(if (available) Color.rgb(0xC8, 0xE6, 0xC9) else Color.LTGRAY)
        setTextColor(Color.BLACK)
    }
}
