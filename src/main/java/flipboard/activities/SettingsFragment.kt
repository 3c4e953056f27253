package flipboard.activities

import flipboard.app.R

/**
 * The settings the settings screen offers and the defaults that other parts of the app read.
 */
class SettingsFragment {
    /** A yes/no preference: its key in the app's preferences, its title and its value while unset. */
    class Setting(val key: String, val titleRes: Int, val defaultValue: Boolean)

    companion object {
        /** Whether GIFs animate while the `animate_gifs` preference is unset. */
        const val DEFAULT_ANIMATE_GIFS = true

        const val PREF_ANIMATE_GIFS = "animate_gifs"

        /** The settings in the order the screen lists them. */
        @JvmField
        val SETTINGS = listOf(Setting(PREF_ANIMATE_GIFS, R.string.settings_animate_gifs, DEFAULT_ANIMATE_GIFS))
    }
}
