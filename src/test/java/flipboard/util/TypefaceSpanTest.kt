/*
 * Checks that TypefaceSpan, applying a plain typeface to a bold italic paint, fakes the missing
 * bold and italic, using fake bold text and a -0.25 skew.
 */
package flipboard.util

import android.graphics.Typeface
import android.text.TextPaint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypefaceSpanTest {
    @Test
    fun fakesTheStylesThatTheNewTypefaceLacks() {
        val paint = TextPaint()
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
        TypefaceSpan(Typeface.DEFAULT).updateDrawState(paint)
        assertTrue(paint.isFakeBoldText)
        assertEquals(-0.25f, paint.textSkewX, 0f)
        assertEquals(Typeface.DEFAULT, paint.typeface)
    }
}
