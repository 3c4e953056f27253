/*
 * Wraps a function as a View.OnClickListener, passing each clicked view to it.
 */
package flipboard.gui.board

import android.view.View

private class FunctionClickListener(private val function: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        function(view)
    }
}
