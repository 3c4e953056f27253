/*
 * Carries one tracking string per ad event, each nullable, and makes them Parcelable so they can
 * pass between Android components. writeToParcel writes all 21 fields in constructor order, and
 * CREATOR rebuilds the object by passing 21 readString calls to the constructor by position, so
 * the two sequences must stay aligned. The five playback-percent strings are private and reached
 * only through getImpressionForPosition.
 */
package flipboard.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import flipboard.json.BaseModel

@SuppressLint("ParcelCreator")
class AdMetricValues(val comment: String?, val flip: String?, val like: String?, val share: String?, val unfollow: String?, val follow: String?,
                     val display: String?, val viewed: String?, val tap_to_expand: String?, private val playback_percent_0: String?, private val playback_percent_25: String?,
                     private val playback_percent_50: String?, private val playback_percent_75: String?, private val playback_percent_100: String?, val playback_duration: String?,
                     val loops: String?, val collapse: String?, val pause: String?, val resume: String?, val rewind: String?, var ad_unsafe_position: String?) : BaseModel(), Parcelable {

    /**
     * Accepts either a percent (0, 25, 50, 75, 100) or a quartile step (1 to 4), so 2 and 50 both
     * return playback_percent_50; 0 serves both forms, and any other value throws
     * RuntimeException.
     */
    fun getImpressionForPosition(position: Int): String? {
        when (position) {
            0 -> return playback_percent_0
            25, 1 -> return playback_percent_25
            50, 2 -> return playback_percent_50
            75, 3 -> return playback_percent_75
            100, 4 -> return playback_percent_100
            else -> throw RuntimeException("Unsupported playback_percent")
        }
    }

    override fun describeContents(): Int = 0
    /**
     * This write order is the parcel layout: adding, removing or reordering a field needs the same
     * change in createFromParcel, or values land in the wrong properties.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(comment)
        dest.writeString(flip)
        dest.writeString(like)
        dest.writeString(share)
        dest.writeString(unfollow)
        dest.writeString(follow)
        dest.writeString(display)
        dest.writeString(viewed)
        dest.writeString(tap_to_expand)
        dest.writeString(playback_percent_0)
        dest.writeString(playback_percent_25)
        dest.writeString(playback_percent_50)
        dest.writeString(playback_percent_75)
        dest.writeString(playback_percent_100)
        dest.writeString(playback_duration)
        dest.writeString(loops)
        dest.writeString(collapse)
        dest.writeString(pause)
        dest.writeString(resume)
        dest.writeString(rewind)
        dest.writeString(ad_unsafe_position)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<AdMetricValues> {
            // Kotlin evaluates arguments left to right, so each readString fills the next
            // constructor parameter in the same order writeToParcel wrote them.
            override fun createFromParcel(inp: Parcel): AdMetricValues = AdMetricValues(inp.readString(), inp.readString(), inp.readString(), inp.readString(), inp.readString(), inp.readString(),
                    inp.readString(), inp.readString(), inp.readString(), inp.readString(), inp.readString(), inp.readString(), inp.readString(), inp.readString(),
                    inp.readString(), inp.readString(), inp.readString(), inp.readString(), inp.readString(), inp.readString(), inp.readString())

            override fun newArray(size: Int): Array<AdMetricValues?> = arrayOfNulls(size)
        }
    }
}
