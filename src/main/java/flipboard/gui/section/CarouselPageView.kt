package flipboard.gui.section

/**
 * A view that is a whole carousel page by itself (a video page), told as any page is.
 */
interface CarouselPageView : CarouselPageListener
