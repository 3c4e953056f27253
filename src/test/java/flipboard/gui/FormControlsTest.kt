package flipboard.gui

import android.app.Activity
import com.rengwuxian.materialedittext.validation.METValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The rules the sign-in and account forms rest on: a field is valid only when all its validators
 * accept the text, without showing an error; a button showing progress takes no second tap and
 * gets its label back afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class FormControlsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun fieldIsValidOnlyWhenEveryValidatorAccepts() {
        val field = FLEditText(activity)
        field.addValidator(object : METValidator("required") {
            override fun isValid(text: CharSequence, isEmpty: Boolean) = !isEmpty
        }).addValidator(object : METValidator("too long") {
            override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length <= 3
        })
        assertFalse(field.isValid())
        field.setText("abcd")
        assertFalse(field.isValid())
        field.setText("abc")
        assertTrue(field.isValid())
        assertEquals(null, field.error)
        field.reset()
        field.setText("")
        assertTrue(field.isValid())
    }

    @Test
    fun buttonTakesNoTapWhileShowingProgress() {
        val button = IconButton(activity)
        button.text = "Next"
        button.showProgress("Signing in")
        assertFalse(button.isClickable)
        assertEquals("Signing in", button.text.toString())
        button.hideProgress()
        assertTrue(button.isClickable)
        assertEquals("Next", button.text.toString())
    }
}
