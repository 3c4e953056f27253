/*
 * An Rx predicate that keeps every section when no current section is given. Otherwise it keeps
 * only sections for which isSameAs with the current one is false.
 */
package flipboard.gui

import flipboard.service.Section
import rx.functions.Func1

internal class UnrelatedSectionFilter(private val current: Section?) : Func1<Section, Boolean> {

    override fun call(section: Section): Boolean {
        return isUnrelatedTo(section)
    }

    private fun isUnrelatedTo(section: Section): Boolean {
        return current == null || !section.isSameAs(current)
    }
}
