/*
 * Builds the two pages of the first-launch flow for a FlipView: the cover, whose start button
 * flips to the second page, and the category page with one tile per section offered in the config.
 * Each tile's starting look comes from the sections FlipboardManager already holds as picked, and
 * its clicks go to the shared tile listener. The continue button's enabled state is kept in a
 * flag, so setContinueEnabled works before or after that page is built.
 */
package flipboard.gui.firstrun

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import flipboard.app.R
import flipboard.flip.FlipPagerAdapter
import flipboard.flip.FlipView
import flipboard.gui.FLStaticTextView
import flipboard.gui.IconButton
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager

/**
 * The first-launch category picker's pages: 0 the cover (get started, log in), 1 the category
 * tiles (each tagged with its FirstRunSection) and the continue button that signs up.
 */
class FirstRunAdapter(
        private val activity: Activity,
        private val config: ConfigFirstLaunch,
        private val signUp: View.OnClickListener,
        private val login: View.OnClickListener,
        private val tileClicked: View.OnClickListener,
        private val dismiss: View.OnClickListener
) : FlipPagerAdapter() {
    private var continueButton: IconButton? = null
    /**
     * Remembered so a category page built later starts in the current state.
     */
    private var continueEnabled = false

    override fun getCount(): Int = 2

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(activity)
        val page = if (position == 0) {
            inflater.inflate(R.layout.login_first_run_cover, container, false).apply {
                // The container must be a FlipView for this cast to succeed.
                findViewById<View>(R.id.first_run_get_started_button).setOnClickListener { (container as FlipView).flipTo(1, true) }
                findViewById<View>(R.id.first_run_login_button).setOnClickListener(login)
            }
        } else {
            inflater.inflate(R.layout.login_first_run_categories, container, false).apply {
                val grid = findViewById<GridLayout>(R.id.first_run_tiles)
                val selected = FlipboardManager.instance.getFirstRunSections()
                // A null section list gives a page with no tiles.
                config.SectionsToChooseFrom.orEmpty().forEach { section ->
                    val tile = inflater.inflate(R.layout.first_run_tile, grid, false)
                    // The tag lets the one shared click listener tell which section was tapped.
                    tile.tag = section
                    val title = tile.findViewById<FLStaticTextView>(R.id.first_run_tile_title)
                    title.text = section.title
                    SelectCategoriesGrid.updateTileSelection(activity, tile, title, section, selected.contains(section))
                    tile.setOnClickListener(tileClicked)
                    // Half the screen width per tile: on a 1080 px wide screen each tile is 540
                    // px.
                    grid.addView(tile, tile.layoutParams.apply { width = activity.resources.displayMetrics.widthPixels / 2 })
                }
                continueButton = findViewById<IconButton>(R.id.first_run_continue_button).also {
                    it.setOnClickListener(signUp)
                    it.isEnabled = continueEnabled
                }
            }
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    /** Continue is enabled once enough categories are picked. */
    fun setContinueEnabled(enabled: Boolean) {
        continueEnabled = enabled
        // Before the category page exists only the flag changes.
        continueButton?.isEnabled = enabled
    }
}
