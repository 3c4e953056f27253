package flipboard.usage

import com.google.gson.JsonObject
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.testing.StandIn
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsageUploadTest {
    private fun sectionEvent(action: EventAction, id: String) =
            UsageEvent.create(action, EventCategory.section).set(CommonEventData.section_id, id)

    /** The events the server received for the section [id]. */
    private fun received(id: String): List<JsonObject> = StandIn.list("/usage").map { it.asJsonObject }
            .filter { it["event_data"]?.asJsonObject?.get("section_id")?.asString == id }

    @Test
    fun theEventsOfASessionAreSentTogetherOnceTheyPause() {
        StandIn.connect()
        StandIn.awaitConfig()
        sectionEvent(EventAction.enter, "topic/technology").submit()
        sectionEvent(EventAction.exit, "topic/technology").submit()
        // Nothing goes out while events keep coming (1 s without a new one closes the batch).
        assertTrue(received("topic/technology").isEmpty())

        // Waits for exactly two events: a partial batch of one keeps the wait going.
        val events = StandIn.await("the batch") { received("topic/technology").takeIf { it.size == 2 } }
        assertEquals(listOf("enter", "exit"), events.map { it["event_action"].asString })
        // Only the second event's session id is checked against the manager's current session.
        assertEquals(FlipboardUsageManager.instance.sessionId, events[1]["session_id"].asString)
    }

    @Test
    fun eventsCarryTheExperimentsTheServerAssignedTheUser() {
        StandIn.connect()
        StandIn.awaitConfig()
        StandIn.signIn("mira", "readmore1")
        sectionEvent(EventAction.enter, "topic/science").submit()
        // The experiments field is one comma-separated string, so the id is matched as a whole
        // item.
        val experiments = StandIn.await("the event") { received("topic/science").firstOrNull() }["experiments"].asString
        assertTrue(experiments, "318_2" in experiments.split(","))
    }

    @Test
    fun aBatchTheServerRefusesIsKeptAndSentWhenTheNetworkIsBack() {
        StandIn.connect()
        val usageHost = StandIn.awaitConfig()
        val cache = File(FlipboardManager.instance.appContext.filesDir, "usage-events.json")
        // A path the server does not serve makes the upload fail, so the batch goes to the cache
        // file.
        ServiceConfig.instance.usageV2Host = StandIn.baseUrl + "/no-usage-here"
        try {
            sectionEvent(EventAction.favorite, "topic/design").set(CommonEventData.view_count, 1).submit()
            StandIn.await("the refused batch in the cache") { cache.takeIf { it.length() > 0 } }
        } finally {
            // Restored in finally so that a timeout above does not leave later uploads pointed at
            // the refusing path.
            ServiceConfig.instance.usageV2Host = usageHost
        }
        assertTrue(received("topic/design").isEmpty())

        FlipboardUsageManager.instance.networkBecameAvailable()
        val events = StandIn.await("the resent batch") { received("topic/design").takeIf { it.isNotEmpty() } }
        assertEquals("favorite", events.single()["event_action"].asString)
        // The JSON element's toString gives "1" for a number, but "\"1\"" for a string, so the
        // count must be sent as a number.
        assertEquals("1", events.single()["event_data"].asJsonObject["view_count"].toString())
    }
}
