package flipboard.service

/** Refreshing sections' feeds. */
object FeedRefresher {
    /**
     * Marks [section] (and [sections], whose items it gathers, e.g. the cover stories of picked
     * topics) to be fetched anew the next time they are shown.
     */
    @JvmStatic
    @JvmOverloads
    fun refreshSectionWithLimit(section: Section?, force: Boolean, sections: List<Section>? = null) {
        section?.setDirty(force || section.isDirty())
        sections?.forEach { it.setDirty(true) }
    }

    /** Marks each of the sections to be fetched anew. */
    @JvmStatic
    fun refresh(sections: List<Section>, force: Boolean) {
        sections.forEach { refreshSectionWithLimit(it, force) }
    }

    /** As [refresh], for the sections a grid shows (limit: the most to fetch at once). */
    @JvmStatic
    fun refreshSections(sections: Collection<Section>, force: Boolean, limit: Int) {
        sections.forEach { refreshSectionWithLimit(it, force) }
    }
}
