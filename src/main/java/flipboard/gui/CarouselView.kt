package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A horizontal pager of the pages its adapter makes from a list of items. A header with the
 * group's title (and a sponsored label for an ad's group) lies over the top of the pages, and an
 * arrow at the right edge hints at the next pages until the first swipe.
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** Makes the page of each item; [setClickListener] is offered the pages it enables. */
    interface CarouselViewAdapter<T> {
        fun getView(item: T, position: Int, view: View?, parent: ViewGroup): View
        fun canClick(item: T, position: Int): Int
        fun isItemEnabled(position: Int): Boolean
        fun setClickListener(position: Int, onClickListener: View.OnClickListener)
    }

    private val pager = ViewPager(context)
    private val header = LinearLayout(context)
    private val title = TextView(context)
    private val sponsored = TextView(context)
    private val arrowHint = TextView(context)
    private var viewAdapter: CarouselViewAdapter<Any?>? = null
    private var items: List<Any?> = emptyList()
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null
    private val views = SparseArray<View>()
    private var rebuild = false
    private var settingItems = false

    private val pagerAdapter = object : PagerAdapter() {
        override fun getCount() = items.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun getItemPosition(obj: Any) = if (rebuild) POSITION_NONE else POSITION_UNCHANGED

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val adapter = viewAdapter!!
            val page = adapter.getView(items[position], position, null, container)
            if (adapter.isItemEnabled(position)) {
                adapter.setClickListener(position, OnClickListener { pager.currentItem = position })
            }
            container.addView(page)
            views.put(position, page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
            if (views[position] === obj) {
                views.remove(position)
            }
        }
    }

    /** The pages made and not yet let go. */
    val viewCount: Int
        get() = views.size()

    /** The height of the header laid over the top of the pages. */
    val headerHeight: Int
        get() = if (header.visibility == View.VISIBLE) header.measuredHeight else 0

    init {
        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                if (settingItems) return
                arrowHint.visibility = View.GONE
                pageChangeListener?.onPageSelected(position)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                pageChangeListener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageScrollStateChanged(state: Int) {
                pageChangeListener?.onPageScrollStateChanged(state)
            }
        })
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
        header.setPadding(padding, padding, padding, padding)
        header.orientation = LinearLayout.VERTICAL
        header.setBackgroundColor(Color.argb(160, 0, 0, 0))
        for (text in listOf(sponsored, title)) {
            text.setTextColor(Color.WHITE)
            header.addView(text)
        }
        sponsored.setText(R.string.storyboard_sponsored)
        sponsored.visibility = View.GONE
        header.visibility = View.GONE
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        arrowHint.text = "\u203A"
        arrowHint.textSize = 32f
        arrowHint.setTextColor(Color.WHITE)
        arrowHint.setShadowLayer(4f, 0f, 0f, Color.BLACK)
        arrowHint.setPadding(padding, padding, padding, padding)
        arrowHint.visibility = View.GONE
        addView(arrowHint, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> setViewAdapter(adapter: CarouselViewAdapter<T>) {
        viewAdapter = adapter as CarouselViewAdapter<Any?>
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        pageChangeListener = listener
    }

    /** Shows [items] from the first page, which the page listener is told is selected. */
    fun setItems(items: List<Any?>) {
        this.items = items
        settingItems = true
        refresh(true)
        pager.setCurrentItem(0, false)
        settingItems = false
        pageChangeListener?.onPageSelected(0)
    }

    fun showArrowHint() {
        arrowHint.visibility = View.VISIBLE
    }

    /** The header shows the group's title, when it has one. */
    fun bind(section: Section, item: FeedItem) {
        title.text = item.title
        title.visibility = if (item.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        updateHeader()
    }

    fun markAsFlintAd() {
        sponsored.visibility = View.VISIBLE
        updateHeader()
    }

    private fun updateHeader() {
        header.visibility = if (title.visibility == View.VISIBLE || sponsored.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    /** The header is measured first, so the pages the pager makes while it measures know its height. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChild(header, widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun getViewAt(position: Int): View? = views[position]

    /** Makes the pages again from the items (all of them when [force] is set). */
    fun refresh(force: Boolean) {
        rebuild = force
        pagerAdapter.notifyDataSetChanged()
        rebuild = false
    }
}
