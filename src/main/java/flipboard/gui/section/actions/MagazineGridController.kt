/*
 * Shows the user's magazines, contributor magazines and boards in a two-column RecyclerView grid,
 * with full-width header rows between the groups. Callers fill it through setMagazines (no
 * headers, not edit mode) or through setMagazineData and refresh (edit mode, grouped). The shared
 * items list is what the inner adapter reads, and each change to it is followed by a notify call
 * on the adapter. While the view is attached, board-removed and boards-changed events from the
 * current user update the board entries, and removals report the new board count through
 * countChangedCallback. In edit mode, magazines the user authored can be moved by drag or by the
 * menu's move-to-top, and each move is also sent to the server.
 */
package flipboard.gui.section.actions

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActionMenu
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineTileView
import flipboard.gui.bindView
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.showSectionActions
import flipboard.gui.board.showSectionSheet
import flipboard.gui.drag.RecyclerDragCallback
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.gui.section.confirmRemoveSelfFromContributors
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager.ServiceEventType
import flipboard.toolbox.StringFormatter as Format
import flipboard.toolbox.background
import flipboard.toolbox.mainThread
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ViewUtil

/**
 * menuEnabled is handed to every tile on bind, and countChangedCallback receives the board count
 * after each board removal.
 */
class MagazineGridController(magazineRecyclerView: RecyclerView, enableDrag: Boolean, private val menuEnabled: Boolean, private val countChangedCallback: ((Int) -> Unit)?) {
    private val recyclerView: RecyclerView = magazineRecyclerView
    private val adapter: MagazineGridAdapter = MagazineGridAdapter()
    private val items: MutableList<MagazineGridItem> = mutableListOf()
    private val activity: FlipboardActivity = ViewUtil.getActivity(magazineRecyclerView)
    /**
     * Set to false by setMagazines and to true by setMagazineData; it decides through canMoveToTop
     * whether tiles can be dragged or moved to the top, and it is passed to each tile on bind.
     */
    private var isEditMode: Boolean = false
    /**
     * Set to the board list size in setMagazineData only when that list has entries, then lowered
     * by one for each removed board.
     */
    private var boardCount: Int = 0
    var listener: ItemActionListener? = null

