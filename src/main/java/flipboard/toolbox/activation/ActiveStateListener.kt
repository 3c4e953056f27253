package flipboard.toolbox.activation

/** Told when the view it is (or the page holding it) becomes active or inactive. */
interface ActiveStateListener {
    fun onActiveStateChanged(active: Boolean)
}
