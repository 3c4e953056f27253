package flipboard.util

import java.util.TimeZone

object TimeUtil {
    /**
     * Seconds since the epoch on the local clock, i.e. shifted by the time zone's offset.
     */
    @JvmStatic
    fun getLocalTimeInSeconds(): Long {
        val now = System.currentTimeMillis()
        return (now + TimeZone.getDefault().getOffset(now)) / 1000L
    }
}
