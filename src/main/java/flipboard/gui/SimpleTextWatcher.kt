/*
 * Empty bodies for the two callbacks before and during a change leave subclasses writing only
 * afterTextChanged.
 */
package flipboard.gui

import android.text.TextWatcher

/**
 * A TextWatcher that only needs afterTextChanged.
 */
abstract class SimpleTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
