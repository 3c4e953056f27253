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
}
