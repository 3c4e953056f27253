package flipboard.gui.section.item

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import flipboard.app.R
import flipboard.gui.Floater
import flipboard.gui.FloaterDismissListener
import flipboard.model.FeedItem
import flipboard.util.ImageManager

/**
 * A native ad card: the ad's picture, title, text, advertiser and call to action. The item it is
 * given is the ad's wrapper ("native-ad"); the card shows the item the wrapper refers to. Its
 * session begins when the card comes on screen and ends when it leaves. For ads of an ad network
 * the card can sit in the network's [UnifiedNativeAdView].
 */
class NativeAdView private constructor(context: Context, private val showsCallToAction: Boolean) : LinearLayout(context) {
    // a height to lay the picture out at before it is fetched, which waits for one
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; adjustViewBounds = true; minimumHeight = (120 * resources.displayMetrics.density).toInt() }
    private val title = TextView(context).apply { setTypeface(typeface, Typeface.BOLD); textSize = 18f }
    private val body = TextView(context).apply { textSize = 14f }
    private val sponsor = TextView(context).apply { textSize = 12f }
    private val callToAction = TextView(context).apply { setTypeface(typeface, Typeface.BOLD); textSize = 14f }
    private var onSessionBegun: (() -> Unit)? = null
    private var onSessionEnded: (() -> Unit)? = null
    private var onPageOffsetChanged: ((Boolean) -> Unit)? = null
    private var inSession = false

    private var frame: UnifiedNativeAdView? = null

    /** The network's frame around this card, made on first use. */
    val nativeAdView: UnifiedNativeAdView
        get() = frame ?: createNativeAdView()

    val adView: UnifiedNativeAdView
        get() = nativeAdView

    init {
        orientation = VERTICAL
        val gap = resources.getDimensionPixelSize(R.dimen.item_space)
        for (v in listOf(image, sponsor, title, body, callToAction)) {
            addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = if (v === image) 0 else gap })
        }
    }

    /** Puts this card into a new network frame and returns the frame. */
    fun createNativeAdView(): UnifiedNativeAdView {
        val frame = UnifiedNativeAdView(context)
        (parent as? ViewGroup)?.removeView(this)
        frame.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        frame.callToActionView = callToAction
        this.frame = frame
        return frame
    }

    fun setItem(item: FeedItem) {
        val ad = item.refersTo ?: item
        title.text = ad.title
        body.text = ad.strippedExcerptText
        body.visibility = if (body.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        val advertiser = ad.authorDisplayName
        sponsor.text = if (advertiser.isNullOrEmpty()) resources.getString(R.string.native_ad_sponsored) else resources.getString(R.string.native_ad_sponsored_by, advertiser)
        callToAction.text = ad.callToActionText
        callToAction.visibility = if (showsCallToAction && !ad.callToActionText.isNullOrEmpty()) View.VISIBLE else View.GONE
        val drawable = ad.image?.drawable
        val url = ad.image?.image
        when {
            drawable != null -> image.setImageDrawable(drawable)
            url != null -> ImageManager.with(context).load(url).into(image)
            else -> image.setImageDrawable(null)
        }
        image.visibility = if (drawable == null && url == null) View.GONE else View.VISIBLE
    }

    fun setOnSessionBegun(listener: () -> Unit) {
        onSessionBegun = listener
    }

    fun setOnSessionEnded(listener: () -> Unit) {
        onSessionEnded = listener
    }

    /** Told whether the page holding the card is the one shown. */
    fun setOnPageOffsetChanged(listener: (Boolean) -> Unit) {
        onPageOffsetChanged = listener
    }

    /** The page holding the card was shown (true) or left (false). */
    fun pageOffsetChanged(visible: Boolean) {
        onPageOffsetChanged?.invoke(visible)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!inSession) {
            inSession = true
            onSessionBegun?.invoke()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (inSession) {
            inSession = false
            onSessionEnded?.invoke()
        }
    }

    /** The card (in its network frame, if it has one) as a floater that folds away as it collapses. */
    fun asFloater(): Floater<View> = object : Floater<View> {
        override val view: View get() = frame ?: this@NativeAdView
        override val collapseDistance: Int get() = view.height / 2
        override var onFloaterDismissListener: FloaterDismissListener? = null

        override fun setCollapseProgress(progress: Float) {
            view.alpha = 1f - progress.coerceIn(0f, 1f) / 2
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(context: Context, inFloater: Boolean = false, showsCallToAction: Boolean = true): NativeAdView {
            return NativeAdView(context, showsCallToAction)
        }
    }
}
