package flipboard.gui

/**
 * Told when a floater is dismissed (FloaterContainer slides it away then).
 */
interface FloaterDismissListener {
    fun onDismiss()
}
