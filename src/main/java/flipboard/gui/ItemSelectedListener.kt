package flipboard.gui

import android.widget.AdapterView

/**
 * An OnItemSelectedListener for callers that only handle a selection.
 */
abstract class ItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
