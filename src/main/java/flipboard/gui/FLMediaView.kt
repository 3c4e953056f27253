package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

/**
 * A frame holding one image, loaded into it by ImageManager. It knows the size of the image it
 * shows, so with a wrap_content height it takes the image's aspect ratio; it shows download
 * progress of animated images; and when ImageManager hands it a request to load on demand, it loads
 * at once unless the user has set the reduce-data setting, in which case a tap loads it.
 */
open class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var imageView: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var imageWidth = 0
    private var imageHeight = 0

    fun getOrCreateImageView(): ImageView {
        return imageView ?: ImageView(context).also {
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(it, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            imageView = it
        }
    }

    fun setImageSize(width: Int, height: Int) {
        if (width != imageWidth || height != imageHeight) {
            imageWidth = width
            imageHeight = height
            requestLayout()
        }
    }

    /**
     * Called by ImageManager when the image is not in the cache yet.
     */
    fun setOnDemandImageUrl(request: ImageManager.ImageRequest) {
        if (FlipboardManager.getInstanceOrCreate().networkManager.reduceDataUseSetting == null) {
            request.skipOnDemand().into(this)
        } else {
            setOnClickListener {
                setOnClickListener(null)
                isClickable = false
                request.skipOnDemand().into(this)
            }
        }
    }

    /**
     * Progress from 0 to 1; a bar shows while it is below 1.
     */
    fun setDownloadProgress(progress: Float) {
        val bar = progressBar ?: ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).also {
            it.max = 100
            addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM))
            progressBar = it
        }
        bar.progress = (progress * 100).toInt()
        bar.visibility = if (progress < 1f) View.VISIBLE else View.GONE
    }

    override fun isVisibleToUser(): Boolean {
        return isShown && getGlobalVisibleRect(Rect())
    }

    /**
     * Empties the view for reuse: no image, no progress, no size.
     */
    fun clear() {
        imageView?.setImageDrawable(null)
        progressBar?.visibility = View.GONE
        setOnClickListener(null)
        isClickable = false
        imageWidth = 0
        imageHeight = 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (imageWidth > 0 && imageHeight > 0 && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            var height = MeasureSpec.getSize(widthMeasureSpec) * imageHeight / imageWidth
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec))
            }
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
