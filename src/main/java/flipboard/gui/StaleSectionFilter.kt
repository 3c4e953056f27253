/*
 * An Rx predicate that keeps a section only if it was last fetched more than 900000 ms ago. For
 * example, a fetch 16 minutes ago gives 960000 and passes.
 */
package flipboard.gui

import flipboard.service.Section
import rx.functions.Func1

internal object StaleSectionFilter : Func1<Section, Boolean> {

    override fun call(section: Section): Boolean {
        return isStale(section)
    }

    private fun isStale(section: Section): Boolean {
        return System.currentTimeMillis() - section.lastFetchTime > 900000L
    }
}
