package flipboard.util

import android.graphics.Bitmap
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
 * downloader fetches a file; the focus crop keeps the focus point in the cut.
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
}
