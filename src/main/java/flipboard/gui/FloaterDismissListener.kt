package flipboard.gui

/**
 * Told when a floater is dismissed.
 */
interface FloaterDismissListener {
    fun onDismiss()
}
