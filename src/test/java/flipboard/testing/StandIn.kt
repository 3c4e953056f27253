package flipboard.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.service.FeedRefresher
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import flipboard.app.CoreInitializer
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.ServiceConfig
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/**
 * The stand-in server for tests: started once, and the running app pointed at it through its
 * `server_baseurl` preference.
 */
object StandIn {
    val baseUrl: String by lazy { stubs.server.FlapStubServer.start(0) }

    /** Starts the app as its CoreInitializer provider does, once per test JVM. */
    fun startApp() {
        if (FlipboardManager.getInstance() == null) {
            CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        }
    }

    /**
     * Starts the server, points the app at it and starts the app (if needed). The preference is
     * set before the app starts: FlapService reads it once, when its client is first built.
     */
    fun connect(): String {
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("server_baseurl", baseUrl).putString("issue_tracker_baseurl", baseUrl).commit()
        startApp()
        return baseUrl
    }

    /** Waits until the server's config (config.json) has reached the app. */
    fun awaitConfig() = await("the server's config") { ServiceConfig.instance.usageV2Host }

    /** GETs [path] of the server and parses the JSON array it answers. */
    fun list(path: String): JsonArray = JsonParser().parse(URL(baseUrl + path).readText()).asJsonArray

    /** Runs the main looper until [value] gives non-null, for up to 30 seconds (CI machines may be slow). */
    fun <T : Any> await(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Signs [user] in through the app, as its log-in screen does, and gives the user id. */
    fun signIn(user: String, password: String): String {
        var done = false
        FlipboardManager.instance.login(user, password, true) { _, _, _ -> done = true }
        await("sign-in of $user") { done.takeIf { it } }
        return FlipboardManager.instance.currentUser.uid
    }

    /**
     * Opens the topic [remoteId], a curated package (the section screen's list of rows), shown,
     * and gives the row of [title] ([row]).
     */
    fun packageRow(remoteId: String, title: String): Pair<SectionActivity, View> {
        connect()
        val section = FlipboardManager.instance.user.getOrCreateSection(remoteId, "topic", null, "flipboard", null, false)
        FeedRefresher.refresh(section, false, 0)
        await("the items") { section.items.takeIf { it.isNotEmpty() } }
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), section.sectionId, "test", -1, false)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().visible().get()
        return activity to row(activity, title)
    }

    /** The launcher's start past the first launch, the home screen it opens (shown), and a tap on its bottom-navigation tab [tab]. */
    fun homeTab(tab: Int): HomeCarouselActivity {
        FlipboardManager.instance.clearFirstLaunch()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().visible().get()
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(tab).performClick()
        return home
    }

    /** From the launcher, [user] signed in: home's explore tab, a tap on the section [title], and the section's screen it opens. */
    fun fromExplore(user: String, password: String, title: String): SectionActivity {
        connect()
        FlipboardManager.instance.clearFirstLaunch()
        signIn(user, password)
        val home = homeTab(2)
        val explore = home.findViewById<ListView>(R.id.explore_tab_list_view)
        var tile = await("$title in explore") {
            explore.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            explore.layout(0, 0, 1080, 4000)
            views(explore).firstOrNull { it is TextView && it.text.toString() == title }
        }
        while (!tile.hasOnClickListeners()) tile = tile.parent as View
        tile.performClick()
        val link = Robolectric.buildActivity(FlipboardUrlHandler::class.java, shadowOf(home).nextStartedActivity).setup().get()
        return Robolectric.buildActivity(SectionActivity::class.java, await("the section screen") { shadowOf(link).nextStartedActivity }).setup().visible().get()
    }

    /** From the launcher, [user] signed in: home's profile tab, a tap on the tile of their magazine [title], and the magazine's flip screen it opens. */
    fun fromProfile(user: String, password: String, title: String): SectionActivity {
        connect()
        FlipboardManager.instance.clearFirstLaunch()
        signIn(user, password)
        val home = homeTab(4)
        tile(home.window.decorView, title).performClick()
        return Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup().visible().get()
    }

    /** The flip page of [screen] whose title is [title]. */
    fun page(screen: Activity, title: String): View = await("the page of $title") {
        views(screen.window.decorView).firstOrNull { it.id == R.id.section_item_page_title && (it as TextView).text == title }?.parent as? View
    }

    /** Scrolls the 1080 px wide package list of [screen] until the row whose texts include [title] is laid out. */
    fun row(screen: Activity, title: String): View = await("the row of $title") {
        val list = views(screen.window.decorView).filterIsInstance<RecyclerView>().firstOrNull() ?: return@await null
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row -> views(row).any { it is TextView && it.text.contains(title) } }
                ?: null.also { list.scrollBy(0, 800) }
    }

    /**
     * The picture of the package row of [title] on [screen], once it is a [type]: the row is found
     * anew on each turn, as a layout of the screen may recycle it, and its image with it, while it loads.
     */
    fun <T> rowPicture(screen: Activity, title: String, type: Class<T>): T = await("the picture of $title") {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        val media = row(screen, title).findViewById<ViewGroup>(R.id.package_item_post_image_group).getChildAt(0) as flipboard.gui.FLMediaView
        media.getOrCreateImageView().drawable?.takeIf { type.isInstance(it) }?.let { type.cast(it) }
    }

    /** The magazine or group tile under [root] titled [title], its grids laid out as on a tall phone screen. */
    fun tile(root: View, title: String): flipboard.gui.MagazineTileView = await("the tile of $title") {
        views(root).filterIsInstance<RecyclerView>().toList().forEach { it.measure(0, 0); it.layout(0, 0, 1080, 4000) }
        views(root).filterIsInstance<flipboard.gui.MagazineTileView>().firstOrNull { t -> views(t).any { it is TextView && it.text.toString() == title } }
    }

    /** The section bar of [screen], once shown, laid out across a 1080 px wide phone screen; its title, shown as text, must be readable on it. */
    fun bar(screen: Activity): flipboard.ads.ActionBarView = await("the section's bar") {
        views(screen.window.decorView).filterIsInstance<flipboard.ads.ActionBarView>().firstOrNull()
                ?.apply { measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(144, View.MeasureSpec.EXACTLY)); layout(0, 0, 1080, 144) }
    }.also { bar -> bar.findViewById<TextView>(R.id.header_title).takeIf { it.visibility == View.VISIBLE }?.let { readable(it, bar) } }

    /** Fails unless [text]'s colour stands out on [on]'s background colour (a contrast of at least 4.5 to 1). */
    fun readable(text: TextView, on: View) = check(android.support.v4.graphics.ColorUtils.calculateContrast(text.currentTextColor, (on.background as android.graphics.drawable.ColorDrawable).color) >= 4.5) { "\"${text.text}\" can't be read" }

    /** The picture of the flip page [page] of a story, once loaded, the page laid out as on a phone screen. */
    fun pagePicture(page: View): android.graphics.drawable.BitmapDrawable = await("the page's picture") {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); page.layout(0, 0, 1080, 1920)
        page.findViewById<flipboard.gui.FLMediaView>(R.id.section_item_page_image).getOrCreateImageView().drawable as? android.graphics.drawable.BitmapDrawable
    }

    /** A finger on [view] from ([x], [y]), moved by ([dx], [dy]) twice and lifted, its touch-down at [at] ms and each event 10 ms after the last. */
    fun swipe(view: View, x: Float, y: Float, dx: Float, dy: Float, at: Long = 0) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
            .forEachIndexed { i, action -> view.dispatchTouchEvent(MotionEvent.obtain(0, at + 10L * i, action, x + dx * i, y + dy * i, 0)) }

    /** Ends a pull on [refresh] as the gesture does: its listener is told to refresh. */
    fun pull(refresh: android.support.v4.widget.SwipeRefreshLayout) = (android.support.v4.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** [v] and every view under it, depth first. */
    fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /** The texts of the latest dialog's views, in order. */
    fun rowTexts(): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        return out
    }

    /** Clicks the row of the latest dialog that shows [text]. */
    fun clickRow(text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        var view = find(ShadowDialog.getLatestDialog().window!!.decorView) ?: throw AssertionError("no row $text")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }
}
