package flipboard.experiments

import java.security.MessageDigest

/** Puts a device into a fixed bucket of an experiment, from the experiment's id and the device id. */
object ExperimentBucketing {
    /**
     * Whether the device's bucket (1 to [buckets]) of experiment [experimentId] lies within
     * [lowerBound]..[upperBound]. The same device always gets the same bucket in an experiment.
     */
    @JvmStatic
    fun isInBucket(experimentId: Int, udid: String?, buckets: Int, lowerBound: Int, upperBound: Int): Boolean {
        val digest = MessageDigest.getInstance("MD5").digest("$experimentId:$udid".toByteArray())
        val value = ((digest[0].toInt() and 0xff) shl 24) or ((digest[1].toInt() and 0xff) shl 16) or ((digest[2].toInt() and 0xff) shl 8) or (digest[3].toInt() and 0xff)
        val bucket = (value.toLong() and 0xffffffffL) % buckets + 1
        return bucket in lowerBound..upperBound
    }
}
