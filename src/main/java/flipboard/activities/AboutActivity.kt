package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.experiments.RemoteConfig
import flipboard.fcm.FcmManager
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.toolbox.StringFormatter
import flipboard.util.DeveloperMenus
import flipboard.util.Navigation
import flipboard.util.UriUtil
import flipboard.util.ViewUtil

class AboutActivity : FlipboardActivity() {

    /**
     * Counts touch-downs; the count carries into the next gesture only when an ACTION_UP branch
     * returns before resetting it.
     */
    private var tapCount: Int = 0
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()
    override fun getScreenName(): String {
        return "about"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate may already have finished the activity, so the screen is not built in
        // that case.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.about_screen)

        val versionTextView = findViewById<TextView>(R.id.about_flipboard_version)
        val tv = findViewById<TextView>(R.id.about_flipboard_copyright)
        val buildDateTextView = findViewById<TextView>(R.id.about_build_date)
        val udidTextView = findViewById<TextView>(R.id.about_udid)
        val tokenTextView = findViewById<TextView>(R.id.about_fcm_token)
        val accountIdTextView = findViewById<TextView>(R.id.about_userid)

        val logo = findViewById<View>(R.id.about_flipboard_logo)
        logo.setOnClickListener { DeveloperMenus.open(this) }
        if (RemoteConfig.enableAdsPartnerSettings) {
            logo.setOnLongClickListener(LogoLongClickListener(logo))
        }

        versionTextView.text = StringFormatter.format("%s %s", getString(R.string.flipboard_app_title), FlipboardManager.getInstance().appVersion)
        tv.text = StringFormatter.format("%s", getString(R.string.about_screen_copyright))
        val buildNumber = FlipboardManager.getInstance().buildNumber
        // For example, build number 1234 shows as "1234, store".
        buildDateTextView.text = buildNumber.toString() + ", store"
        udidTextView.text = flipboardManager.udid
        val fcmToken = FcmManager.fcmToken
        tokenTextView.visibility = View.GONE
        val currentUser = flipboardManager.getCurrentUser()
        val userid = currentUser.uid
        accountIdTextView.visibility = View.GONE
        findViewById<View>(R.id.about_terms_of_use).setOnClickListener { Navigation.openWebPage(this, getString(R.string.about_screen_terms_of_use), ServiceConfig.getConfig().getTermsOfUseURLString(), "about") }
        findViewById<View>(R.id.about_privacy_policy).setOnClickListener { Navigation.openWebPage(this, getString(R.string.about_screen_privacy_policy), ServiceConfig.getConfig().getPrivacyPolicyURLString(), "about") }

        findViewById<View>(R.id.about_licenses).setOnClickListener { Navigation.openLicenses(this, "about") }
    }

    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // ACTION_MASK strips the pointer-index bits; secondary-pointer actions match neither
        // branch and fall through to the final return.
        when (me.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                tapCount++
                downX = me.x
                downY = me.y
            }

            MotionEvent.ACTION_UP -> {
                // Trace: a downward swipe of over 400 px with under 50 px of sideways drift
                // returns here with tapCount still 1. The next down makes it 2, and a rightward
                // swipe of over 100 px returns in the next branch, again without a reset. The
                // third down makes it 3, and a third such swipe opens the link. Any other ending
                // resets the count.
                if (tapCount == 1 && Math.abs(me.x - downX) < 50 && me.y > downY + 400) {
                    return super.dispatchTouchEvent(me)
                } else if (tapCount == 2 && Math.abs(me.y - downY) < 50 && me.x > downX + 100) {
                    return true
                } else if (tapCount == 3 && Math.abs(me.y - downY) < 50 && me.x > downX + 100) {
                    // a triple tap ending in a horizontal swipe opens the about link
                    UriUtil.openUri(this, "http://shortlink.example/about-android", null)
                }
                // multi-tap gestures are consumed and the tap count starts over
                if (tapCount > 1) {
                    tapCount = 0
                    return true
                }
                tapCount = 0
            }
        }
        // While tapCount is above 1 the event is consumed, so touches inside a pending sequence
        // never reach the buttons.
        return tapCount > 1 || super.dispatchTouchEvent(me)
    }

    /**
     * Finds the activity from the logo view at click time, then starts the intent built by
     * Navigation.createIntent.
     */
    private class LogoLongClickListener(private val logo: View) : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            ViewUtil.getActivity(logo).startActivity(Navigation.createIntent(ViewUtil.getActivity(logo), 9, null))
            return true
        }
    }
}
