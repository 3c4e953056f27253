/*
 * Holds brand-safety domains and per-language keyword sets, and builds one case-insensitive,
 * whole-word regex per language, which it caches after the first request.
 */
package flipboard.model

import android.support.v4.util.ArrayMap

import flipboard.json.BaseModel

import java.util.regex.Pattern

class BrandSafetyKeys(val domains: Set<String> = setOf(), private val keywords: Map<String, Set<String>> = mapOf()) : BaseModel() {
    private val regexMap: MutableMap<String, Pattern> = ArrayMap()

    private fun Collection<String>.asRegexPattern(): Pattern {
        // Quotes each word so its regex characters match literally, wraps it in \b, and joins the
        // words with |.
        return Pattern.compile("(?i)${joinToString("|") { "\\b${Pattern.quote(it)}\\b" }}")
    }

    /**
     * Synchronized because the ArrayMap cache is shared; an unknown language still gets a pattern,
     * built from an empty set and cached.
     */
    @Synchronized
    fun getRegexForLanguage(languageCode: String): Pattern {
        val words = keywords[languageCode] ?: setOf()
        return regexMap.getOrPut(languageCode) {
            words.asRegexPattern()
        }
    }

}
