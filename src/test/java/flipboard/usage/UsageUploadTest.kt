package flipboard.usage

import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.testing.StandIn
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsageUploadTest {
    private fun sectionEvent(action: EventAction, id: String) =
            UsageEvent.create(action, EventCategory.section).set(CommonEventData.section_id, id)

    private fun uploaded(after: Int, count: Int) = StandIn.await("$count usage events") {
        StandIn.list("/usage").drop(after).takeIf { it.size >= count }?.map { it.asJsonObject }
    }

    @Test
    fun theEventsOfASessionAreSentTogetherOnceTheyPause() {
        StandIn.connect()
        StandIn.awaitConfig()
        val before = StandIn.list("/usage").size()
        sectionEvent(EventAction.enter, "topic/technology").submit()
        sectionEvent(EventAction.exit, "topic/technology").submit()
        // Nothing goes out while events keep coming (1 s without a new one closes the batch).
        assertEquals(before, StandIn.list("/usage").size())

        val events = uploaded(before, 2)
        assertEquals(listOf("enter", "exit"), events.map { it["event_action"].asString })
        assertEquals("topic/technology", events[0]["event_data"].asJsonObject["section_id"].asString)
        assertEquals(FlipboardUsageManager.instance.sessionId, events[1]["session_id"].asString)
    }

    @Test
    fun aBatchTheServerRefusesIsKeptAndSentWhenTheNetworkIsBack() {
        StandIn.connect()
        val usageHost = StandIn.awaitConfig()
        val before = StandIn.list("/usage").size()
        ServiceConfig.instance.usageV2Host = StandIn.baseUrl + "/no-usage-here"
        try {
            sectionEvent(EventAction.favorite, "topic/design").submit()
            StandIn.await("the refused batch in the cache") {
                File(FlipboardManager.instance.appContext.filesDir, "usage-events.json").takeIf { it.length() > 0 }
            }
        } finally {
            ServiceConfig.instance.usageV2Host = usageHost
        }
        assertEquals(before, StandIn.list("/usage").size())

        FlipboardUsageManager.instance.networkBecameAvailable()
        assertEquals("favorite", uploaded(before, 1)[0]["event_action"].asString)
    }
}
