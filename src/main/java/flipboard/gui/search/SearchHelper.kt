package flipboard.gui.search

import com.google.firebase.perf.metrics.Trace
import flipboard.model.SearchResultItem
import flipboard.toolbox.events.BufferedSubject
import flipboard.toolbox.usage.UsageEvent
import rx.Observable
import java.util.UUID

/**
 * What the search screen tells its parts (typeahead results, changed recent searches) and the
 * usage events of a search session.
 */
object SearchHelper {

    abstract class SearchEvent {
        /** Autosuggest answered [query] with [results]. */
        class TypeaheadResults(val results: List<SearchResultItem>, val query: String) : SearchEvent()

        /** The stored recent searches changed. */
        class RecentSearchesChanged : SearchEvent()

        /** The third-party (social) search ended. */
        class ThirdPartySearchDone : SearchEvent()
    }

    val eventBus = BufferedSubject<SearchEvent>()

    /** The tracker's name for the same bus. */
    val events: BufferedSubject<SearchEvent> get() = eventBus

    /** The results tab each kind of result belongs to. */
    val feedTypeCategories: Map<String, String> = mapOf(
            SearchResultItem.FEED_TYPE_TOPIC to "topic",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine",
            SearchResultItem.FEED_TYPE_PROFILE to "profile",
            SearchResultItem.FEED_TYPE_STORY to "story",
            SearchResultItem.FEED_TYPE_KEYWORD_SEARCH to "story")

    /** One search screen's events share this id; set by [init]. */
    private var sessionId: String? = null

    /** Starts a search session (a search screen opened). */
    fun init() {
        sessionId = UUID.randomUUID().toString()
    }

    /**
     * A search request ended: [input] is the text typed, [query] the term searched, [count] the
     * rows shown, [success] 1 or 0. Stops [trace].
     */
    fun logSearch(input: String, query: String, count: Int, type: String, topCount: Int, navFrom: String,
                  timeMillis: Long, success: Int, trace: Trace?) {
        trace?.putAttribute("search_type", type)
        trace?.putAttribute("success", success.toString())
        trace?.stop()
        create(UsageEvent.EventAction.display, input, query)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.number_items, count)
                .set("top_result_count", topCount)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.time_spent, timeMillis)
                .set(UsageEvent.CommonEventData.success, success)
                .submit()
    }

    /** A results tab was chosen (or a "more" row of the social tab). */
    fun logTab(input: String, query: String, tab: String) {
        create(UsageEvent.EventAction.tap_action, input, query)
                .set(UsageEvent.CommonEventData.type, tab)
                .submit()
    }

    /** A result was opened: its [position] in [tab], [delay] ms after the search started. */
    fun logItem(input: String, query: String, position: Int, item: SearchResultItem, firstAtTime: Int, tab: String, delay: Long) {
        create(UsageEvent.EventAction.click, input, query)
                .set(UsageEvent.CommonEventData.type, tab)
                .set(UsageEvent.CommonEventData.page_num, position)
                .set(UsageEvent.CommonEventData.target_id, item.remoteid?.toString())
                .set(UsageEvent.CommonEventData.item_type, item.feedType)
                .set("first_at_time", firstAtTime)
                .set(UsageEvent.CommonEventData.time_spent, delay)
                .submit()
    }

    /** A plain search action ([type], e.g. clear_search_history) with optional input and query. */
    fun sendUsageEvent(input: String?, query: String?, type: String) {
        create(UsageEvent.EventAction.tap_action, input, query)
                .set(UsageEvent.CommonEventData.type, type)
                .submit()
    }

    private fun create(action: UsageEvent.EventAction, input: String?, query: String?): UsageEvent =
            UsageEvent.create(action, UsageEvent.EventCategory.general)
                    .set("search_session", sessionId)
                    .set("search_input", input)
                    .set("search_term", query)
}

/** The bus as the search views subscribe to it. */
val <T> BufferedSubject<T>.flowable: Observable<T> get() = events()

/** SearchView reaches the tracker and its events through this name. */
object SearchStoryViewHolder {
    val tracker = SearchHelper

    object ViewEvent {
        fun Results(results: List<SearchResultItem>, query: String): SearchHelper.SearchEvent = SearchHelper.SearchEvent.TypeaheadResults(results, query)

        fun Cleared(): SearchHelper.SearchEvent = SearchHelper.SearchEvent.RecentSearchesChanged()

        fun Done(): SearchHelper.SearchEvent = SearchHelper.SearchEvent.ThirdPartySearchDone()
    }
}

