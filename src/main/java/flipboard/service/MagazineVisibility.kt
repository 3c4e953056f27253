/*
 * Magazine visibility values: Gson serializes each one by its SerializedName, and toString returns
 * that same key.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

enum class MagazineVisibility(val key: String) {
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
