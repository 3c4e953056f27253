/*
 * Checks how the experiment manager lists running experiments from the server's and remote
 * config's experiments, which flags remote config overrides, and how the list is rebuilt from
 * saved preferences at start-up. A second test checks that a device's bucket stays the same, that
 * devices spread over the buckets, and that a blank group is refused. Remote values are set as
 * remote-config defaults and emptied after each test.
 */
package flipboard.experiments

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExperimentsTest {
    /**
     * FirebaseRemoteConfig.getInstance returns one shared instance, so emptying its defaults keeps
     * one test's flags out of the next.
     */
    @After
    fun clearRemoteValues() = FirebaseRemoteConfig.getInstance().setDefaults(emptyMap())

    @Test
    fun theServersAndRemoteExperimentsAreReportedAndFlagsRead() {
        StandIn.startApp()
        // Only experiments with a group are listed, as name_group: 447 becomes 447_2, while 12
        // (marked client_test) and 30 (no group) must not appear at all.
        ExperimentManager.saveServerExperiments(mapOf(
                "447" to mapOf("group" to "2"),
                "12" to mapOf("group" to "1", "client_test" to true),
                "30" to mapOf<String, Any>()))
        FirebaseRemoteConfig.getInstance().setDefaults(mapOf(
                "flab_experiment_feed" to "501_3",
                RemoteConfig.Key.BRIEFING_SHOW_PERSISTENT_VIDEO_ADS to "false"))

        val running = ExperimentManager.getExperimentList()
        assertTrue(running.containsAll(listOf("447_2", "501_3")))
        assertFalse(running.any { it.startsWith("12_") || it.startsWith("30_") })
        // A flag the remote config sets wins; unset ones keep the app's defaults.
        assertFalse(RemoteConfig.showPersistentVideoAds)
        assertTrue(RemoteConfig.enableNglForEditorialFeeds)
        assertEquals("app-0000000000000000", RemoteConfig.buttonSdkAppId)

        // At start-up the list is rebuilt from the server experiments saved before.
        ExperimentManager.saveServerExperiments(mapOf("9" to mapOf("group" to "1")))
        // The saved JSON lists only 447. After the reload 447_2 is back and the 9 saved just above
        // is gone, which shows the list is rebuilt from preferences, not merged.
        FlipboardManager.instance.sharedPrefs.edit().putString("experiments_from_server", """{"447":{"group":"2"}}""").commit()
        ExperimentManager.loadExperiments(FlipboardManager.instance.sharedPrefs)
        assertTrue("447_2" in ExperimentManager.getExperimentList())
        assertFalse("9_1" in ExperimentManager.getExperimentList())
    }

    @Test
    fun aDeviceStaysInOneBucketAndIdsMustNotBeBlank() {
        val bucket = ExperimentBucketing.bucketOf(447, "device-1", 100)
        assertTrue(bucket in 1..100)
        assertEquals(bucket, ExperimentBucketing.bucketOf(447, "device-1", 100))
        // isInBucket takes a range lo..hi. bucket..bucket must match and bucket+1..100 must not,
        // which also holds for bucket 100, where 101..100 is an empty range.
        assertTrue(ExperimentBucketing.isInBucket(447, "device-1", 100, bucket, bucket))
        assertFalse(ExperimentBucketing.isInBucket(447, "device-1", 100, bucket + 1, 100))
        val buckets = (1..400).map { ExperimentBucketing.bucketOf(447, "device-$it", 100) }.toSet()
        assertTrue(buckets.size > 80)
        // The AssertionError is no IllegalArgumentException, so it escapes the catch and fails the
        // test when the blank group is accepted.
        try {
            ExperimentManager.addExperiment("447", " ")
            throw AssertionError("a blank group was accepted")
        } catch (expected: IllegalArgumentException) {
        }
    }
}
