package flipboard.model

import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user's state decides which stories count as muted (hidden stories: ItemOverflowMenuTest). */
@RunWith(RobolectricTestRunner::class)
class UserStateTest {
    @Test
    fun aMutedAuthorsStoriesAreMutedAndNoOneElses() {
        StandIn.connect()
        StandIn.signIn("tomvale", "walkfar22")
        val user = FlipboardManager.instance.user
        // a user who follows a topic has a state of their own, where mutes are kept
        user.addSection(Section("flipboard/topic%2Ffood", "topic", "Food", "flipboard", null, false), true, true, "test", null)
        StandIn.await("the user's state") { user.takeIf { it.hasUserState() } }
        // home: the stories the people the user follows flipped
        val section = user.getOrCreateSection("auth/flipboard/coverstories", "", null, "flipboard", null, false)
        FeedRefresher.refresh(section, false, 0)
        val items = StandIn.await("the home stories") { section.items.takeIf { it.isNotEmpty() } }
        val author = items.first { it.authorSectionLink != null }.authorSectionLink
        user.muteAuthor(author)
        val (muted, others) = items.partition { it.authorSectionLink?.remoteid == author.remoteid }
        assertTrue(muted.all { user.isMuted(it) })
        assertTrue(others.isNotEmpty() && others.none { user.isMuted(it) })
    }
}
