package flipboard.ads

import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Job 11, a package's groups. In a class of its own: scrolling travel shows its video ad, after
 * which the app shows no other video ad for a while, which PackageFeedTest's travel ad needs.
 */
@RunWith(RobolectricTestRunner::class)
class PackageGroupsTest {
    /**
     * From the launcher on a phone: explore's Travel (a curated package) shows a group's intro row,
     * its audio row, whose play starts the clip and shows pause and whose pause stops it (each
     * named Play or Pause) and whose body opens the item's page, its "see more" that opens the
     * group's section, and a numbered group with its numbers.
     */
    @Test
    fun groupsShowTheirIntroAudioSeeMoreAndNumbers() {
        // the device's player knows each clip as ten seconds long
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val screen = StandIn.fromExplore("mira", "readmore1", "Travel")
        val intro = StandIn.row(screen, "Where travellers eat").findViewById<TextView>(R.id.package_item_intro_text)
        assertEquals("Where travellers eat, from station kiosks to harbour stalls.", intro.text.toString())

        val icon = StandIn.row(screen, "Station kiosks at midnight").findViewById<ImageView>(R.id.package_item_post_play_pause_icon)
        icon.performClick()
        assertEquals(R.drawable.ic_pause_overlay, shadowOf(icon.drawable).createdFromResId)
        assertEquals("Pause", icon.contentDescription)
        val player = players.last()
        StandIn.await("the clip playing") { player.takeIf { it.isPlaying } }
        // the list may have laid its rows out anew meanwhile: pause on the row shown now
        val shown = StandIn.row(screen, "Station kiosks at midnight").findViewById<ImageView>(R.id.package_item_post_play_pause_icon)
        shown.performClick()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(R.drawable.ic_play_overlay, shadowOf(shown.drawable).createdFromResId)
        assertEquals("Play", shown.contentDescription)
        StandIn.row(screen, "Station kiosks at midnight").performClick() // the row's body opens the item's page
        assertEquals("${StandIn.baseUrl}/story/roamer.example/station-kiosks-at-midnight", shadowOf(screen).nextStartedActivity.dataString)

        StandIn.row(screen, "See more").findViewById<View>(R.id.package_group_actions_see_more).performClick()
        val opened = shadowOf(screen).nextStartedActivity.getStringExtra("extra_section_id")
        assertEquals("flipboard/topic%2Ffood", FlipboardManager.instance.user.getSectionById(opened).remoteId)
        val numbered = StandIn.row(screen, "Crossing the strait at dawn").findViewById<TextView>(R.id.package_item_post_title)
        assertEquals("2. Crossing the strait at dawn", numbered.text.toString())
    }
}
