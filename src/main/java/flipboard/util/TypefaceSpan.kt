/*
 * Span that sets a given typeface on the paint for both drawing and measuring, so that measured
 * widths match the drawn text.
 */
package flipboard.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * A span that applies the given typeface, faking bold and italic styles the typeface lacks.
 */
class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }

    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        // fake keeps the styles the current paint has but the new typeface lacks. For example, a
        // bold-italic paint (3) with an italic typeface (2) gives 3 and not 2, which is 1, so only
        // bold is faked.
        val fake = oldStyle and typeface.style.inv()

        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }

        if (fake and Typeface.ITALIC != 0) {
            // A skew of -0.25 slants the glyphs to imitate italic when the typeface has no italic
            // style.
            paint.textSkewX = -0.25f
        }

        paint.typeface = typeface
    }
}
