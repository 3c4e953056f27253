/*
 * An Rx action that passes a list of sections to FeedRefresher.refresh, always with the flag set
 * to true.
 */
package flipboard.gui

import flipboard.service.FeedRefresher
import flipboard.service.Section
import rx.functions.Action1

internal object SectionUpdater : Action1<List<Section>> {

    override fun call(sections: List<Section>) {
        updateSections(sections)
    }

    private fun updateSections(sections: List<Section>) {
        FeedRefresher.refresh(sections, true)
    }
}
