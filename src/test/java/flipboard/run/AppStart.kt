package flipboard.run

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.CoreInitializer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The README's start command: the host's part only. It starts the stand-in server on a free local
 * port, points the app's `server_baseurl` and `issue_tracker_baseurl` preferences at it, and launches the app as Android's
 * launcher would (provider and application first, then the MAIN/LAUNCHER activity). It follows the
 * activities the app starts until one stays open, and writes a PNG and a text dump of the visible
 * views of each screen under target/run/. Not part of `mvn test` (the name matches no test pattern):
 *
 *     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val out = File("target/run").apply { deleteRecursively(); mkdirs() }
        val app = RuntimeEnvironment.getApplication()
        val baseUrl = stubs.server.FlapStubServer.start(0)
        app.getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", baseUrl).putString("issue_tracker_baseurl", baseUrl).commit()
        // Robolectric does not create the manifest's providers: start CoreInitializer as Android would.
        Robolectric.setupContentProvider(CoreInitializer::class.java)
        // -Dreferrer=<link>: the store's install-referrer broadcast, as it comes after an install from that link
        System.getProperty("referrer")?.let { app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName).putExtra("referrer", it)); shadowOf(Looper.getMainLooper()).idle() }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var step = 0
        while (intent != null && step < 12) {
            val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
            settle()
            step++
            record(activity, File(out, "%02d-%s".format(step, activity.javaClass.simpleName)))
            intent = shadowOf(activity).nextStartedActivity
            println("screen $step: ${activity.javaClass.name}" + if (activity.isFinishing) " (finished)" else "")
        }
    }

    /** Runs what the app posted to the main thread while its background work answers. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun record(activity: Activity, base: File) {
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(base.path + ".png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val text = StringBuilder()
        dump(root, 0, text)
        File(base.path + ".txt").writeText(text.toString())
    }

    private fun dump(view: View, depth: Int, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        out.append("  ".repeat(depth)).append(view.javaClass.simpleName)
        if (view.id != View.NO_ID) {
            runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()?.let { out.append(" #").append(it) }
        }
        if (view is TextView && !view.text.isNullOrEmpty()) out.append(" \"").append(view.text).append('"')
        view.contentDescription?.let { out.append(" [").append(it).append(']') }
        out.append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1, out)
    }
}
