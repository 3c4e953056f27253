package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * Moves a board sheet with the layer that shows it: the sheet fades in as it rises, fully opaque
 * once it stands at its peek height.
 */
class BoardSheetCallback : BaseViewTransformer() {
    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View) {
        val shown = if (peekedTranslation > 0) peekedTranslation else maxTranslation
        view.alpha = if (shown <= 0) 1f else Math.min(1f, translation / shown)
    }
}
