package flipboard.gui

/**
 * Marks a list row whose view a FloaterContainer can pin while it scrolls.
 */
interface PinnableViewHolder
