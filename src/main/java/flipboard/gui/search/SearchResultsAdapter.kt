/*
 * Shows search results in a RecyclerView. Each SearchListItem reports a view type number, the
 * adapter maps that number to a view holder, and the holder binds the row and sends clicks to the
 * callbacks given to the constructor. The item list is replaced as a whole by setItems, grown at
 * the end by appendItems, or has one row swapped for several by insertMoreItems. Each of these
 * sends a matching notify call so RecyclerView can rebind or animate. Story rows ask for the next
 * page through reachEndOfList when the last row is bound.
 */
package flipboard.gui.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.MetricFormatter
import flipboard.gui.section.ItemOpener
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.toolbox.ColorFilters as ColorUtil
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.resolveColor
import flipboard.toolbox.ObservableHelper.setTextOrHide
import flipboard.util.ImageManager
import flipboard.util.ViewUtil
import java.util.Locale

/**
 * The constructor callbacks carry the click and paging events out of the adapter. seeMoreSearch
 * gets a query, a source and a position. seeMoreSocial gets a source and a position. onItemClicked
 * gets a position and the clicked result.
 */
class SearchResultsAdapter(private val seeMoreSearch: (String, String, Int) -> Unit,
                           private val seeMoreNavigate: (String) -> Unit,
                           private val seeMoreSocial: (String, Int) -> Unit,
                           private val onItemClicked: (Int, SearchResultItem) -> Unit,
                           private val onSocialMoreItemClicked: (String) -> Unit,
                           private val reachEndOfList: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Never changed in place: each update assigns a new list, and setItems keeps the caller's list
     * itself.
     */
    private var items: List<SearchListItem> = emptyList()

    /**
     * View type numbers not listed here, 2 and 7 included, fall to the general holder. Rows with
     * such types must therefore be GeneralResultItem, because onBindViewHolder casts them to it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> SearchTopicTagViewHolder(parent)
        1 -> SearchMagazineViewHolder(parent)
        3 -> SearchMoreViewHolder(parent)
        4 -> SearchMoreNavigateViewHolder(parent)
        5 -> SearchHeaderViewHolder(parent)
        6 -> SearchNoResultsViewHolder(parent)
        8 -> SearchLoadingViewHolder(parent)
        9 -> SearchStoryViewHolder(parent)
        10 -> SearchFetchingViewHolder(parent)
        else -> SearchGeneralViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The holder's class picks the cast, so the item at each position must have the class that
        // matches its viewType. Loading, no-results and fetching holders have no bind and fall
        // through with nothing to do.
        when (holder) {
            is SearchHeaderViewHolder -> holder.bind(item as HeaderResultItem)
            is SearchMoreViewHolder -> holder.bind(item as MoreResultItem, position)
            is SearchMoreNavigateViewHolder -> holder.bind(item as MoreNavigateResultItem)
            is SearchTopicTagViewHolder -> holder.bind(item as SearchResultRow, position)
            is SearchMagazineViewHolder -> holder.bind(item as MagazineResultItem, position)
            is SearchStoryViewHolder -> holder.bind(item as SearchStoryItem, position)
            is SearchGeneralViewHolder -> holder.bind(item as GeneralResultItem, position)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The row decides its own layout; onCreateViewHolder turns this number into a holder.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType()

    /** Replaces the item at [position] with [moreItems]. */
    fun insertMoreItems(moreItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        // Example: with 5 rows, position 2 and 3 new rows, take(2) keeps rows 0 and 1. The 3 new
        // rows follow. takeLast(5 - 3 = 2) keeps rows 3 and 4, giving 7 rows. position must be a
        // valid index, or takeLast gets a negative count.
        val newItems = mutableListOf<SearchListItem>()
        newItems.addAll(items.take(position))
        newItems.addAll(moreItems)
        newItems.addAll(items.takeLast(itemCount - (position + 1)))
        items = newItems
        // One removal at position plus a range insert there, so only the expanded row animates.
        // The returned list lets the caller track the new contents.
        notifyItemRemoved(position)
        notifyItemRangeInserted(position, moreItems.size)
        return items
    }

    fun setItems(resultItems: List<SearchListItem>) {
        items = resultItems
        // Every visible row is rebound, with no item animations.
        notifyDataSetChanged()
    }

    fun appendItems(addedItems: List<SearchListItem>): List<SearchListItem> {
        // Read before items is replaced, because itemCount reads items.size. Example: 10 rows plus
        // 4 added gives notifyItemRangeInserted(10, 4).
        val currentCount = itemCount
        items = mutableListOf<SearchListItem>().apply {
            addAll(items)
            addAll(addedItems)
        }
        notifyItemRangeInserted(currentCount, addedItems.size)
        return items
    }

    /**
     * Not inner, since it uses no adapter callbacks; headers take no clicks.
     */
    private class SearchHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_header_item, parent, false)) {
        private val titleView: TextView = itemView.findViewById(R.id.search_result_header_title)
        private val separatorView: View = itemView.findViewById(R.id.search_result_header_separator)

        fun bind(headerItem: HeaderResultItem) {
            // The header is upper-cased in the device's default locale.
            titleView.text = headerItem.title().uppercase(Locale.getDefault())
            separatorView.visibility = if (headerItem.separatorVisible()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Inner so its click listener can reach the adapter callbacks. The listener is set once per
     * holder and reads whichever moreItem was bound last, so a recycled holder acts on its current
     * row.
     */
    private inner class SearchMoreViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val textView: TextView = itemView.findViewById(R.id.search_result_more_item_text)
        private var moreItem: MoreResultItem? = null

        init {
            itemView.setOnClickListener {
                // A click before the first bind, or on a row already removed, does nothing.
                if (adapterPosition != RecyclerView.NO_POSITION) moreItem?.let { moreResultItem ->
                    if (moreResultItem.isSocial()) {
                        // Social rows report the source and the current adapter position first.
                        // Then they pass nextSourceKey to onSocialMoreItemClicked, but only when
                        // the key is non-null.
                        seeMoreSocial(moreResultItem.source(), adapterPosition)
                        moreResultItem.nextSourceKey()?.let {
                            onSocialMoreItemClicked(it)
                        }
                    } else {
                        seeMoreSearch(moreResultItem.query(), moreResultItem.source(), adapterPosition)
                    }
                }
            }
        }

        fun bind(moreItem: MoreResultItem, position: Int) {
            this.moreItem = moreItem
            // Social rows show their label as is, while other rows wrap it in the see-all string.
            val text = if (moreItem.isSocial()) moreItem.label() else StringFormatter.format(itemView.context.resources.getString(R.string.see_all_search_results), moreItem.label())
            textView.text = text
        }
    }

    private inner class SearchMoreNavigateViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val textView: TextView = itemView.findViewById(R.id.search_result_more_item_text)
        private var moreItem: MoreNavigateResultItem? = null

        init {
            itemView.setOnClickListener {
                // Only the bound navigate URL is used, so the row's position plays no part.
                moreItem?.let { seeMoreNavigate(it.navigateUrl()) }
            }
        }

        fun bind(moreItem: MoreNavigateResultItem) {
            this.moreItem = moreItem

            textView.text = StringFormatter.format(itemView.context.resources.getString(R.string.see_all_search_results), moreItem.label())
        }
    }

    private class SearchLoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_loading_view, parent, false)) {
        init {
            itemView.findViewById<FLBusyView>(R.id.search_result_loading_spinner).apply {
                // The spinner is tinted brand red once, when the holder is created; the row binds
                // no data.
                indeterminateDrawable.colorFilter = ColorUtil.create(parent.context, R.color.brand_red)
                visibility = View.VISIBLE
            }

        }
    }

    /**
     * A fixed layout with no data and no click handling.
     */
    private class SearchNoResultsViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_no_results_item, parent, false))

    private inner class SearchTopicTagViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_topic_item, parent, false)) {
        private val topicView = itemView.findViewById<TopicTagView>(R.id.search_result_topic_tag)
        private var searchResultItem: SearchResultItem? = null

        init {
            itemView.setOnClickListener {
                searchResultItem?.let {
                    // Reports the holder's current adapter position, not the position passed to
                    // bind.
                    onItemClicked(adapterPosition, it)
                }
            }
        }

        fun bind(topicTagItem: SearchResultRow, position: Int) {
            this.searchResultItem = topicTagItem.searchResultItem
            topicView.setTopicText(topicTagItem.searchResultItem.title)
        }
    }

    private inner class SearchMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_magazine_item, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_magazine_image_view)
        private val titleView = itemView.findViewById<TextView>(R.id.search_result_magazine_title_text)
        private val authorView = itemView.findViewById<TextView>(R.id.search_result_magazine_author_text)
        private val metricsView = itemView.findViewById<TextView>(R.id.search_result_magazine_metrics_text)

        private var searchResultItem: SearchResultItem? = null

        init {
            itemView.setOnClickListener {
                searchResultItem?.let {
                    onItemClicked(adapterPosition, it)
                }
            }
        }

        fun bind(magazineItem: MagazineResultItem, position: Int) {
            // The result is kept for the click listener, which reports it with the current
            // position.
            val searchResultItem = magazineItem.searchResultItem()
            this.searchResultItem = searchResultItem
            ImageManager.with(itemView.context)
                    .placeholder(R.drawable.light_gray_box)
                    .load(searchResultItem.imageURL)
                    .into(imageView)
            titleView.text = searchResultItem.title
            // A byline is formatted only from a non-empty author. Otherwise null goes to
            // setTextOrHide.
            val byLineText = searchResultItem.magazineAuthor
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        StringFormatter.format(itemView.context.getString(R.string.toc_magazine_byline), it)
                    }

            setTextOrHide(authorView, byLineText)
            setTextOrHide(metricsView, searchResultItem.metricsDisplay)
        }
    }

    private inner class SearchGeneralViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_general_item, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_general_image_view)
        private val titleView = itemView.findViewById<UsernameTextView>(R.id.search_result_general_title_text)
        private val descriptionView = itemView.findViewById<TextView>(R.id.search_result_general_subtitle_text)

        private var generalItem: GeneralResultItem? = null

        init {
            itemView.setOnClickListener {
                generalItem?.let {
                    // The click reports the wrapped SearchResultItem, not the GeneralResultItem
                    // row.
                    onItemClicked(adapterPosition, it.searchResultItem())
                }
            }
        }

        fun bind(generalItem: GeneralResultItem, position: Int) {
            this.generalItem = generalItem
            val searchResultItem = generalItem.searchResultItem()
            // Favicon results use the small icon size, and others use the search result image
            // size. The same value is used for width and height, so the image is square.
            val imagesSize = itemView.context.resources.getDimensionPixelSize(if (searchResultItem.isFavicon) {
                R.dimen.small_icon_size
            } else {
                R.dimen.search_result_item_image_size
            })

            // The layout params are assigned back so the new size takes effect on a recycled view.
            imageView.layoutParams = imageView.layoutParams.apply {
                width = imagesSize
                height = imagesSize
            }
            // With no URL the default profile icon is set directly and the image loader is
            // skipped. The same icon serves as the placeholder while a URL loads.
            if (searchResultItem.imageURL != null) {
                ImageManager.with(itemView.context)
                        .asBitmap()
                        .placeholder(R.drawable.icon_profile_down)
                        .load(searchResultItem.imageURL)
                        .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.icon_profile_down)
            }
            titleView.text = searchResultItem.title
            // UsernameTextView shows the verified type together with the title.
            titleView.setVerifiedType(searchResultItem.verifiedType)
            setTextOrHide(descriptionView, searchResultItem.description)
        }
    }

    private inner class SearchStoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_story_item, parent, false)) {
        private val imageView = itemView.findViewById<FLMediaView>(R.id.search_result_story_image_view)
        private val titleView = itemView.findViewById<TextView>(R.id.search_result_story_title_text)
        private val attributionView = itemView.findViewById<TextView>(R.id.search_result_story_attribution_text)
        private var postItem: PostItem<FeedItem>? = null
        private var section: Section? = null

        init {
            itemView.setOnClickListener {
                // Both post and section must have been bound before a click opens the item through
                // ItemOpener, tagged "main_search".
                if (postItem != null && section != null) {
                    ItemOpener.openItem(postItem!!, section!!, 0, ViewUtil.getActivity(itemView), false, itemView, "main_search")
                }
            }
        }

        fun bind(storyItem: SearchStoryItem, position: Int) {
            section = storyItem.section()
            val post = storyItem.post()
            titleView.text = post.title
            // The image is shown only when the post has a first image. A recycled holder whose new
            // post lacks one hides the image instead of keeping the old picture.
            imageView.visibility = if (post.images?.firstOrNull() != null) View.VISIBLE else View.GONE
            post.images?.firstOrNull()?.let {
                ImageManager.with(itemView.context)
                        .load(it)
                        .into(imageView)
            }
            postItem = post
            val primaryTextColor = resolveColor(itemView.context, R.color.gray_medium)
            // The attribution line is built from the bound section and the post's legacyItem in
            // medium gray.
            val attributionText = MetricFormatter.format(itemView.context, section, postItem?.legacyItem, primaryTextColor, true, false, false)
            setTextOrHide(attributionView, attributionText)

            // Binding the last row asks for the next page
            if (position == itemCount - 1) {
                // Example: with 20 rows, binding position 19 triggers this. The call is posted
                // instead of made directly, because RecyclerView rejects adapter changes such as
                // appendItems while it is laying out or binding. Only story rows trigger paging.
                itemView.post { reachEndOfList() }
            }
        }
    }

    /**
     * A fixed layout with no data and no click handling, like the no-results row.
     */
    private class SearchFetchingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_fetching_item, parent, false))
}
