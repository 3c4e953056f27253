package flipboard.gui

/** One row of the avatar chooser: an action with an icon and a label, or a linked account's image. */
sealed class ChooserOption(val action: () -> Unit) {
    class ActionOption(val labelRes: Int, val iconRes: Int, action: () -> Unit) : ChooserOption(action)
    class AccountOption(val name: String?, val imageUrl: String, action: () -> Unit) : ChooserOption(action)
}
