package flipboard.model

import flipboard.json.JsonSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UserStateTest {
    private fun author(id: String?, service: String, username: String? = null) =
            UserState.MutedAuthor().apply { authorID = id; serviceName = service; authorUsername = username }

    @Test
    fun anAuthorIsMutedOncePerServiceAndUnmutedAgain() {
        val state = UserState(7L, null)
        assertTrue(state.muteAuthors(listOf(author("a1", "twitter"))))
        assertFalse(state.muteAuthors(listOf(author("a1", "twitter"))))
        assertTrue(state.isAuthorMuted(author("a1", "twitter")))
        assertFalse(state.isAuthorMuted(author("a1", "flipboard")))
        assertTrue(state.muteAuthors(listOf(author(null, "flipboard", "bob"))))
        assertTrue(state.isAuthorMuted(author(null, "flipboard", "bob")))
        assertTrue(state.unmuteAuthors(listOf(author("a1", "twitter"))))
        assertFalse(state.isAuthorMuted(author("a1", "twitter")))
        assertFalse(state.unmuteAuthors(listOf(author("a1", "twitter"))))
    }

    @Test
    fun aUrlIsHiddenOnceAndMarksTheStateModified() {
        val state = UserState(7L, null)
        state.state.unmodified = true
        assertTrue(state.addHiddenURL("https://example.com/a"))
        assertFalse(state.state.unmodified)
        assertFalse(state.addHiddenURL("https://example.com/a"))
        assertTrue(state.isHiddenURL("https://example.com/a"))
        assertFalse(state.isHiddenURL("https://example.com/b"))
    }

    @Test
    fun aNewStateKeepsMutesAndRevisionButRebuildsTheSections() {
        val stored = UserState(7L, null)
        stored.addSection(TocSection("topic/news"))
        stored.muteAuthors(listOf(author("a1", "twitter")))
        stored.addHiddenURL("https://example.com/a")
        stored.state.revision = 12
        val reloaded = JsonSerializer.fromJson(JsonSerializer.toJson(stored), UserState::class.java)

        val next = UserState(7L, reloaded)
        assertEquals(12, next.getRevision())
        assertTrue(next.state.data.tocSections.isEmpty())
        assertTrue(next.isAuthorMuted(author("a1", "twitter")))
        assertTrue(next.isHiddenURL("https://example.com/a"))
    }
}
