package flipboard.toolbox

import java.util.Locale

object StringFormatter {
    /** [String.format] with fixed (US) number formatting, so URLs and logs read the same in every locale. */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
}
