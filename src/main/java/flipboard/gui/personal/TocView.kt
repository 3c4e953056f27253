/*
 * Builds a scrollable grid of the user's followed sections, with a search bar, a filter and sort
 * action sheet, drag-to-reorder and refreshing of tiles near the visible area. The full list is
 * kept in `sections`, and `applyFilter` derives `filteredSections` from it by type, title query
 * and sort order, then feeds the difference to `TocAdapter` through `SectionDiffCallback`. Search
 * typing, action sheet choices and section-change events from `UserSessionManager` all go through
 * `applyFilter`, which also stores the current filter state. Dragging is allowed only while no
 * filter, query or alphabetical sort is active, and drops are written back to the user's list with
 * an index offset that depends on `hideFirstSection`.
 */
package flipboard.gui.personal

import android.annotation.SuppressLint
import android.support.v4.app.DialogFragment
import android.support.v7.util.DiffUtil
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.ArrayMap
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActionMenu
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.NavigableView
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.contextColor
import flipboard.gui.contextDimen
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.gui.drag.RecyclerDragCallback
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.actions.SectionActionSheet
import flipboard.service.AppPreferences
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.service.UserToggle as SectionsChanged
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ColorFilters as ColorFilterUtil
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.drawable as loadDrawable
import flipboard.toolbox.observeOnMain as observeOnMainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.Logger
import flipboard.util.bindTo
import rx.Observable
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class TocView(
		private val flipboardActivity: FlipboardActivity,
		withHeader: Boolean,
		private val isBriefing: Boolean,
		private val overflowListener: ((View) -> Unit)? = null,
		private val sortChangedListener: ((dragging: Boolean) -> Unit)? = null,
		postSetup: Boolean = false,
		private val hideFirstSection: Boolean = false,
		private val refreshLimit: Int = 3
) : NavigableView {

	enum class FilterType {
		ALL,
		PROFILES,
		MAGAZINES,
		SOCIAL_SOURCES
	}

	enum class SortOrder {
		USER_DEFINED,
		ALPHABETICAL
	}

	/**
	 * Each delegate is read through `.value` and converted to Int by the private getters near the
	 * end of the class.
	 */
	private val filterBarHeightDelegate = flipboardActivity.contextDimen(R.dimen.toc_filter_bar_height)
	private val grayMediumDelegate = flipboardActivity.contextColor(R.color.gray_medium)
	private val brandRedDelegate = flipboardActivity.contextColor(R.color.brand_red)

	@SuppressLint("InflateParams")
	private val contentView: View = LayoutInflater.from(flipboardActivity).inflate(
			if (withHeader) R.layout.toc_with_header else R.layout.toc, null)
	private val filterBarContainer: View = contentView.findViewById(R.id.toc_filter_bar_container)

	private val searchBar: EditText = contentView.findViewById(R.id.toc_search_bar)
	private val filterButton: FLChameleonImageView = contentView.findViewById(R.id.toc_filter_button)
	private val recyclerView: RecyclerView = contentView.findViewById(R.id.toc_recyclerview)
	private val frameLayout: FrameLayout = contentView.findViewById(R.id.toc_frame_layout)
	private val adapter = TocAdapter()
	private val layoutManager = GridLayoutManager(flipboardActivity, 2, LinearLayoutManager.VERTICAL, false)
	/**
	 * Local copy of the user's sections, without the first pinned section when `hideFirstSection`
	 * is false; this shifts every index by one against the user's list.
	 */
	private val sections = mutableListOf<Section>()
	/**
	 * What the adapter shows; equals `sections` in the same order whenever `allSectionsShown` is
	 * true.
	 */
	private val filteredSections = mutableListOf<Section>()
	private var allSectionsShown = false
	private var filterType = FilterType.ALL
	private var searchText: CharSequence = ""
	private var sortOrder = SortOrder.USER_DEFINED
	/**
	 * Filter bar translation, kept within [-filterBarHeightPx, 0].
	 */
	private var scrollOffset = 0f
	private val tocSource = if (isBriefing) "briefing_toc" else "toc"
	private val logger = Logger.registry.getLogger("toc")

	init {
		if (withHeader) {
			val refreshButton = contentView.findViewById<View>(R.id.toc_refresh_button)
			// Briefing users without a Flipboard account get no refresh button.
			if (isBriefing && FlipboardManager.instance.user.hasNoFlipboardAccount()) {
				refreshButton.visibility = View.GONE
			} else {
				refreshButton.setOnClickListener { refreshAll() }
			}
			if (overflowListener != null) {
				val overflowButton = contentView.findViewById<View>(R.id.toc_overflow_button)
				overflowButton.visibility = View.VISIBLE
				overflowButton.setOnClickListener { overflowListener.invoke(it) }
			}
		}

		// Update and tint the drawable of the search bar.
		val drawable = loadDrawable(flipboardActivity, R.drawable.search)!!
		drawable.setColorFilter(ColorFilterUtil.create(flipboardActivity, R.color.gray_medium))
		drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
		searchBar.setCompoundDrawables(drawable, null, null, null)

		// Listen for changes.
		RxTextView.textChanges(searchBar)
				.debounce(500, TimeUnit.MILLISECONDS)
				.observeOnMainThread()
				.doOnNext { applyFilter(this.filterType, it, this.sortOrder, true, false) }
				.subscribe()

		// touching anywhere on the searchbar, shift the focus
		searchBar.setOnTouchListener { _, motionEvent ->
			if (motionEvent.action == MotionEvent.ACTION_DOWN) {
				searchBar.requestFocus()
			}
			// Returning false leaves the touch to the EditText's own handling, so cursor placement
			// and the keyboard still work.
			false
		}

		// Briefing mode hides the filter button, so filter and sort stay at their defaults there.
		if (isBriefing) {
			filterButton.visibility = View.GONE
		} else {
			filterButton.setOnClickListener {
				val actionSheet = ActionSheet.create(flipboardActivity)
				// The second argument marks the currently active choice; each item re-runs
				// `applyFilter` with only its own setting changed.
				actionSheet.addItem(R.string.sort_toc_tiles_by_my_order, this.sortOrder === SortOrder.USER_DEFINED)
				{ applyFilter(this.filterType, this.searchText, SortOrder.USER_DEFINED, true, false) }

				actionSheet.addItem(R.string.sort_toc_tiles_alphabetical, this.sortOrder === SortOrder.ALPHABETICAL)
				{ applyFilter(this.filterType, this.searchText, SortOrder.ALPHABETICAL, true, false) }

				actionSheet.addDivider()

				actionSheet.addItem(R.string.all_tiles, this.filterType === FilterType.ALL) {
					applyFilter(FilterType.ALL,
							this.searchText,
							this.sortOrder, true, false)
				}

				actionSheet.addItem(R.string.sort_toc_tiles_by_just_people, this.filterType === FilterType.PROFILES) {
					applyFilter(FilterType.PROFILES,
							this.searchText,
							this.sortOrder, true, false)
				}

				actionSheet.addItem(R.string.sort_toc_tiles_by_just_magazines, this.filterType === FilterType.MAGAZINES) {
					applyFilter(FilterType.MAGAZINES,
							this.searchText,
							this.sortOrder, true, false)
				}

				actionSheet.addItem(R.string.sort_toc_tiles_by_social_sources, this.filterType === FilterType.SOCIAL_SOURCES) {
					applyFilter(FilterType.SOCIAL_SOURCES,
							this.searchText,
							this.sortOrder, true, false)
				}

				actionSheet.show()
			}
		}

		recyclerView.layoutManager = layoutManager
		// The adapter is also the reorder listener, so drag callbacks land in `TocAdapter`.
		val dragCallback = RecyclerDragCallback(adapter, layoutManager, true)
		ItemTouchHelper(dragCallback).attachToRecyclerView(recyclerView)
		recyclerView.adapter = adapter
		recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			private var lastScrollState = RecyclerView.SCROLL_STATE_IDLE
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				// Refreshing only when scrolling stops avoids starting fetches for tiles the user
				// is merely passing over.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					refreshVisible(false)
				}
				// The keyboard is hidden once, when scrolling starts from idle, not on every state
				// change.
				if (lastScrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
					AndroidUtil.hideSoftKeyboard(flipboardActivity)
				}
				lastScrollState = newState
			}

			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				if (dx == 0 && dy == 0) {
					// onScrolled() is also called when the layout changes.
					refreshVisible(false)
				}
				// Slides the filter bar up as the list scrolls down. With a bar height of 48:
				// offset 0 and dy 30 gives -30, another dy 30 gives -60, clamped to -48, and dy
				// -10 then gives -38.
				scrollOffset = (scrollOffset - dy).coerceIn(-filterBarHeightPx.toFloat(), 0.0f)
				filterBarContainer.translationY = scrollOffset
			}
		})
		// Initial fill uses detectMoves false, so unchanged sections are not rebound.
		setSections(FlipboardManager.instance.user.sections, false)

		contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
			override fun onViewAttachedToWindow(v: View) {
				// The subscription is tied to the view by `bindTo`, and `throttleLast` coalesces
				// bursts of section events into one update every 300 ms.
				UserSessionManager.listeners.events()
						.filter { it is SectionsChanged }
						.bindTo(v)
						.throttleLast(300, TimeUnit.MILLISECONDS)
						.observeOnMainThread()
						.doOnNext { event ->
							event as SectionsChanged
							// The event's `isEnabled` flag becomes `detectMoves`, which makes the
							// diff rebind every kept tile.
							setSections(event.user.sections, event.isEnabled)
							refreshVisible(false)
						}
						.subscribe()
			}

			override fun onViewDetachedFromWindow(v: View) {}
		})

		// set only after everything's ready:
		if (postSetup) {
			// Posting waits for layout so the RecyclerView has its measured width. For example, a
			// width of 1080 with a tile maximum of 300 gives ceil(3.6) = 4 columns, while 200
			// gives 1, raised to the minimum of 2.
			recyclerView.post {
				val maxColumnWidth = flipboardActivity.resources.getDimensionPixelSize(R.dimen.toc_tile_maximum_size)
				layoutManager.spanCount = ceil(recyclerView.width.toFloat() / maxColumnWidth).toInt().coerceAtLeast(2)
				recyclerView.addItemDecoration(SpacingItemDecoration(layoutManager.spanCount, filterBarHeightPx))
				recyclerView.addItemDecoration(GridSpacingItemDecoration(flipboardActivity, layoutManager.spanCount))
			}
		} else {
			// Without post setup the grid keeps the two columns set on the layout manager.
			recyclerView.addItemDecoration(SpacingItemDecoration(2, filterBarHeightPx))
			recyclerView.addItemDecoration(GridSpacingItemDecoration(flipboardActivity, 2))
		}
	}

	override val view: View
		get() = contentView

	override fun enterFrom(navFrom: String?) {
		UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).apply {
			set(UsageEvent.CommonEventData.type, "all")
			set(UsageEvent.CommonEventData.nav_from, navFrom)
		}.submit()

		// The reorder hint is shown once per install, one second after entering, and the
		// preference flag is set when it shows.
		if (isBriefing && !AppPreferences.globalSharedPrefs.getBoolean(HAS_SHOWN_REORDER_HINT, false)) {
			Observable.timer(1, TimeUnit.SECONDS)
					.observeOnMainThread()
					.doOnNext {
						com.nispok.snackbar.Snackbar.with(flipboardActivity)
								.text(R.string.toc_rearrange_hint)
								.duration(6000L)
								.swipeToDismiss(true)
								.show(frameLayout)
						val editor = AppPreferences.globalSharedPrefs.edit()
						editor.putBoolean(HAS_SHOWN_REORDER_HINT, true)
						editor.apply()
					}
					.bindTo(frameLayout)
					.subscribe()
		}
	}

	override fun recycle() {}

	fun scrollToTop() {
		recyclerView.smoothScrollToPosition(0)
	}

	private fun setSections(list: List<Section>, detectMoves: Boolean) {
		// When `hideFirstSection` is false, a pinned first section is dropped here and never
		// appears as a tile.
		val newSections = ArrayList(list).apply {
			val firstSection = firstOrNull()
			if (!hideFirstSection && firstSection != null && firstSection.isPinned()) {
				removeAt(0)
			}
		}
		sections.clear()
		sections.addAll(newSections)
		// Re-applies the current filter, query and sort to the new list without resetting the
		// scroll.
		applyFilter(filterType, searchText, sortOrder, false, detectMoves)
	}

	private fun applyFilter(filter: FilterType, query: CharSequence, order: SortOrder, resetScroll: Boolean, detectMoves: Boolean) {
		// A snapshot of the previous list is kept so DiffUtil can compare it with the rebuilt one.
		val oldSections = filteredSections.toList()
		filteredSections.clear()
		val allTypes = filter == FilterType.ALL
		val allQueries = query.isBlank()
		val allSorting = order == SortOrder.USER_DEFINED
		// Only the unfiltered, user-ordered view counts as showing all sections; a search query
		// alone is enough to turn dragging off.
		val allSections = allTypes && allQueries && allSorting
		if (allSections) {
			filteredSections.addAll(sections)
		} else {
			var newSections = sections.asSequence()
			if (!allTypes) {
				newSections = newSections.filter { sectionType(it) == filter }
			}
			if (!allQueries) {
				// we need to filter the query with the section title
				// filter is lenient to casing of words
				newSections = newSections.filter { it.getTitle()?.contains(query, true) ?: false }
			}
			if (order == SortOrder.ALPHABETICAL) {
				// sort by title ascending
				newSections = newSections.sortedBy { it.getTitle() }
			}
			filteredSections.addAll(newSections)
		}
		val diffResult = DiffUtil.calculateDiff(SectionDiffCallback(oldSections, filteredSections, detectMoves))
		diffResult.dispatchUpdatesTo(adapter)

		if (resetScroll) {
			recyclerView.scrollToPosition(0)
			scrollOffset = 0.0f
			filterBarContainer.translationY = scrollOffset
		}

		// reorganizing is not allowed when you're filtering
		allSectionsShown = allSections

		// set member vars
		filterType = filter
		searchText = query
		sortOrder = order

		// update filter button highlight
		filterButton.setDefaultColor(if (allTypes && allSorting) grayMediumColor else brandRedColor)
	}

	/**
	 * The first matching branch wins, so an author section from a service other than "flipboard"
	 * counts as a social source.
	 */
	private fun sectionType(section: Section) = when {
		section.getService() != "flipboard" -> FilterType.SOCIAL_SOURCES
		section.isAuthorSection -> FilterType.PROFILES
		else -> FilterType.MAGAZINES
	}

	fun refreshAll() {
		// Zeroing `lastFetchTime` makes every section look older than 10 minutes, so all nearby
		// tiles pass the freshness check below.
		FlipboardManager.instance.user.sections.forEach {
			it.lastFetchTime = 0L
		}
		refreshVisible(true)
	}

	private fun refreshVisible(isExplicit: Boolean) {
		val isBoxer = FlipboardManager.instance.isBoxer
		// Boxer builds without a Flipboard account never refresh from this view.
		if (isBoxer && FlipboardManager.instance.user.hasNoFlipboardAccount()) {
			return
		}
		val firstVisibleIndex = layoutManager.findFirstVisibleItemPosition()
		val lastVisibleIndex = layoutManager.findLastVisibleItemPosition()
		val totalCount = lastVisibleIndex - firstVisibleIndex + 1
		if (logger.isEnabled) {
			val tag = if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name
			Log.d(tag, "Visible indices: [" + firstVisibleIndex + ", " + lastVisibleIndex + "] | total: " + totalCount)
		}

		if (totalCount == 0) {
			return
		}

		// The refresh works on a copy, so list changes during the loop do not affect it.
		val currentSections = ArrayList(filteredSections)
		// The visible range is widened by two tiles on each side and clamped to the list. For
		// example, visible 3..8 in a list of 10 gives 1..9.
		val startRefreshIndex = Math.max(0, firstVisibleIndex - 2)
		val endRefreshIndex = Math.min(lastVisibleIndex + 2, currentSections.size - 1)
		if (logger.isEnabled) {
			val tag = if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name
			Log.d(tag, "Attempting to refresh sections at indices: " + startRefreshIndex + " -> " + endRefreshIndex)
		}

		val sectionsToUpdate = ArrayMap<Int, Section>(endRefreshIndex - startRefreshIndex + 1)
		val now = System.currentTimeMillis()
		for (i in startRefreshIndex..endRefreshIndex) {
			val section = currentSections[i]
			val durationSinceLastUpdate = now - section.lastFetchTime
			// we don't refresh sections that were recently refreshed unless they need a refresh
			if (durationSinceLastUpdate > TimeUnit.MINUTES.toMillis(10) || section.isActionRefresh) {
				if (logger.isEnabled) {
					val tag = if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name
					Log.d(tag, "Refreshing " + i + " : " + section.getTitle())
				}
				sectionsToUpdate[i] = section
			} else {
				if (logger.isEnabled) {
					val tag = if (logger === Logger.main) Logger.registry.tag else Logger.registry.tag + ": " + logger.name
					val elapsedTimeMinutes = durationSinceLastUpdate / 1000.0f / 60.0f
					Log.d(tag, "Skipping " + i + " : " + section.getTitle() + " (updated " + elapsedTimeMinutes + " minutes ago)")
				}
			}
		}
		if (!sectionsToUpdate.isEmpty()) {
			// `isExplicit` is passed inverted, so a refresh started by the button sends false, and
			// `refreshLimit` (default 3) is passed through.
			FeedRefresher.refreshSections(sectionsToUpdate.values, !isExplicit, refreshLimit)
		}
	}

	private val filterBarHeightPx: Int
		get() = filterBarHeightDelegate.value.toInt()

	private val grayMediumColor: Int
		get() = grayMediumDelegate.value.toInt()

	private val brandRedColor: Int
		get() = brandRedDelegate.value.toInt()

	private inner class TocAdapter : RecyclerView.Adapter<TocAdapter.TocViewHolder>(), RecyclerDragCallback.ReorderListener {
		override fun onCreateViewHolder(parent: ViewGroup, i: Int): TocViewHolder {
			return TocViewHolder(parent)
		}

		override fun onBindViewHolder(holder: TocViewHolder, position: Int) {
			holder.bind(position)
		}

		override fun getItemCount(): Int {
			return filteredSections.size
		}

		// Moving the same index in both lists is only valid because drags are allowed only while
		// `filteredSections` equals `sections`.
		override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
			val fromPosition = draggedViewHolder.adapterPosition
			val toPosition = hoverOverViewHolder.adapterPosition

			sections.add(toPosition, sections.removeAt(fromPosition))
			filteredSections.add(toPosition, filteredSections.removeAt(fromPosition))
			notifyItemMoved(fromPosition, toPosition)
		}

		override fun onItemDrop(
				from: Int,
				draggedItemViewHolder: RecyclerView.ViewHolder,
				to: Int,
				dropPositionViewHolder: RecyclerView.ViewHolder
		) {
			// A drop back at its starting index writes nothing to the user's list.
			if (from != to) {
				// Adds one when the pinned first section was removed locally, so the index matches
				// the user's full list.
				val fromPosition = if (hideFirstSection) from else from + 1
				val toPosition = if (hideFirstSection) to else to + 1
				val animated = false
				FlipboardManager.instance.user.moveSection(fromPosition, toPosition, animated)
			}
		}

		override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
			// When `hideFirstSection` is true the first tile stays fixed at position 0.
			return allSectionsShown && (!hideFirstSection || viewHolder.adapterPosition > 0)
		}

		override fun onDragStateChanged(state: Int) {
			// Reports true while a drag is in progress and false once it returns to idle.
			sortChangedListener?.invoke(state != ItemTouchHelper.ACTION_STATE_IDLE)
		}

		inner class TocViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
				LayoutInflater.from(parent.context).inflate(R.layout.toc_grid_tile, parent, false)
		) {
			val tile: TocGridTile = itemView as TocGridTile
			private val optionsButton = tile.findViewById<View>(R.id.toc_grid_tile_options)
			private val placeholderResIds = intArrayOf(
					R.color.toc_tile_placeholder_1,
					R.color.toc_tile_placeholder_2,
					R.color.toc_tile_placeholder_3,
					R.color.toc_tile_placeholder_4
			)

			/**
			 * Bound tiles are reused, so the image and placeholder are reset first. The
			 * placeholder cycles through the four colors by position, for example position 6 gets
			 * the third.
			 */
			fun bind(position: Int) {
				// reset the image view
				tile.imageView.reset()
				// pick a placeholder {1,2,3,4}
				tile.setPlaceholderResId(placeholderResIds[position % placeholderResIds.size])

				val section = filteredSections[position]
				tile.setSection(section)
				// click listeners below
				optionsButton.setOnClickListener {
					showOptionsMenu(section, it)
				}
				// Pinned sections get no options button.
				optionsButton.visibility = if (section.isPinned()) View.GONE else View.VISIBLE
			}

			fun showOptionsMenu(section: Section, anchor: View) {
				val menu = ActionMenu(flipboardActivity, anchor)
				val adapterPosition = adapterPosition
				// Position 1 in the user's list is the top target, which is adapter position 1
				// when nothing is hidden and adapter position 0 otherwise; tiles already there get
				// no move item.
				val minPosition = if (hideFirstSection) 2 else 1
				if (allSectionsShown && adapterPosition >= minPosition) { // tile position 0 is 1st tile
					menu.addItem(R.string.action_sheet_move_to_top) {
						// The position is read again when the item is tapped, because the tile may
						// have moved since the menu opened.
						val position = if (hideFirstSection) this@TocViewHolder.adapterPosition else this@TocViewHolder.adapterPosition + 1
						FlipboardManager.instance.user.moveSection(position, 1, false)
					}
				}
				if (!isBriefing) {
					SectionActionSheet.showSectionActionSheet(menu, flipboardActivity, section, UsageEvent.MethodEventData.overflow_menu, "toc", false)
				}
				// Unfollow stays disabled while only one tile remains, counting the kept first
				// section when `hideFirstSection` is true.
				val canUnfollow = sections.size > (if (hideFirstSection) 2 else 1)
				menu.addItem(R.string.unfollow_button, canUnfollow) {
					val dialog = ConfirmDialog()
					dialog.setTitle(R.string.remove_subscription_alert_title)
					dialog.setMessage(StringFormatter.format(flipboardActivity.getString(R.string.remove_subscription_alert_message), section.getTitle()))
					dialog.setPositiveButton(R.string.unfollow_button)
					dialog.setNegativeButton(R.string.cancel_button)
					dialog.setCallback(object : DialogListener() {
						override fun onPositive(dialog: DialogFragment) {
							// Removal happens only after the user confirms in the dialog;
							// `tocSource` records whether this came from the briefing or the
							// regular view.
							FlipboardManager.instance.user.removeSectionAndUnfollow(section, true, tocSource, null, null)
						}
					})
					dialog.show(flipboardActivity, "unfollow_confirmation")
				}
				menu.show()
			}

			init {
				tile.setOnClickListener {
					// The holder is reused, so the section is read from the tile at click time
					// instead of being captured during bind.
					val section = tile.section
					if (section != null) {
						SectionNavigator.create(section).navigate(flipboardActivity, tocSource)
					}
				}
			}
		}
	}

	private class SectionDiffCallback(private val oldList: List<Section>, private val newList: List<Section>, private val detectMoves: Boolean) : DiffUtil.Callback() {
		override fun getOldListSize(): Int {
			return oldList.size
		}

		override fun getNewListSize(): Int {
			return newList.size
		}

		/**
		 * Items are matched by section id; a position outside either list reads as null.
		 */
		override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
			return oldList.getOrNull(oldPosition)?.getSectionId() == newList.getOrNull(newPosition)?.getSectionId()
		}

		override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
			// With detectMoves true, every matched item is reported as changed, so DiffUtil
			// rebinds all kept tiles even when only their order changed.
			return !detectMoves && areItemsTheSame(oldPosition, newPosition)
		}
	}

	companion object {
		private const val HAS_SHOWN_REORDER_HINT = "has_show_rearrange_hint"
	}
}
