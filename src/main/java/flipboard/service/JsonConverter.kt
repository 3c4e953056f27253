/*
 * Adapts the Serializer interface to JsonSerializer, passing each toJson and fromJson call
 * straight through with its arguments.
 */
package flipboard.service

import com.flipboard.serialization.Serializer
import flipboard.json.JsonSerializer

internal class JsonConverter : Serializer {

    override fun <T> toJson(src: T): String = JsonSerializer.toJson(src)

    override fun <T> fromJson(json: String, classOfT: Class<T>): T = JsonSerializer.fromJson(json, classOfT)

}
