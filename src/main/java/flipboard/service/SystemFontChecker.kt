/*
 * Decides whether to use system fonts: always false from Lollipop on, and on earlier versions it
 * depends on the configured language list.
 */
package flipboard.service

import android.os.Build
import java.util.Locale

/**
 * Checks whether system fonts should be used for the current locale.
 */
internal class SystemFontChecker : () -> Boolean {

    override operator fun invoke() = usesSystemFont()

    private fun usesSystemFont(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return false
        }
        val languages = ServiceConfig.getConfig().systemFontLanguages
        // A null list selects every language; for example, the list ["ja","ko"] with default
        // locale "ja" gives true.
        val shouldUseSystemFonts = languages == null || languages.contains(Locale.getDefault().language)
        return shouldUseSystemFonts
    }
}
