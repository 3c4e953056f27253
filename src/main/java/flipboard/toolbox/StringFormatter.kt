package flipboard.toolbox

import java.util.Locale

object StringFormatter {
    private val conversion = Regex("%(\\d+\\$)?([-#+ 0,(<]*)(\\d+)?(\\.\\d+)?([tT]?[a-zA-Z%])")

    /**
     * [String.format] with fixed (US) number formatting, so URLs and logs read the same in every locale; text without arguments (a log line holding a URL) is kept as it is.
     * The app's log forms for a throwable are taken too: `%-e` gives its description, `%-E` that with its stack trace.
     */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        if (args.isEmpty()) return format
        val values = arrayOf(*args)
        var next = 0
        val plain = conversion.replace(format) { m ->
            val (index, flags, _, _, type) = m.destructured
            if (type == "%" || type == "n" || index.isNotEmpty() || flags.contains('<')) return@replace m.value
            val at = next++
            val t = args.getOrNull(at) as? Throwable
            if (flags == "-" && (type == "e" || type == "E") && t != null) {
                values[at] = if (type == "E") t.stackTraceToString() else t.toString()
                "%s"
            } else {
                m.value
            }
        }
        return String.format(Locale.US, plain, *values)
    }
}
