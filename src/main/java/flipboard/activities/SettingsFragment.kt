package flipboard.activities

/**
 * The settings screen's defaults that other parts of the app read.
 */
class SettingsFragment {
    companion object {
        /** Whether GIFs animate while the `animate_gifs` preference is unset. */
        const val DEFAULT_ANIMATE_GIFS = true
    }
}
