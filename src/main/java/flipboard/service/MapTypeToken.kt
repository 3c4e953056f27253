/*
 * Subclasses TypeToken with Map<String, Any>, so the generic type argument stays available at
 * runtime.
 */
package flipboard.service

import flipboard.json.TypeToken

internal class MapTypeToken : TypeToken<Map<String, Any>>()
