/*
 * Exposes a view that collapses by progress and reports dismissal.
 */
package flipboard.gui

import android.view.View

interface Floater<out T : View> {
	val collapseDistance: Int
	val view: View
	fun setCollapseProgress(progress: Float)

	var onFloaterDismissListener: FloaterDismissListener?
}
