package flipboard.experiments

import java.security.MessageDigest

/**
 * Puts a device into one of a number of buckets of an experiment, the same one on every run: the
 * bucket comes from a hash of the experiment id and the device's udid.
 */
object ExperimentBucketing {

    /** The device's bucket (1..[bucketCount]) in the experiment [experimentId]. */
    fun bucketOf(experimentId: Int, udid: String, bucketCount: Int): Int {
        val digest = MessageDigest.getInstance("MD5").digest("$experimentId:$udid".toByteArray(Charsets.UTF_8))
        var value = 0L
        for (i in 0 until 4) {
            value = (value shl 8) or (digest[i].toLong() and 0xff)
        }
        return (value % bucketCount).toInt() + 1
    }

    /** Whether the device's bucket lies in [lowerBound]..[upperBound] (both included). */
    fun isInBucket(experimentId: Int, udid: String, bucketCount: Int, lowerBound: Int, upperBound: Int): Boolean {
        return bucketOf(experimentId, udid, bucketCount) in lowerBound..upperBound
    }
}
