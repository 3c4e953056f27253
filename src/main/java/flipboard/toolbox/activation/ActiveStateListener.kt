package flipboard.toolbox.activation

/** Told when the view it is (or the page holding it) becomes active or inactive; echoes the state it took. */
interface ActiveStateListener {
    fun onActiveStateChanged(active: Boolean): Boolean
}
