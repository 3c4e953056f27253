/*
 * Shows the user's favorite sections in a bottom sheet where they can be dragged into a new order
 * or removed. The constructor starts an asynchronous load of the favorites and wires the
 * RecyclerView, adapter and ItemTouchHelper. When the load arrives, applyFavorites rebuilds the
 * shared favorites list with the cover stories section first and updates the count. The inner
 * adapter both draws that list and serves as the drag listener: onItemMove rearranges the list
 * during a drag, and onItemDrop sends the finished move to FavoritesManager. Call show before
 * anyone can tap a personalize button, because that handler dismisses the dialog that show stores.
 */
package flipboard.gui.board

import android.app.Dialog
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActionMenu
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogListener
import flipboard.gui.dialog.ProgressDialog
import flipboard.gui.drag.RecyclerDragCallback
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.bindTo
import flipboard.util.ViewUtil

class FavoritesReorderDialog(private val activity: FlipboardActivity, private val navMethod: UsageEvent.MethodEventData) {

    /**
     * Inflated once, with no parent; show later attaches it to the bottom sheet.
     */
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView = contentView.findViewById<TextView>(R.id.favorites_reorder_count)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)

    /**
     * Holds the rows as displayed: index 0 is the cover stories section, followed by the loaded
     * favorites. Adapter positions index straight into this list, and drag and remove handlers
     * change it in place.
     */
    private val favorites = mutableListOf<Section>()
    /**
     * Assigned only in show; the personalize click reads it, so reading it before show throws
     * UninitializedPropertyAccessException.
     */
    lateinit private var dialog: Dialog
    private val adapter = ReorderAdapter()
    private val touchHelper: ItemTouchHelper
    /**
     * Set to true by any drop or remove tap; the dismiss listener reports it as the success value
     * of the edit_home event.
     */
    private var reordering = false

    /**
     * A load error is only printed, which leaves the list empty and the count text unset.
     */
    init {
        FavoritesManager.loadFavorites()
                .subscribeOnIo()
                .observeOnMain()
                .subscribe(object : SimpleSubscriber<List<Section>>() {
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                    override fun onNext(t: List<Section>) {
                        applyFavorites(t)
                    }
                })
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        // The adapter is the callback's ReorderListener, so drag permission, moves and drops come
        // back through canDrag, onItemMove and onItemDrop.
        val reorderCallback = RecyclerDragCallback(adapter, layoutManager, false)
        touchHelper = ItemTouchHelper(reorderCallback)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Called for the first load and after each removal or deletion, so it replaces the whole list
     * rather than merging into it.
     */
    private fun applyFavorites(list: List<Section>) {
        favorites.clear()
        val coverStories = FlipboardManager.instance.user.coverStoriesSection
        favorites.add(coverStories)
        favorites.addAll(list)
        adapter.notifyDataSetChanged()
        // Counts from list, not favorites, so the prepended cover stories section is never
        // counted, and dynamic feeds are skipped. For example, 5 loaded sections with 1 dynamic
        // feed and a maximum of 10 format x_of_y with 4 and 10.
        val favoritesCount = list.count { !it.meta.dynamicFeed }
        countView.text = StringFormatter.format(activity.getString(R.string.x_of_y), favoritesCount, ServiceConfig.get().maxFavoritesCount)
    }

    fun show() {
        val bottomSheetDialog = BottomSheetDialog(activity)
        bottomSheetDialog.setContentView(contentView)
        // Runs on every dismissal, including the one the personalize button triggers.
        bottomSheetDialog.setOnDismissListener {
            val event = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
            event.set(UsageEvent.CommonEventData.success, if (reordering) 1 else 0)
            event.set(UsageEvent.CommonEventData.target_id, navMethod)
            event.submit()
        }
        dialog = bottomSheetDialog
        bottomSheetDialog.show()
    }

    private inner class ReorderAdapter : RecyclerView.Adapter<ReorderAdapter.ItemViewHolder>(), RecyclerDragCallback.ReorderListener {

        override fun getItemCount() = favorites.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(parent)

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(favorites[position])
        }

        /**
         * Dragging is allowed only for rows whose latest bind marked them removable.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder) = (viewHolder as ItemViewHolder).isRemovable()

        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = targetViewHolder.adapterPosition
            // Keeps the list in step with the view: removing at from and reinserting at to shifts
            // the items between them by one. For example, [A,B,C,D] moving 1 to 3 becomes
            // [A,C,D,B].
            favorites.add(toPosition, favorites.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onItemDismissed(position: Int) {
        }

        /**
         * The progress dialog stays up until the server call ends, with either success or error,
         * through DismissAction.
         */
        override fun onItemDrop(from: Int, fromViewHolder: RecyclerView.ViewHolder, to: Int, toViewHolder: RecyclerView.ViewHolder) {
            val progressDialog = ProgressDialog().apply { setMessage(R.string.reordering_process) }
            progressDialog.show(activity, "reordering")
            reordering = true

            // Positions are sent relative to the sections the user can reorder
            val editableFavorites = favorites.filter { !it.meta.dynamicFeed && !it.isSystemSection }
            // favorites already reflects the drag here because onItemMove rearranged it, so the
            // dragged section sits at to and the order before the drag is rebuilt for oldIndex.
            val draggedSection = favorites[to]
            // Undoes the move on a copy: it removes the item now at to and reinserts it at from.
            // For example, [A,C,D,B] with from=1 and to=3 gives [A,B,C,D] again.
            val orderBeforeDrag = favorites.toMutableList().apply { add(from, removeAt(to)) }
            // Both indexes count only editable sections, so a non-editable row shifts no
            // positions. If A above were non-editable, B would move from index 0 to index 2.
            val oldIndex = orderBeforeDrag.filter { !it.meta.dynamicFeed && !it.isSystemSection }.indexOf(draggedSection)
            val newIndex = editableFavorites.indexOf(draggedSection)

            // bindTo ties the subscription to the activity. On failure, the user sees an error
            // dialog.
            FavoritesManager.moveFavorite2(oldIndex, newIndex)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnTerminate(DismissAction(progressDialog))
                    .bindTo(activity)
                    .subscribe(object : EmptySubscriber<List<Section>>() {
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                            val confirmDialog = ConfirmDialog().apply {
                                setTitle(R.string.compose_upload_failed_title)
                                setMessage(R.string.please_try_again_later)
                            }
                            confirmDialog.show(activity, "error")
                        }
                    })
        }

        /**
         * Closes the progress dialog opened in onItemDrop.
         */
        private inner class DismissAction(private val progressDialog: ProgressDialog) : rx.functions.Action0 {
            override fun call() {
                progressDialog.dismiss()
            }
        }

        /**
         * Each row is a FavoritesReorderItemView that fills the width and has the fixed height
         * from the favorites_reorder_item_height dimension.
         */
        inner class ItemViewHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {
            private val reorderItemView = itemView as FavoritesReorderItemView
            /**
             * Recomputed on every bind because holders are recycled across sections; canDrag reads
             * it through isRemovable.
             */
            private var removable = true

            init {
                val itemHeight = itemView.context.resources.getDimensionPixelOffset(
                        R.dimen.favorites_reorder_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
            }

            fun isRemovable() = removable

            fun bind(section: Section) {
                // System sections and dynamic feeds get neither the remove button nor the drag
                // handle, so they can't be removed or moved.
                removable = !section.isSystemSection && !section.meta.dynamicFeed
                reorderItemView.removeButton.visibility = if (removable) View.VISIBLE else View.GONE
                reorderItemView.reorderHandleView.visibility = if (removable) View.VISIBLE else View.GONE

                // Only non-private user magazines get the title icon, the personalize button and
                // the two-choice remove menu.
                val isUserMagazine = section.isUserMagazine && !section.isPrivate
                reorderItemView.titleIconView.visibility = if (isUserMagazine) View.VISIBLE else View.GONE
                reorderItemView.personalizeButton.visibility = if (isUserMagazine) View.VISIBLE else View.GONE
                reorderItemView.titleTextView.text = section.title
                val coverItem = section.coverItem
                val image = coverItem?.availableImage
                // Sections with no cover image fall back to the configured default magazine image.
                if (image != null) {
                    ImageManager.with(activity).load(image).fit().into(reorderItemView.itemImageView)
                } else {
                    ImageManager.with(activity).load(ServiceConfig.get().defaultMagazineImageURLString).fit().into(reorderItemView.itemImageView)
                }

                // Listeners are set again on each bind, so they capture this holder's current
                // section and replace those from a previously bound section.
                reorderItemView.personalizeButton.setOnClickListener {
                    dialog.dismiss()
                    showSectionSheet(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
                }
                reorderItemView.removeButton.setOnClickListener {
                    // Set before any confirmation, so a remove that the user then cancels still
                    // reports success in the edit_home event.
                    reordering = true
                    if (isUserMagazine) {
                        val actionMenu = ActionMenu(activity, it)
                        actionMenu.addTitledItem(activity.getString(R.string.action_sheet_remove_from_home)) {
                            confirmRemove(section)
                        }
                        actionMenu.addTitledItem(activity.getString(R.string.action_sheet_delete_section)) {
                            // The deletion callback receives the new favorites and rebuilds the
                            // rows through applyFavorites.
                            showDeleteSectionDialog(section, activity, section.remoteId, navMethod, "edit_home") { newItems ->
                                applyFavorites(newItems)
                            }
                        }
                        actionMenu.show()
                    } else {
                        confirmRemove(section)
                    }
                }

                // A press on the handle starts the drag right away, without waiting for a long
                // press; returning false leaves the event unconsumed.
                reorderItemView.reorderHandleView.setOnTouchListener { _, event: MotionEvent ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(this@ItemViewHolder)
                    }
                    false
                }
            }

            private fun confirmRemove(section: Section) {
                val confirmDialog = ConfirmDialog()
                confirmDialog.setTitle(ViewUtil.getActivity(itemView).resources.getString(R.string.action_sheet_remove_from_home))
                confirmDialog.setPositiveButton(R.string.remove_button)
                confirmDialog.setNegativeButton(R.string.cancel_button)
                confirmDialog.setCallback(object : DialogListener() {
                    override fun onPositive(dialog: DialogFragment) {
                        // A successful removal logs remove_from_home with 1 and rebuilds the rows
                        // from the returned favorites; an error logs it with 0 and leaves the rows
                        // unchanged.
                        FavoritesManager.removeFavorites(listOf(section), "carousel")
                                .subscribeOnIo()
                                .observeOnMain()
                                .bindTo(ViewUtil.getActivity(itemView))
                                .doOnNext { modifiedFavoritesList ->
                                    BoardSectionActions.logSectionEditEvent(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                    applyFavorites(modifiedFavoritesList)
                                }
                                .doOnError {
                                    BoardSectionActions.logSectionEditEvent(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 0)
                                }
                                .subscribe(EmptySubscriber<List<Section>>())
                    }
                })
                confirmDialog.show(ViewUtil.getActivity(itemView), "remove_from_home")
            }

        }
    }

}
