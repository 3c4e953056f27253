/*
 * Shows a title over a list of users filled a page at a time from a source function, which takes
 * the previous page's key (null for the first page) and returns the page. The public constructor
 * reads the followers of one user; suggestions() reads suggested people instead. The first page
 * loads at construction, and each later page when the last row is bound; two flags stop a second
 * request while one runs and any request after the last page.
 */
package flipboard.gui.followers

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.ViewUtil
import rx.Observable

/**
 * The followers of a user: a title naming the user over a list of people, loaded from the server a
 * page at a time as the end of the list is shown. A tap on a person opens their profile.
 */
class FollowersListView private constructor(private val context: Context, title: String, private val source: (String?) -> Observable<UserListResult>) {
    /**
     * With a name, the title format is filled with it; otherwise the plain title is used.
     */
    constructor(context: Context, userId: String, name: String?) : this(context,
            if (name != null) StringFormatter.format(context.getString(R.string.followers_list_title_format), name) else context.getString(R.string.followers_list_title),
            { pageKey -> FlipboardManager.instance.flapClient2.client.getFollowers(userId, pageKey) })

    private val followers = mutableListOf<FeedSectionLink>()
    private val titleView = TextView(context)
    private val recyclerView = RecyclerView(context)
    private var nextPageKey: String? = null
    /**
     * True from the request's start until it completes or fails, so binding the last row again
     * starts nothing.
     */
    private var loading = false
    private var exhausted = false

    val view: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(titleView)
        addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    val rootView: LinearLayout get() = view

    init {
        titleView.text = title
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = FollowerAdapter()
        loadNextPage()
    }

    private fun loadNextPage() {
        if (loading || exhausted) {
            return
        }
        loading = true
        // The request runs on the io thread and its result is handled on the main thread, where
        // the list is changed.
        ViewUtil.bindTo(source(nextPageKey).subscribeOnIo(), view)
                .observeOnMain()
                .doOnNext { result ->
                    followers.addAll(result.items ?: emptyList())
                    nextPageKey = result.pageKey
                    // A page without a key is the last: with key "p2" the next call passes "p2",
                    // with none no further call is made.
                    exhausted = result.pageKey == null
                    recyclerView.adapter?.notifyDataSetChanged()
                }
                .doOnTerminate { loading = false }
                .subscribe(EmptySubscriber())
    }

    private inner class FollowerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = TextView(parent.context)
            val holder = object : RecyclerView.ViewHolder(row) {}
            row.setOnClickListener {
                // The position is read at tap time, as the holder may have moved; NO_POSITION
                // means the row is leaving the list.
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    SectionNavigator.create(followers[position]).navigate(context, "profile")
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = followers[position].title
            // With 20 people loaded, binding row 19 asks for the next page.
            if (position == followers.size - 1) {
                loadNextPage()
            }
        }

        override fun getItemCount() = followers.size
    }

    companion object {
        /** People the server suggests the current user follow. */
        fun suggestions(context: Context) = FollowersListView(context, context.getString(R.string.find_friends_title),
                { pageKey -> FlipboardManager.instance.flapClient2.client.getSuggestedFollows(pageKey) })
    }
}
