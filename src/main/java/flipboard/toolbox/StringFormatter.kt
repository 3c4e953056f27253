package flipboard.toolbox

import java.util.Locale

object StringFormatter {
    /** [String.format] with fixed (US) number formatting, so URLs and logs read the same in every locale; text without arguments (a log line holding a URL) is kept as it is. */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = if (args.isEmpty()) format else String.format(Locale.US, format, *args)
}
