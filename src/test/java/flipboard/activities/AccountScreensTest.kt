package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.board.ProfileHeaderView
import flipboard.service.FlipboardManager
import flipboard.service.UserSessionManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Jobs 21 and 22: the signed-in user edits the profile (name, bio, avatar), makes the
 * account private, and changes the password from the same screen; each change reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private fun signIn(user: String, password: String): UpdateAccountActivity {
        StandIn.connect()
        var result: Pair<Any?, Any?>? = null
        FlipboardManager.instance.login(user, password, true) { _, r, extra -> result = r to extra }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED to null, StandIn.await("sign-in") { result }.let { if (it.first == FlipboardManager.LoginResult.SUCCEEDED) it.first to null else it })
        assertTrue(FlipboardManager.instance.currentUser.userId, FlipboardManager.instance.currentUser.getAccount("flipboard") != null)
        return Robolectric.buildActivity(UpdateAccountActivity::class.java).setup().get()
    }

    private fun serverProfile() = FlipboardManager.instance.flapClient2.api.userInfo(0).toBlocking().first()

    /** The darkest colour drawn in [field]'s rows [rows] on [background]: the field's text, label or error there as it reads. */
    private fun drawn(field: View, background: Int, rows: IntRange): Int {
        val bitmap = Bitmap.createBitmap(field.width, field.height, Bitmap.Config.ARGB_8888).apply { eraseColor(background) }
        field.draw(android.graphics.Canvas(bitmap))
        return rows.flatMap { y -> (0 until field.width).map { x -> bitmap.getPixel(x, y) } }.minBy { android.support.v4.graphics.ColorUtils.calculateLuminance(it) }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun editProfileAndPrivacyReachTheServer() {
        // nineoldandroids starts no frames while it holds a running animation, as one an earlier test left when its looper was cleared
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations()
        val screen = signIn("mira", "readmore1")
        assertEquals(listOf("Name", "Username", "Bio"), listOf(R.id.update_account_name_edittext, R.id.update_account_edit_username, R.id.update_account_edit_bio).map { screen.findViewById<EditText>(it).hint })
        val background = (screen.window.decorView.background as android.graphics.drawable.ColorDrawable).color // the labels and hints read on the screen
        assertTrue(listOf(R.id.update_account_name_edittext, R.id.update_account_edit_username, R.id.update_account_edit_bio).map { screen.findViewById<com.rengwuxian.materialedittext.MaterialEditText>(it) }.all { f -> android.support.v4.graphics.ColorUtils.calculateContrast(f.currentHintTextColor, background) >= 4.5 })
        val name = screen.findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.update_account_name_edittext)
        screen.findViewById<EditText>(R.id.update_account_edit_bio).setText("Batteries, bikes and benches.")
        val username = screen.findViewById<flipboard.gui.UsernameEditText>(R.id.update_account_edit_username)
        username.setText("mirabikes")
        // the floating labels as drawn above the filled fields, the name's focused, the others not
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(name.requestFocus() && name.isFocused && !username.isFocused)
        assertTrue(listOf(name, username, screen.findViewById<View>(R.id.update_account_edit_bio)).all { f -> android.support.v4.graphics.ColorUtils.calculateContrast(drawn(f, background, 0 until f.paddingTop), background) >= 4.5 })
        // an empty name is required, which reads
        name.apply { setText(""); validate() }
        assertEquals(screen.getString(R.string.fl_account_reason_required), name.error)
        assertTrue(android.support.v4.graphics.ColorUtils.calculateContrast(drawn(name, background, name.height - name.paddingBottom until name.height), background) >= 4.5)
        name.setText("Mira H. Holt")
        StandIn.await("the username check") { username.isValid().takeIf { it } } // free on the server
        screen.findViewById<View>(R.id.update_button).performClick()
        StandIn.await("the profile update") { screen.isFinishing.takeIf { it } }
        val account = serverProfile().myServices.first()
        assertEquals("Mira H. Holt", account.name)
        assertEquals("Batteries, bikes and benches.", account.getProfile().description)
        assertEquals("mirabikes", account.screenname)

        // private account: the switch asks first, and the server's answer is kept
        val again = Robolectric.buildActivity(UpdateAccountActivity::class.java).setup().get()
        again.findViewById<View>(R.id.update_account_toggle_private_container).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!again.findViewById<android.widget.CompoundButton>(R.id.update_account_toggle_private).isChecked) // cancel puts the switch back
        again.findViewById<View>(R.id.update_account_toggle_private_container).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.await("the privacy change") { FlipboardManager.instance.currentUser.privateProfile.takeIf { it } }
        assertTrue(serverProfile().privateProfile)
        // and back to public (asked too)
        again.findViewById<View>(R.id.update_account_toggle_private_container).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.await("the change back") { (!FlipboardManager.instance.currentUser.privateProfile).takeIf { it } }
        assertTrue(!serverProfile().privateProfile)
    }

    @Test
    fun changePasswordRefusesAWrongCurrentOneThenChangesIt() {
        val account = signIn("tomvale", "walkfar22")
        StandIn.awaitConfig()
        account.findViewById<View>(R.id.update_account_more).performClick() // the account help, in the app's web page
        assertEquals(StandIn.baseUrl + "/legal/account-help", shadowOf(account).nextStartedActivity.getStringExtra(WebPageActivity.EXTRA_URL))
        account.findViewById<View>(R.id.update_account_password).performClick()
        val intent = shadowOf(account).nextStartedActivity
        assertEquals(GenericActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(GenericActivity::class.java, intent).setup().get()
        val current = screen.findViewById<EditText>(R.id.update_password_existing)
        val new = screen.findViewById<EditText>(R.id.update_password_new)
        val button = screen.findViewById<View>(R.id.update_password_button)
        current.setText("walkfast22")
        new.setText("abcde")
        assertTrue(!button.isEnabled) // new password too short
        new.setText("slowroads9")
        button.performClick()
        StandIn.await("the refusal") { ShadowToast.getTextOfLatestToast() }
        assertEquals("The current password is incorrect", ShadowToast.getTextOfLatestToast())
        assertTrue(!screen.isFinishing)

        current.setText("walkfar22")
        button.performClick()
        StandIn.await("the change") { screen.isFinishing.takeIf { it } }
        var result: Any? = null
        FlipboardManager.instance.login("tomvale", "slowroads9", true) { _, r, _ -> result = r }
        assertEquals(FlipboardManager.LoginResult.SUCCEEDED, StandIn.await("log-in with the new password") { result })
    }

    /** The row (a list's child) or view under [view] that shows [text]. */
    private fun row(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view !is ViewGroup) return null
        for (i in 0 until view.childCount) {
            val found = row(view.getChildAt(i), text) ?: continue
            return if (view is android.support.v7.widget.RecyclerView) view.getChildAt(i) else found
        }
        return null
    }

    /** From home's profile tab: a tap on the header edits the profile; a camera photo and a new name show in the header. */
    @Test
    fun cameraAvatarShowsInTheHeaderAndAfterARestart() {
        StandIn.connect()
        FlipboardManager.instance.clearFirstLaunch()
        StandIn.signIn("rosa", "bakebread")
        val home = StandIn.homeTab(4)
        val header = StandIn.views(home.window.decorView).filterIsInstance<ProfileHeaderView>().first()
        row(header, "Rosa Mele")!!.performClick()
        val screen = Robolectric.buildActivity(UpdateAccountActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // the avatar offers its sources; the camera writes its photo where the app asks
        screen.findViewById<View>(R.id.update_account_avatar).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the source list is a dialog fragment
        val sources = ShadowDialog.getLatestDialog()
        sources.window!!.decorView.apply { measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST)); layout(0, 0, 480, measuredHeight) }
        row(sources.window!!.decorView, screen.getString(R.string.take_photo))!!.performClick()
        val shot = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        screen.contentResolver.openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null)
        // the upload ends the choice (the source list closes)
        StandIn.await("the upload") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); serverProfile().myServices.first().getProfileImage()?.takeIf { it.contains("/img/u/") && !sources.isShowing } }
        screen.findViewById<EditText>(R.id.update_account_name_edittext).setText("Rosa B. Mele")
        screen.findViewById<View>(R.id.update_button).performClick()
        StandIn.await("the profile update") { screen.isFinishing.takeIf { it } }
        StandIn.await("the header's new name") { row(header, "Rosa B. Mele") }
        assertTrue(blue(StandIn.await("the header's avatar") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); (StandIn.views(header).filterIsInstance<ImageView>().first().drawable as? BitmapDrawable)?.takeIf { blue(it) } }))

        // after a restart (a fresh session from the server) the screen shows the uploaded picture
        FlipboardManager.instance.switchUser(UserSessionManager("0"))
        val again = signIn("rosa", "bakebread")
        val avatar = again.findViewById<ImageView>(R.id.update_account_avatar)
        assertTrue(blue(StandIn.await("the avatar") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); avatar.drawable as? BitmapDrawable }))
    }

    /** The picture is the blue photo taken (as a JPEG). */
    private fun blue(shown: BitmapDrawable) = shown.bitmap.getPixel(shown.bitmap.width / 2, shown.bitmap.height / 2).let { Color.blue(it) > 200 && Color.red(it) < 60 }
}
