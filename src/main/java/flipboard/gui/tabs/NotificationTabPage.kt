package flipboard.gui.tabs

/**
 * What a pager tells its [SlidingTabLayout] about each page: an icon and a title resource, 0 for
 * none. A page with neither shows the pager's page title.
 */
interface NotificationTabPage {
    fun getIconRes(position: Int): Int
    fun getTitleRes(position: Int): Int
}