    init {
        // Two columns; the spacing decoration below is built with the same span count of 2.
        val gridLayoutManager = GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.addItemDecoration(GridSpacingItemDecoration(recyclerView.context, 2))
        recyclerView.adapter = adapter

        // A header row takes both spans, so the tiles after it always start on a fresh row.
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // header rows (view type 0) span both columns
                return if (adapter.getItemViewType(position) == 0) 2 else 1
            }
        })

        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // The subscription is made each time the grid attaches, and its lifetime is tied
                // to recyclerView through ViewUtil.bindTo. Events are moved to the main thread
                // before items is changed, because the adapter reads items there.
                ViewUtil.bindTo(FlipboardManager.instance.currentUser.sectionEvents
                        .eventsFor(ServiceEventType.BOARD_REMOVED, ServiceEventType.BOARDS_CHANGED), recyclerView)
                        .mainThread()
                        .doOnNext {
                            when (it.message) {
                                ServiceEventType.BOARD_REMOVED -> {
                                    removeBoardSection(it.section)
                                }

                                ServiceEventType.BOARDS_CHANGED -> {
                                    refreshBoardItem(it.section)
                                }

                                else -> {
                                    // Ignore
                                }
                            }
                        }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(view: View) {
            }
        })

        // The adapter acts as the drag callback's ReorderListener, so it decides through canDrag
        // which items may move and receives each move and drop.
        if (enableDrag) {
            val callback = RecyclerDragCallback(adapter, gridLayoutManager, true)
            ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
        }
    }

    /**
     * A null list leaves the grid empty; no header rows are added in this mode.
     */
    fun setMagazines(magazineList: List<Magazine>?) {
        isEditMode = false
        items.clear()
        magazineList?.forEach {
            items.add(MagazineGridItem.MagazineTile(it))
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * A header is added only when items already hold something before it. For example, with no own
     * magazines, 2 contributor magazines and 3 boards, the result is 2 tiles, a smart magazines
     * header and 3 boards, 6 items in all, with no contributor header.
     */
    fun setMagazineData(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>, boardList: List<TocSection>) {
        isEditMode = true
        items.clear()
        magazineList.forEach {
            items.add(MagazineGridItem.MagazineTile(it))
        }

        if (contributorMagazineList.isNotEmpty()) {
            if (items.size > 0) {
                items.add(MagazineGridItem.HeaderRow(FlipboardManager.instance.resources2.getString(R.string.contributor_magazines_title)))
            }

            contributorMagazineList.forEach { magazine ->
                items.add(MagazineGridItem.MagazineTile(magazine))
            }
        }

        if (boardList.isNotEmpty()) {
            boardCount = boardList.size
            if (items.size > 0) {
                items.add(MagazineGridItem.HeaderRow(FlipboardManager.instance.resources2.getString(R.string.smart_magazines_title)))
            }

            boardList.forEach { section ->
                items.add(MagazineGridItem.BoardItem(section))
            }
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Loads the user's magazines, contributor magazines and boards again and shows them; the boards
     * that fail to load are left out.
     */
    fun refresh() {
        val user = FlipboardManager.instance.currentUser
        val boardsCollector = flipboard.gui.board.BoardsCollector()
        // The user is read before the fetch, but its magazine lists are read only inside
        // doOnTerminate. doOnTerminate runs after either completion or error, so the grid is
        // rebuilt in both cases with whatever boards the collector holds by then.
        FlipboardManager.instance.flapClient.fetchAllBoards().background().mainThread().doOnNext(boardsCollector)
                .doOnTerminate { setMagazineData(user.magazines, user.contributorMagazines, boardsCollector.result) }
                .subscribe(SimpleSubscriber())
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    /**
     * Scrolls to the first tile or board whose remoteid matches. The return ends the whole method
     * at that match, and with no match nothing scrolls.
     */
    fun scrollToMagazine(remoteId: String) {
        items.forEachIndexed { index, magazineItem ->
            when (magazineItem) {
                is MagazineGridItem.MagazineTile -> {
                    if (magazineItem.magazine.remoteid == remoteId) {
                        recyclerView.smoothScrollToPosition(index)
                        return
                    }
                }

                is MagazineGridItem.BoardItem -> {
                    if (magazineItem.board.remoteid == remoteId) {
                        recyclerView.smoothScrollToPosition(index)
                        return
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Does nothing when the section or its remoteId is null, or when no board item matches; only
     * the first matching board is removed.
     */
    private fun removeBoardSection(section: Section?) {
        section?.remoteId?.let { remoteId ->
            items.firstOrNull { it is MagazineGridItem.BoardItem && it.board.remoteid == remoteId }?.let { magazineItem ->
                items.remove(magazineItem)
                adapter.notifyDataSetChanged()
                // The count stays at zero or above; for example, a count of 0 stays 0 rather than
                // becoming -1.
                boardCount = (boardCount - 1).coerceAtLeast(0)
                countChangedCallback?.invoke(boardCount)
            }
        }
    }

    private fun refreshBoardItem(section: Section) {
        // Fetches the board on a background thread and applies it on the main thread. An empty
        // result list leaves the item untouched. The item is looked up only after the response
        // arrives, so its index reflects any moves made in between.
        FlipboardManager.instance.flapClient2.api.getBoardInfo(section.boardId).background().mainThread().doOnNext {
            val board = it.results.firstOrNull() ?: return@doOnNext
            val item = items.firstOrNull { item -> item is MagazineGridItem.BoardItem && item.board.remoteid == section.remoteId }
            val itemIndex = items.indexOf(item)
            if (item != null) {
                items[itemIndex] = MagazineGridItem.BoardItem(board)
                adapter.notifyDataSetChanged()
            }
        }.subscribe(SimpleSubscriber())
    }

    /**
     * Only magazine tiles and boards reach the listener; header rows and a missing listener are
     * ignored.
     */
    private fun notifyListener(magazineGridItem: MagazineGridItem) {
        listener?.let { listener ->
            when (magazineGridItem) {
                is MagazineGridItem.MagazineTile, is MagazineGridItem.BoardItem -> {
                    listener.onItemSelected(magazineGridItem)
                }

                else -> {}
            }
        }
    }

    /**
     * Builds the menu entries that fit the item's type and then shows the menu in every case. The
     * position is the adapter position at the moment of the click.
     */
    private fun showItemMenu(magazineGridItem: MagazineGridItem, position: Int, view: View) {
        val actionMenu = ActionMenu(activity, view)
        when (magazineGridItem) {
            is MagazineGridItem.MagazineTile -> {
                val magazine = magazineGridItem.magazine
                // move to top
                if (canMoveToTop(magazineGridItem) && position != 0) {
                    actionMenu.addItem(R.string.action_sheet_move_to_top) {
                        // The list is changed before notifyItemMoved so the adapter sees the new
                        // order. The server call then sends a null anchor, the same value
                        // onItemDrop sends for a drop at position 0.
                        items.add(0, items.removeAt(position))
                        adapter.notifyItemMoved(position, 0)
                        FlipboardManager.instance.flapClient2.api.moveMagazine(magazine.magazineTarget, null)
                                .background()
                                .subscribe(SimpleSubscriber())
                    }
                }

                // edit
                val section = FlipboardManager.instance.currentUser.getOrCreateSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, false)
                // Editing is offered only when the current user is the magazine's author.
                if (FlipboardManager.instance.currentUser.userId == magazine.author.userid) { // user-created, can be edited
                    Format.format(activity.getString(R.string.action_sheet_edit_section_format), magazine.title).let {
                        actionMenu.addTitledItem(it) {
                            BoardSectionActions.showMagazineEditMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile")
                        }
                    }
                }

                // A contributor who is not the author can stop contributing; the confirmation
                // looks for them among the contributors the magazine's feed names.
                if (FlipboardManager.instance.currentUser.userId != magazine.author.userid && FlipboardManager.instance.currentUser.isContributorMagazine(magazine.magazineTarget)) {
                    actionMenu.addItem(R.string.action_sheet_remove_self_from_contributors) {
                        // The listener for the first Finished event is attached before the refresh
                        // starts, so the event cannot pass unseen. The confirmation then opens on
                        // the main thread once the feed has loaded.
                        section.itemEventBus.events().filter { it is Section.ItemEvent.Finished }.first().mainThread().subscribe { confirmRemoveSelfFromContributors(activity, section) }
                        FeedRefresher.refreshSectionWithLimit(section, true)
                    }
                }

                SectionActionSheet.showSectionActionSheet(actionMenu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
            }

            is MagazineGridItem.BoardItem -> {
                val section = magazineGridItem.board
                // A board with no boardId adds no entries, and the menu is shown without them.
                section.boardId?.let {
                    // When the user has no section with this remoteid, a new Section is built from
                    // the TocSection and its feed type is set to board.
                    val findSection = FlipboardManager.instance.currentUser.findSection(section.remoteid) ?: Section(section).apply { this.tocSection.setFeedType(Section.TYPE_BOARD) }

                    // edit
                    if (section.rootTopic == null) { // user-created, can be edited
                        Format.format(activity.getString(R.string.action_sheet_edit_section_format), section.title).let {
                            actionMenu.addTitledItem(it) {
                                showSectionActions(activity, findSection, UsageEvent.MethodEventData.overflow_menu, "profile")
                            }
                        }
                    } else {
                        actionMenu.addItem(R.string.magazine_menu_personalize) {
                            showSectionSheet(activity, findSection, UsageEvent.MethodEventData.overflow_menu, "profile")
                        }
                    }

                    SectionActionSheet.showSectionActionSheet(actionMenu, activity, findSection, UsageEvent.MethodEventData.overflow_menu, "profile")
                }
            }

            else -> {}
        }

        actionMenu.show()
    }

    private fun canMoveToTop(magazineGridItem: MagazineGridItem): Boolean {
        // True only in edit mode, for a magazine tile whose author is the current user. Board
        // items and header rows are always false.
        return isEditMode && magazineGridItem is MagazineGridItem.MagazineTile && magazineGridItem.magazine.author.userid == FlipboardManager.instance.currentUser.userId
    }

    /**
     * Listen for click events or item actions.
     */
    interface ItemActionListener {
        /**
         * Called when a grid item is selected.
         *
         * @param magazineGridItem the [MagazineGridItem] that was selected.
         */
        fun onItemSelected(magazineGridItem: MagazineGridItem)
    }

    private inner class MagazineGridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerDragCallback.ReorderListener {

        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            // Uses the same rule as move-to-top, so only the user's own magazines in edit mode can
            // be dragged.
            return canMoveToTop(items[viewHolder.adapterPosition])
        }

        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val draggedPosition = draggedViewHolder.adapterPosition
            val dropPosition = hoverOverViewHolder.adapterPosition
            // For example, dragging from 3 over 1 removes the item at 3 and inserts it at 1, which
            // shifts the old items 1 and 2 down by one.
            items.add(dropPosition, items.removeAt(draggedPosition))
            notifyItemMoved(draggedPosition, dropPosition)
        }

        override fun onItemDismissed(position: Int) {
        }

        override fun onItemDrop(flags: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            // Both reads cast to MagazineTile, so the dragged item and the item just before the
            // drop position must be tiles. The anchor is that earlier item; for example, a drop at
            // 2 anchors on item 1, while a drop at 0 sends null.
            val draggedMagazine = (items[draggedItemViewHolder.adapterPosition] as MagazineGridItem.MagazineTile).magazine.magazineTarget
            val anchorMagazine = if (dropPosition == 0) null else (items[dropPosition - 1] as MagazineGridItem.MagazineTile).magazine.magazineTarget
            FlipboardManager.instance.flapClient2.api.moveMagazine(draggedMagazine, anchorMagazine).background().subscribe(SimpleSubscriber())
        }

        override fun getItemViewType(position: Int): Int {
            // The item's own viewType is used; 0 marks a header row, which both the span lookup
            // and onCreateViewHolder rely on.
            return items[position].viewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // view type 0 is a header row, all others are tiles
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                else -> MagazineTileViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is MagazineTileViewHolder -> {
                    holder.bind(items[position], position)
                }
                is HeaderViewHolder -> {
                    holder.bind(items[position] as MagazineGridItem.HeaderRow)
                }
            }
        }

        override fun getItemCount() = items.size

        private inner class MagazineTileViewHolder(container: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(container.context)) {
            private val tileView = itemView as MagazineTileView
            /**
             * Set in bind, which the adapter always calls before the tile can be shown and
             * clicked.
             */
            private lateinit var magazineGridItem: MagazineGridItem
            private val actionMenuView: View by bindView(R.id.magazine_tile_options)

            init {
                tileView.setOnClickListener {
                    notifyListener(magazineGridItem)
                }

                actionMenuView.setOnClickListener {
                    // The NO_POSITION check skips the menu while the holder has no adapter
                    // position, such as during a removal.
                    if (adapterPosition != RecyclerView.NO_POSITION) showItemMenu(magazineGridItem, adapterPosition, actionMenuView)
                }
            }

            fun bind(magazineGridItem: MagazineGridItem, position: Int) {
                this.magazineGridItem = magazineGridItem
                val gradients = SectionActionSheet.tilePlaceholderIds
                // Placeholders cycle by grid position; with 3 of them, position 4 takes index 1.
                val placeholderId = gradients[position % gradients.size]
                tileView.bindGridItem(magazineGridItem, isEditMode, menuEnabled, placeholderId)
            }
        }

        private inner class HeaderViewHolder(container: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(container.context).inflate(R.layout.magazine_grid_header, container, false)) {
            private val headerTextView: TextView by bindView(R.id.magazine_grid_header_text)

            fun bind(headerRow: MagazineGridItem.HeaderRow) {
                headerTextView.text = headerRow.title
            }
        }
    }
}
