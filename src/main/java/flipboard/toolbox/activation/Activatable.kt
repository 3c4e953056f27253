package flipboard.toolbox.activation

/**
 * A view that handles its own activation (and that of its subtree) when it comes into or leaves
 * view; returns whether the state changed.
 */
interface Activatable {
    fun updateActive(active: Boolean): Boolean
}
