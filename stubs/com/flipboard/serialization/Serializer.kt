// Stand-in for com.flipboard.serialization.Serializer, the app maker's own serialization library,
// which is not available. Only the interface the app implements (service/JsonConverter) is here.
package com.flipboard.serialization

interface Serializer {
    fun <T> toJson(src: T): String

    fun <T> fromJson(json: String, classOfT: Class<T>): T
}
