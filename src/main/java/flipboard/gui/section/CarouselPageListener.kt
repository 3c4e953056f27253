package flipboard.gui.section

/**
 * A page of a horizontal carousel, told when it becomes the page shown and when it stops being it.
 */
interface CarouselPageListener {
    fun setCarouselPageActive(active: Boolean)
}
