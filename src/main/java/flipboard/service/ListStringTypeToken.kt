/*
 * Subclasses TypeToken with List<String>, so the generic type argument stays available at runtime.
 */
package flipboard.service

import flipboard.json.TypeToken

internal class ListStringTypeToken : TypeToken<List<String>>()
