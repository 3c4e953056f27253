/*
 * Signs a user in against the StandIn server before each test, then drives FavoritesManager's add,
 * move and remove calls to completion by blocking on the last value each observable emits. The
 * first test checks the returned order after each step and that an add raises the cached version.
 * It also checks that the server's own list and version match the local result. The second test
 * tops the favourites up to twelve and expects one more add to fail with
 * MaxFavoritesReachedException as the cause, leaving twelve.
 */
package flipboard.io

import flipboard.app.CoreInitializer
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The favourites on home (the carousel) as the server keeps them for a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class FavoritesManagerTest {

    @Before
    fun signIn() {
        // The server first, then the app's start-up provider (in case the runner has not created it).
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", StandIn.baseUrl).commit()
        CoreInitializer.initialize(app)
        var result: FlipboardManager.LoginResult? = null
        // The callback stores the login result, and await polls until it is no longer null.
        FlipboardManager.instance.login("rosa", "bakebread", true) { _, r, _ -> result = r }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED, StandIn.await("login") { result })
        // Cleared after sign-in, so each test starts from an empty cache rather than from whatever
        // an earlier test left behind.
        FavoritesManager.clearCache()
    }

    private fun ids(sections: List<Section>) = sections.map { it.remoteId }

    @Test
    fun addMoveAndRemoveReachTheServerAndRaiseTheVersion() {
        val tech = Section("flipboard/topic%2Ftechnology", "topic", "Technology", "flipboard", null, false)
        val food = Section("flipboard/topic%2Ffood", "topic", "Food", "flipboard", null, false)
        // toBlocking().last() waits for the observable to finish and takes its final list.
        FavoritesManager.addFavorite2(tech, "test").toBlocking().last()
        val version = FavoritesManager.cachedVersion
        assertEquals(listOf(tech.remoteId, food.remoteId), ids(FavoritesManager.addFavorite2(food, "test").toBlocking().last()))
        assertTrue(FavoritesManager.cachedVersion > version)

        // Moving index 1 to index 0 turns [tech, food] into [food, tech].
        assertEquals(listOf(food.remoteId, tech.remoteId), ids(FavoritesManager.moveFavorite2(1, 0).toBlocking().last()))

        // findSection looks food up among the cached sections; the !! fails the test if it is
        // missing.
        val left = FavoritesManager.removeFavorites(listOf(FavoritesManager.findSection(food.remoteId)!!), "test").toBlocking().last()
        assertEquals(listOf(tech.remoteId), ids(left))
        // The server keeps the same list.
        val onServer = FlipboardManager.instance.flapClient2.network.getFavorites(0, 0).toBlocking().first()
        assertEquals(listOf(tech.remoteId), onServer.results.map { it.remoteid })
        assertEquals(FavoritesManager.cachedVersion, onServer.version)
    }

    @Test
    fun addingPastTheServersMaximumFailsWithMaxReached() {
        val current = FavoritesManager.loadFavorites().toBlocking().last().size
        // With 10 favourites already, this makes Fill 10 and Fill 11, reaching twelve; with twelve
        // or more it is empty.
        val fill = (current until 12).map { Section("flipboard/topic%2Ffill$it", "topic", "Fill $it", "flipboard", null, false) }
        if (fill.isNotEmpty()) {
            FavoritesManager.addFavorites(fill, "test").toBlocking().last()
        }
        try {
            FavoritesManager.addFavorite2(Section("flipboard/topic%2Fone-more", "topic", "One more", "flipboard", null, false), "test").toBlocking().last()
            fail("a thirteenth favourite was accepted")
        } catch (e: RuntimeException) {
            assertTrue(e.cause is MaxFavoritesReachedException)
        }
        // The rejected add changes nothing: the reloaded list still holds twelve.
        assertEquals(12, FavoritesManager.loadFavorites().toBlocking().last().size)
    }
}
