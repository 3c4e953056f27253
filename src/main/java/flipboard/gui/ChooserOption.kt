package flipboard.gui

/**
 * A row of the avatar chooser: an action with a label and icon (take a photo, pick one, remove),
 * or the avatar of another linked account. Tapping the row runs [action].
 */
sealed class ChooserOption(val action: () -> Unit) {
    class ActionOption(val labelRes: Int, val iconRes: Int, action: () -> Unit) : ChooserOption(action)

    class AccountOption(val name: String?, val imageUrl: String, action: () -> Unit) : ChooserOption(action)
}
