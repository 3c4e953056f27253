package flipboard.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Movie
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import flipboard.app.R
import flipboard.gui.MovieDrawable
import java.io.InputStream
import java.net.URL
import kotlin.math.abs
import org.junit.Assert.assertFalse
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Job 32: an image request through ImageManager puts the server's picture into a view; the plain
 * downloader fetches a file; the focus crop keeps the focus point in the cut; the feed's rows crop
 * on the server's focus, play gifs and show a placeholder for an item without a picture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageManagerTest {
    @Test
    fun loadsServerImageIntoView() {
        val base = StandIn.connect()
        val context = FlipboardManager.instance.appContext
        val view = ImageView(context)
        view.layout(0, 0, 120, 80)
        ImageManager.with(context).load("$base/img/item-1.png").into(view)
        // Picasso hands finished images over in batches 200 ms apart (on the test's clock).
        val drawable = StandIn.await("the picture") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); view.drawable as? BitmapDrawable }
        assertTrue(drawable.bitmap.width in 1..120)

        val download = HttpDownloader.fetchBytesAsyncWithClient("$base/img/item-2.png", ImageManager.imageDownloadClient).toBlocking().first()
        assertEquals("image/png", download.second)
        assertTrue(download.first.size > 8)
    }

    @Test
    fun focusCropCutsAroundTheFocusPoint() {
        // A 400x100 image cut to 100x100 around a focus at 90% of its width: the cut covers the
        // right-hand part of the image, so its left half shows red and its right half blue.
        val source = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 400) for (y in 0 until 100) source.setPixel(x, y, if (x < 340) 0xffff0000.toInt() else 0xff0000ff.toInt())
        val cut = FocusedCropTransformation(100, 100, PointF(0.9f, 0.5f)).transform(source)
        assertEquals(100, cut.width)
        assertEquals(100, cut.height)
        assertEquals(0xff0000ff.toInt(), cut.getPixel(95, 50))
        assertEquals(0xffff0000.toInt(), cut.getPixel(5, 50))
    }

    @Test
    @Config(shadows = [GifMovie::class])
    fun feedImagesAreCroppedOnTheirFocusAnimatedOrPlaceheld() {
        fun <T> loaded(title: String, type: Class<T>): T = StandIn.rowPicture(StandIn.packageRow("flipboard/topic%2Fscience", title).first, title, type)
        fun near(a: Int, b: Int) = (0..16 step 8).all { abs((a shr it and 255) - (b shr it and 255)) < 12 }

        // a tall picture whose focus is near its bottom: the cut keeps the bottom's darker band, top to bottom
        val cut = loaded("A comet's tail", BitmapDrawable::class.java).bitmap
        val original = BitmapFactory.decodeStream(URL(StandIn.baseUrl + "/img/item-science-5-tall.png").openStream())
        assertTrue(cut.height < cut.width)
        assertTrue(near(cut.getPixel(cut.width / 2, 0), original.getPixel(50, 290)))
        assertTrue(near(cut.getPixel(cut.width / 2, cut.height - 1), original.getPixel(50, 290)))
        assertFalse(near(original.getPixel(50, 10), original.getPixel(50, 290)))

        // a gif becomes a movie, the app's animated drawable
        loaded("Jellyfish that pulse in time", MovieDrawable::class.java)
        // an item without a picture shows the app's grey placeholder
        val placeholder = loaded("Notes from a quiet observatory", ColorDrawable::class.java)
        assertEquals(ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.gray_medium), placeholder.color)
    }

    /** Stands in for Android's native gif decoder, which Robolectric lacks: a movie as long as the gif's frame delays. */
    @Implements(Movie::class)
    class GifMovie {
        private var duration = 0

        @Implementation
        fun duration() = duration

        companion object {
            @JvmStatic
            @Implementation
            fun decodeStream(stream: InputStream): Movie? {
                val bytes = stream.readBytes()
                if (bytes.size < 6 || String(bytes, 0, 3) != "GIF") return null
                val movie = ReflectionHelpers.callConstructor(Movie::class.java, ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, 1L))
                Shadow.extract<GifMovie>(movie).duration = (0 until bytes.size - 5).filter { bytes[it] == 0x21.toByte() && bytes[it + 1] == 0xF9.toByte() }
                        .sumOf { (bytes[it + 4].toInt() and 255 or (bytes[it + 5].toInt() and 255 shl 8)) * 10 }
                return movie
            }
        }
    }
}
