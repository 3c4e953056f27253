package flipboard.gui

import java.util.Locale

/*
 * toUpperCase()/toLowerCase() without a locale are deprecated with error level in Kotlin 2.x; the
 * code of this package and of gui/search calls them meaning the device's default locale, as they did.
 */

internal fun String.toUpperCase(): String = uppercase(Locale.getDefault())

internal fun String.toLowerCase(): String = lowercase(Locale.getDefault())
