/*
 * Builds a vertical list for picking the magazine or group that content is flipped into, leaving
 * out any entry whose remoteid equals remoteId. At construction the shared items list gets a
 * header, the user's magazines and a create-magazine row. Once the community-groups request
 * answers on the main thread, a groups header and the groups are appended. The adapter turns each
 * item's type into one of three view holders. Tapping a magazine row calls flipInTo, but a
 * community feed may first require finishing sign-in or confirming an email.
 */
package flipboard.gui

import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.ActivityLifecycleHelper
import flipboard.service.FlipboardManager
import flipboard.toolbox.colorOf
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.resolveColor
import flipboard.toolbox.observeOnMain as toMain
import flipboard.util.AccountSignIn
import flipboard.util.ImageManager
import flipboard.util.bindTo
import flipboard.util.ViewUtil
import rx.schedulers.Schedulers

/**
 * remoteId names the item to hide from the list and is handed to the create row; flipInTo receives
 * the tapped magazine.
 */
class FlipUIPresenter(private val activity: FlipboardActivity, remoteId: String?,
                      private val flipInTo: (Magazine) -> Unit) {
    /**
     * Must be declared before contentView, because contentView's initializer reads it and
     * properties initialize in textual order.
     */
    private val adapter = MagazineAdapter()

    val contentView: RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ViewUtil.getActivity(this), LinearLayoutManager.VERTICAL, false)
        adapter = this@FlipUIPresenter.adapter
    }

    /**
     * Read-only list reassigned with +=, so each append builds a new list; the adapter reads it by
     * position, so every change is followed by notifyDataSetChanged.
     */
    private var items: List<FlipUIItemView> = emptyList()

    init {
        // Row order is header, magazines, create row; for example, three magazines with one
        // matching remoteId yield four rows.
        items += mutableListOf<FlipUIItemView>().apply {
            val string = activity.resources.getString(R.string.magazines)
            add(FlipUIItemView.FlipUIHeader(string))
            addAll(FlipboardManager.instance.user.allMagazines
                    .filter { it.remoteid != remoteId }
                    .map { FlipUIItemView.FlipUIItem(it) })
            add(FlipUIItemView.FlipUICreateMagazine(remoteId))
        }
        adapter.notifyDataSetChanged()

        // The request runs on the io scheduler, but results are switched to the main thread so
        // items and the adapter are only touched there.
        FlipboardManager.instance.flapClient.api
                .getUserCommunityGroups(FlipboardManager.instance.user.userId)
                .subscribeOn(Schedulers.io())
                .bindTo(contentView)
                .toMain()
                .doOnNext { result ->
                    val groups = result.communities?.filter { it.remoteid != remoteId }
                    // A null or, after filtering, empty result adds nothing, not even the groups
                    // header; otherwise groups land after the create row.
                    if (groups != null && !groups.isEmpty()) {
                        items += mutableListOf<FlipUIItemView>().apply {
                            add(FlipUIItemView.FlipUIHeader(activity.resources.getString(R.string.profile_metric_groups_plural).toUpperCase()))
                            addAll(groups.map { FlipUIItemView.FlipUIItem(it) })
                        }
                        adapter.notifyDataSetChanged()
                    }
                }
                .subscribe(EmptySubscriber<CommunityListResult>())
    }

    /**
     * The type codes 0, 1 and 2 must match the cases in onCreateViewHolder.
     */
    private sealed class FlipUIItemView(val type: Int) {
        class FlipUIHeader(val title: String) : FlipUIItemView(0)
        class FlipUICreateMagazine(val remoteId: String?) : FlipUIItemView(1)
        class FlipUIItem(val magazine: Magazine) : FlipUIItemView(2)
    }

    private class HeaderViewHolder(parent: ViewGroup):
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_header, parent, false)) {
        private val headerTextView: TextView by bindView(R.id.flip_ui_header_text)

        fun bind(header: FlipUIItemView.FlipUIHeader) {
            headerTextView.text = header.title
        }
    }

    private class MagazineViewHolder(parent: ViewGroup, private val flipInTo: (Magazine) -> Unit):
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {
        private val titleTextView: TextView by bindView(R.id.flip_ui_item_title)
        private val descriptionTextView: TextView by bindView(R.id.flip_ui_item_description)
        private val backgroundImageView: ImageView by bindView(R.id.flip_ui_item_image)

        /**
         * Runs again each time a holder is reused, so the click listener is replaced to capture
         * the current magazine.
         */
        fun bind(flipUIItem: FlipUIItemView.FlipUIItem) {
            val activity = ViewUtil.getActivity(itemView)
            val magazine = flipUIItem.magazine
            titleTextView.text = magazine.title
            // The description shows the visibility value's string form, not a text field.
            descriptionTextView.text = magazine.magazineVisibility.toString()
            backgroundImageView.setBackgroundColor(activity.colorOf(R.color.brand_red_dark))
            ImageManager.with(activity).load(magazine.image).into(backgroundImageView)

            itemView.setOnClickListener {
                // Only community feeds are gated: a pending sign-in redirects and stops, and an
                // unconfirmed email on the flipboard account shows the confirmation prompt; with
                // no such account the flip proceeds.
                if (magazine.feedType == "community") {
                    val user = FlipboardManager.instance.user
                    val account = user.getAccountForService("flipboard")
                    val service = account?.userService
                    if (AccountSignIn.hasPendingAccount()) {
                        ActivityLifecycleHelper.flip(activity, "flip")
                        return@setOnClickListener
                    }
                    if (service != null && !service.confirmedEmail) {
                        ActivityLifecycleHelper.showConfirmEmail(activity, magazine.remoteid, magazine.title, service.email, "flip", "flip_ui")
                        return@setOnClickListener
                    }
                }
                flipInTo(magazine)
            }
        }
    }

    private inner class MagazineAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The casts hold because each holder was created from the same item's type via
         * getItemViewType.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> holder.bind(items[position] as FlipUIItemView.FlipUIHeader)
                is MagazineViewHolder -> holder.bind(items[position] as FlipUIItemView.FlipUIItem)
                is CreateMagazineViewHolder -> holder.bind(items[position] as FlipUIItemView.FlipUICreateMagazine)
            }
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        /**
         * Type 2 and any unknown value fall to the magazine holder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                1 -> CreateMagazineViewHolder(parent)
                else -> MagazineViewHolder(parent, flipInTo)
            }
        }
    }

    /**
     * Shares the magazine row layout but fills icon and text once in init, since they never depend
     * on the item.
     */
    private class CreateMagazineViewHolder(parent: ViewGroup):
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {
        private val titleTextView: TextView by bindView(R.id.flip_ui_item_title)
        private val descriptionTextView: TextView by bindView(R.id.flip_ui_item_description)
        private val imageView: ImageView by bindView(R.id.flip_ui_item_image)
        /**
         * Holds the remoteId from bind and stays null until bind runs.
         */
        private var title: String? = null

        init {
            val activity = ViewUtil.getActivity(itemView)
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_badge_add))
            imageView.setColorFilter(activity.resolveColor(R.color.brand_red))
            imageView.setBackgroundResource(R.drawable.create_magazine_background)
            titleTextView.text = activity.getString(R.string.create_new_magazine)
            descriptionTextView.text = activity.getString(R.string.make_a_magazine_for_collecting_title)

            // title is read when clicked, so the last bound remoteId is what gets passed.
            itemView.setOnClickListener { CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Magazine, false, "flip_ui", 2732, title) }
        }

        fun bind(magazineCreateItem: FlipUIItemView.FlipUICreateMagazine) {
            title = magazineCreateItem.remoteId
        }
    }

    companion object
}
