package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.rengwuxian.materialedittext.MaterialEditText

/**
 * The app's text field: a MaterialEditText whose validity can be read without showing errors.
 */
open class FLEditText : MaterialEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        // MaterialEditText draws a floating label at about a quarter of its colour but when focused and highlighted,
        // then in its primary colour: a label colour that is set is drawn in full, focused or not
        if (floatingLabelTextColor != -1) {
            setPrimaryColor(floatingLabelTextColor)
            focusFraction = 1f
        }
    }

    /**
     * True when every validator accepts the current text. Unlike validate(), it shows no error.
     */
    open fun isValid(): Boolean {
        val input = text ?: ""
        return validators.orEmpty().all { it.isValid(input, input.isEmpty()) }
    }

    /**
     * Drops the validators and any error shown, so a new step can add its own.
     */
    fun reset() {
        clearValidators()
        error = null
    }
}
