/*
 * Runs a search screen that moves one ViewFlipper between four states: suggestions, typeahead,
 * loading and tabbed results. Typed text is debounced and fetches autosuggest results. Enter, a
 * suggestion or typeahead click, or an initial query runs performSearch, which fetches result
 * categories and passes them to showSearchResults to fill the pager's tabs. Selecting a tab starts
 * loading for that tab's category: more results, a third-party search, or a section's articles
 * streamed from its item event bus. Per-search state is cleared by resetResults before each new
 * result set, and every search step is logged to the tracker with its timing and a Firebase trace.
 */
package flipboard.gui.search

import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ViewFlipper

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.jakewharton.rxbinding.widget.RxTextView

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLSearchEditText
import flipboard.gui.toLowerCase
import flipboard.gui.section.SectionNavigator
import flipboard.json.JsonSerializationWrapper
import flipboard.json.TypeToken
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.toValidItem
import flipboard.service.AppPreferences
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorFilters as ColorUtil
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.StringFormatter
import flipboard.util.ViewUtil
import flipboard.toolbox.events.EmptySubscriber

import rx.Observable
import rx.Subscription
import rx.functions.Action0
import rx.functions.Func1

import java.util.Comparator
import java.util.concurrent.TimeUnit

/**
 * Main search view with all the input functionality.
 */
class SearchView(
        private val activity: FlipboardActivity,
        initialQuery: String?,
        showSearchIcon: Boolean,
        private val sectionCallback: ((Section) -> Unit)?
) {
    /**
     * Web service related properties
     */
    private var thirdPartySearchEnabled = true
    /**
     * Gates loadSectionArticles for the current search. resetResults sets it to true. A section
     * load turns it off, except when the load ends in an error with no articles, so the story tab
     * can be retried by selecting it again.
     */
    private var sectionLoadEnabled = true
    /**
     * Subscription to the current section's item events. It is cancelled in resetResults and
     * before a new section load, so only one section stream writes into the story tab.
     */
    private var itemSubscription: Subscription? = null
    /**
     * Remote id of the first story result, set by showSearchResults only when there is no
     * sectionCallback. loadSectionArticles does nothing while it is null.
     */
    private var sectionId: String? = null
    /**
     * Section whose articles fill the story tab. reachEndOfList returns early while this is null.
     */
    private var currentSection: Section? = null

    /**
     * Max items per category for search results
     */
    private var maxCategorySize = 0

    /**
     * Start time of the latest section load, used for analytics
     */
    private var loadStartTime: Long = 0L

    /**
     * Firebase performance tracking
     */
    private var searchTrace: Trace? = null

    private var lastSearch = ""

    /**
     * Trimmed input text read at the start of performSearch, before the input is rewritten. After
     * a suggestion click it therefore holds what was typed, while the searched term can differ.
     * The tracker receives it as the second term.
     */
    private var query = ""

    /**
     * Last term handled by the text watcher or performSearch. The watcher fetches only when the
     * trimmed input differs from it, so text a search just placed in the input does not start an
     * autosuggest request.
     */
    private var selectedTerm = ""

    /**
     * Timestamp used to calculate the time from initiating the search to clicking on an item.
     */
    private var searchStartTime = System.currentTimeMillis()

    /**
     * Social search results kept per subcategory title, used to show the remaining items.
     */
    private var subcategoryResults = mutableMapOf<String, List<SearchListItem>>()

    /**
     * A flag determining whether the search input EditText watcher should
     * be suppressed when search flow is triggered through means other than
     * a key-based input. For example when suggestion items are clicked we
     * may want to suppress key watch on the input.
     */
    private var suppressTextWatch: Boolean = false

    /**
     * Sorts in descending order of categoryListWeight, because the arguments to compareValues are
     * swapped. groupBy keeps the order in which keys first appear, so in searchThirdParty the
     * highest-weighted categoryList group comes first.
     */
    private class CategoryListWeightComparator : Comparator<SearchResultItem> {
        override fun compare(o1: SearchResultItem, o2: SearchResultItem) = compareValues(o2.categoryListWeight, o1.categoryListWeight)
    }

    /**
     * Sorts in descending order of categoryWeight. It orders items within each categoryList group
     * before they are grouped by categoryTitle, so the heaviest subcategory is listed first.
     */
    private class CategoryWeightComparator : Comparator<SearchResultItem> {
        override fun compare(o1: SearchResultItem, o2: SearchResultItem) = compareValues(o2.categoryWeight, o1.categoryWeight)
    }

    /**
     * View elements etc.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.search_view_new, null)
    private val searchInput = contentView.findViewById(R.id.search_view_input) as FLSearchEditText
    private val spinner = contentView.findViewById(R.id.search_view_spinner) as ProgressBar
    private val backButton = contentView.findViewById(R.id.search_view_back_button) as ImageButton
    /**
     * Its children are added in init in the order that ViewState indexes assume: 0 suggestions, 1
     * typeahead, 2 loading, 3 results.
     */
    private val resultViewFlipper = contentView.findViewById(R.id.search_view_result_view_flipper) as ViewFlipper
    /**
     * Clicking a suggestion or typeahead entry runs performSearch with that entry's query and its
     * navFrom label.
     */
    private val suggestionsView: SuggestedSearchView = SuggestedSearchView(activity) { query, navFrom ->
        performSearch(query, navFrom)
    }

    private val typeaheadView: TypeaheadView = TypeaheadView(activity) { query, navFrom ->
        performSearch(query, navFrom)
    }

    /**
     * Hidden until performSearch makes it visible. doOnTerminate hides it again whether the
     * request succeeds or fails.
     */
    private val loadingView = LayoutInflater.from(activity).inflate(R.layout.search_result_loading_view, null).apply {
        val busySpinner = findViewById(R.id.search_result_loading_spinner) as FLBusyView
        busySpinner.indeterminateDrawable.setColorFilter(ColorUtil.getColor(activity, R.color.brand_red))
        visibility = View.GONE
    }
    /**
     * The pager adapter gets these methods as callbacks. Each tab's list and its tab adapter are
     * updated together through setTabItems and appendTabItems.
     */
    private val resultsAdapter = SearchResultsPagerAdapter(activity, ::seeMoreSearch, ::seeMoreNavigate, ::seeMoreSocial,
            ::handleOnItemClicked, ::handleOnSocialMoreItemClicked, ::reachEndOfList)

    private val resultTabView: View = LayoutInflater.from(activity).inflate(R.layout.search_result_tab_view, null)

    private val resultViewPager = (resultTabView.findViewById(R.id.search_result_tab_view_pager) as ViewPager).apply {
        adapter = resultsAdapter
    }

    /**
     * Live, untrimmed input text. Callers trim it where needed. Tracker calls pass it as it is.
     */
    private val inputText: String
        get() = searchInput.text.toString()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so every view and
     * the adapter above already exists here.
     */
    init {
        with(resultViewPager) {
            (resultTabView.findViewById(R.id.search_result_tab_title_tabs) as TabLayout).setupWithViewPager(this)
            // Fills every tab with a no-results placeholder before any search has run.
            resetResults()
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Loads data for a tab when it is selected, based on its category. For example,
                // the first time "social" is selected after a search, searchThirdParty runs. On
                // success that turns thirdPartySearchEnabled off, so selecting the tab again does
                // not refetch.
                override fun onPageSelected(position: Int) {
                    resultsAdapter.getCategoryAt(position)?.let { category ->
                        when (category) {
                            "story" -> {
                                loadSectionArticles(position)
                            }
                            "profile" -> {
                                loadMoreForTab(position)
                            }
                            "magazine" -> {
                                loadMoreForTab(position)
                            }
                            "topic" -> {
                                loadMoreForTab(position)
                            }
                            "social" -> {
                                searchThirdParty(position)
                            }
                            else -> {
                            }
                        }
                    }
                    // The tab title is lowercased into the action name. A tab titled "People", for
                    // example, is logged as "tap_people".
                    val tabTitle = resultsAdapter.getPageTitle(position).toString()
                    SearchStoryViewHolder.tracker.logTab(inputText, query, "tap_${tabTitle.toLowerCase()}")
                }
            })
        }

        with(spinner.indeterminateDrawable) {
            setColorFilter(ColorUtil.getColor(activity, R.color.brand_red))
        }

        with(backButton) {
            setColorFilter(ColorUtil.getColor(activity, R.color.nav_gray))
            // With the search icon, the button only shows the icon and gets no click listener.
            // Otherwise a tap finishes the activity.
            if (showSearchIcon) {
                setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_search_black_24px))
                contentDescription = activity.getString(R.string.section_picker_search_title)
            } else {
                setOnClickListener {
                    activity.finish()
                }
            }
        }

        searchInput.run {
            requestFocus()
            ViewUtil.showKeyboard(activity, this, 0)
        }

        resultViewFlipper.run {
            addView(suggestionsView.recyclerView)
            addView(typeaheadView.recyclerView)
            addView(loadingView)
            addView(resultTabView)
            // The screen opens on the suggestions list.
            showStateOf(ViewState.SUGGESTIONS)
        }

        // textChanges emits the current text when subscribed, then each change, and the stream is
        // debounced by 250 ms. switchMap drops an unfinished autosuggest request as soon as newer
        // text arrives, so a stale response cannot switch the view. The first emission of empty
        // text equals the initial selectedTerm "", so it does nothing.
        ObservableHelper.observeOnMain(RxTextView.textChanges(searchInput).debounce(250, TimeUnit.MILLISECONDS))
                .switchMap { charSequence ->
                    val input = charSequence.toString().trim()
                    when {
                        // performSearch sets this flag just before it rewrites the input. The
                        // emission caused by that rewrite is swallowed here, and the flag is
                        // cleared.
                        suppressTextWatch -> {
                            suppressTextWatch = false
                            Observable.just(null)
                        }
                        // Only text that differs after trimming starts a request. Typing "cats "
                        // after "cats" trims to the same term and is skipped.
                        selectedTerm != input -> {
                            selectedTerm = input
                            if (input.isNotEmpty()) {
                                // stays true until a response for this input arrives
                                var inProgress = true
                                // The spinner stays visible until the request completes or fails.
                                spinner.visibility = View.VISIBLE
                                // The autosuggest response is emitted as a Results event on the
                                // tracker's events, and the view switches to typeahead.
                                ObservableHelper.applySchedulers(FlipboardManager.instance.flapClient2.searchSectionsByType(input, "autosuggest")).doOnNext { searchResponse ->
                                    with(searchResponse.searchResultItems) {
                                        SearchStoryViewHolder.tracker.events.emit(SearchStoryViewHolder.ViewEvent.Results(this, input))
                                    }
                                    showStateOf(ViewState.TYPEAHEAD)
                                    inProgress = false
                                }.doOnCompleted {
                                    // inProgress is still true when the request completed without
                                    // emitting a response. An empty Results event is then sent so
                                    // the typeahead view still shows an answer for this input.
                                    if (inProgress) {
                                        SearchStoryViewHolder.tracker.events.emit(SearchStoryViewHolder.ViewEvent.Results(listOf(), input))
                                        showStateOf(ViewState.TYPEAHEAD)
                                    }
                                    spinner.visibility = View.GONE
                                }.doOnError {
                                    // Errors hide the spinner and are turned into null by
                                    // onErrorReturn. Without that, one failed request would end
                                    // the text-change stream and typing would stop fetching.
                                    spinner.visibility = View.GONE
                                }.onErrorReturn { null }
                            } else {
                                // Clearing the input goes back to the suggestions view.
                                showStateOf(ViewState.SUGGESTIONS)
                                Observable.just(null)
                            }
                        }
                        else -> {
                            Observable.just(null)
                        }
                    }
                }.subscribe(EmptySubscriber())

        // Only the key-down of Enter runs a search. Returning false leaves the event for default
        // handling.
        searchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                performSearch(inputText.trim(), "main_search")
            }
            false
        }

        SearchStoryViewHolder.tracker.init()
    }

    /**
     * Runs after the first init, so the views and the text watcher are ready. A query of only
     * spaces passes isNotEmpty but trims to "", so performSearch only hides the keyboard and sets
     * selectedTerm.
     */
    init {
        if (initialQuery != null) {
            if (initialQuery.isNotEmpty()) {
                query = initialQuery
                performSearch(initialQuery.trim(), "main_search")
            }
        }
    }


    /**
     * Fetches result categories for the term, shows the loading view meanwhile, and hands the
     * response to showSearchResults.
     */
    private fun performSearch(query: String, navFrom: String) {
        ViewUtil.hideKeyboard(activity)
        // Set before the empty check, so even an empty search updates the term the text watcher
        // compares against.
        selectedTerm = query
        // do not make search call when there is no query to search with
        if (query.isEmpty()) {
            return
        }

        // startTime measures this request's load time. searchStartTime is read later by
        // handleOnItemClicked to measure the time to a click.
        val startTime = System.currentTimeMillis()
        searchStartTime = startTime
        val trace = startSearchTrace()
        this.query = searchInput.text.toString().trim()
        // The comparison ignores case. Searching "Cats" while the input reads "do" rewrites the
        // input and suppresses the watcher. Searching "cats" while it reads "Cats" leaves the
        // input as it is.
        if (query.toLowerCase() != inputText.trim().toLowerCase()) {
            suppressTextWatch = true
            searchInput.setText(query)
        }
        showStateOf(ViewState.LOADING)
        loadingView.visibility = View.VISIBLE
        // On success the results are shown and the flipper moves to the results view. On failure a
        // toast is shown and a search with status 0 and no results is logged.
        ObservableHelper.applySchedulers(FlipboardManager.instance.flapClient2.searchSections(query)).doOnNext { items ->
            val loadTime = System.currentTimeMillis() - startTime
            showSearchResults(query, this.query, loadTime, navFrom, items, trace)
            showStateOf(ViewState.SEARCH_RESULTS)
        }.doOnError({
            showError()
            // the initial search request failed
            val loadTime = System.currentTimeMillis() - startTime
            SearchStoryViewHolder.tracker.logSearch(query, this.query, 0, "initial_search", 0, navFrom, loadTime, 0, trace)
        }).doOnTerminate({
            loadingView.visibility = View.GONE
            // doOnTerminate runs after success or failure. On success doOnNext has already left
            // the loading view. The flipper is still on loading only after an error or a
            // completion with no response, and then it falls back to suggestions.
            if (resultViewFlipper.displayedChild == ViewState.LOADING.index) {
                showStateOf(ViewState.SUGGESTIONS)
            }
        }).subscribe(EmptySubscriber())
        // Runs right after the request is started, without waiting for it, so a failed search is
        // still saved as recent.
        saveRecentSearch(query)
    }

    /**
     * searchTerm is the term that was searched and term is the input text. The response is turned
     * into an all-results list for tab 0 plus per-category tab lists.
     */
    private fun showSearchResults(searchTerm: String, term: String, loadTime: Long, navFrom: String,
                                          items: List<SearchResultCategory>?, trace: Trace?) {
        when {
            // "@" terms open the profile tab, "#" terms open the topic tab, and any other term
            // opens the first tab.
            searchTerm.startsWith("@") -> {
                resultViewPager.setCurrentItem(resultsAdapter.indexOfCategory("profile"), true)
            }
            searchTerm.startsWith("#") -> {
                resultViewPager.setCurrentItem(resultsAdapter.indexOfCategory("topic"), true)
            }
            else -> {
                resultViewPager.setCurrentItem(0, true)
            }
        }

        (0..(resultViewPager.childCount - 1)).map { resultViewPager.getChildAt(it) }.forEach {
            (it as RecyclerView).scrollToPosition(0)
        }

        // Clears the previous search's tabs and state. This includes thirdPartySearchEnabled and
        // sectionLoadEnabled, so the social and story tabs fetch again for the new term.
        resetResults()
        var totalResultCount = 0
        var topResultsCount = 0
        // A null or empty response leaves every tab with its no-results placeholder, and a count
        // of 0 is logged.
        if (items != null && items.isNotEmpty()) {
            val topResults = mutableListOf<SearchListItem>()
            var topHit: SearchResultItem? = null
            items.forEach { item ->
                if (item.category == "top_result") {
                    // The top_result category supplies a single top hit and sets the logged
                    // top-results count to 1.
                    topHit = item.searchResultItems.first()
                    topResultsCount = 1
                }
                val categoryItems = item.toCategoryItems()
                // Put the top result first in its own category list
                topHit?.let {
                    // The top hit is put first in the first later category whose name matches the
                    // tracker's category for its feed type, and is then cleared. For example, a
                    // top hit whose feed type maps to "profile" goes to the front of the profile
                    // list when the profile category follows top_result.
                    if (SearchStoryViewHolder.tracker.feedTypeCategories[it.feedType] == item.category) {
                        categoryItems.add(0, it.toListItem())
                        topHit = null
                    }
                }
                // Add the category to the UI when it has items
                if (categoryItems.isNotEmpty()) {
                    // Records the largest category seen. resetResults does not clear it, so it
                    // keeps rising across searches. loadMoreForTab uses it as its limit.
                    maxCategorySize = Math.max(maxCategorySize, categoryItems.size)
                    // -1 means the category has no tab of its own, so its "more" entry is a
                    // SearchMoreNavigateViewHolder carrying moreResult instead of a
                    // SearchMoreViewHolder.
                    val tabIndex = resultsAdapter.indexOfCategory(item.category)
                    val isTab = tabIndex != -1
                    val header: SearchListItem = SearchHeaderViewHolder(item.categoryTitle, false)
                    topResults.add(header)
                    topResults.addAll(categoryItems)
                    // The logged total counts category items plus each "more" row, but not
                    // headers.
                    totalResultCount += categoryItems.size
                    item.moreResult?.let {
                        val more: SearchListItem = when (isTab) {
                            true -> SearchMoreViewHolder(item.category, item.categoryTitle)
                            else -> SearchMoreNavigateViewHolder(item.category, item.categoryTitle, item.moreResult, false)
                        }
                        topResults.add(more)
                        ++totalResultCount
                    }
                    // Categories that have a tab also fill that tab. When moreResult exists, the
                    // tab list ends with a SearchMoreNavigateViewHolder, which loadMoreForTab
                    // looks for.
                    if (isTab) {
                        // The story tab loads its items from the section instead.
                        if (sectionCallback == null && item.category == SearchResultItem.FEED_TYPE_STORY) {
                            // Only the story id is kept here. The story tab keeps its placeholder
                            // until loadSectionArticles fills it when the tab is selected.
                            sectionId = item.searchResultItems[0].remoteid.toString()
                        } else {
                            item.moreResult?.let {
                                // categoryItems was already copied into topResults by addAll, so
                                // this extra row appears only in the category's own tab.
                                categoryItems.add(SearchMoreNavigateViewHolder(item.category, item.categoryTitle, item.moreResult, false))
                            }
                            setTabItems(tabIndex, categoryItems)
                        }
                    }
                }
            }

            // Show a top result that matched no category in its own tab
            topHit?.let {
                // No later category matched this top hit, so it is shown alone in the tab for its
                // mapped category, if that tab exists.
                SearchStoryViewHolder.tracker.feedTypeCategories[it.feedType]?.let { category ->
                    val tabIndex = resultsAdapter.indexOfCategory(category)
                    if (tabIndex != -1) {
                        setTabItems(tabIndex, listOf(it.toListItem()))
                    }
                }
            }

            // Tab 0 always receives the combined headers, items and "more" rows of every non-empty
            // category.
            setTabItems(0, topResults)
        }

        resultsAdapter.notifyDataSetChanged()

        SearchStoryViewHolder.tracker.logSearch(searchTerm, term, totalResultCount, "initial_search", topResultsCount, navFrom, loadTime, 1, trace)
    }

    /**
     * Keeps up to five lowercased recent terms in shared preferences as a JSON list, newest first.
     * For example, with [b, c, d, e, f], searching "a" drops "f" and gives [a, b, c, d, e].
     * Searching "d" instead moves it to the front without dropping anything.
     */
    private fun saveRecentSearch(term: String) {
        val query = term.toLowerCase()
        val preferences = AppPreferences.globalSharedPrefs
        val serializedMap = ObservableHelper.getString(preferences, "recent_search_suggestions")
        val typeDescriptor = object : TypeToken<MutableList<String>>() {}
        val lastSearches: MutableList<String> = if (serializedMap == null || serializedMap.trim().isEmpty()) {
            mutableListOf()
        } else {
            // A string that fails to parse is treated as an empty list.
            JsonSerializationWrapper.fromJson(serializedMap, typeDescriptor) ?: mutableListOf()
        }
        if (lastSearches.isNotEmpty()) {
            if (lastSearches.contains(query)) {
                lastSearches.remove(query)
            } else if (lastSearches.size == 5) {
                // Trimming happens only when the list holds exactly five terms.
                lastSearches.removeAt(4)
            }
        }
        lastSearches.add(0, query)
        preferences.edit().putString("recent_search_suggestions", JsonSerializationWrapper.toJson(lastSearches)).apply()
        // Emits a Cleared event on the tracker's events after the list is saved.
        SearchStoryViewHolder.tracker.events.emit(SearchStoryViewHolder.ViewEvent.Cleared())
    }

    /**
     * Triggered when a tab is selected: if the tab's list ends with a 'more'
     * item, the next results for that tab's category are requested.
     */
    private fun loadMoreForTab(position: Int) {
        // offset is the index of the last row, the one checked for a "more" entry. The fetch runs
        // only while the list has at most maxCategorySize + 1 rows. A tab with 10 items plus
        // "more" and maxCategorySize 10 fetches and inserts at index 10. Once the list grows past
        // that, selecting the tab no longer fetches.
        val item = resultsAdapter.getTabItems()[position].lastOrNull()
        val offset = resultsAdapter.getTabItems()[position].lastIndex
        val shouldFetch = offset <= maxCategorySize
        // An empty tab gives a null item, so nothing is fetched.
        if (item is SearchMoreNavigateViewHolder && shouldFetch) {
            seeMoreSearch(item.category, item.moreResult, offset)
        }
    }

    /**
     * Loads more results for a category through the FLAP searchCategory endpoint
     * and inserts them into the category's tab at the given offset.
     */
    private fun seeMoreSearch(category: String, query: String, offset: Int) {
        // A category without its own tab adds its results to tab 0.
        val tabIndex = resultsAdapter.indexOfCategory(category)
        val categoryTabPosition = when (tabIndex) {
            -1 -> 0
            else -> tabIndex
        }
        // This is the request's start time. Elapsed times are measured from it.
        val loadTime = System.currentTimeMillis()
        val trace = startSearchTrace()
        val subscription = FlipboardManager.instance.flapClient2
        // The lowercased, trimmed input is sent together with the category's moreResult value.
        val term = inputText.trim().toLowerCase()
        ObservableHelper.applySchedulers(subscription.searchSectionsSeeMore(term, query)).doOnNext { searchResults ->
            if (searchResults.isNotEmpty()) {
                val result = searchResults[0]
                val categoryItems = result.toCategoryItems()
                result.moreResult?.let {
                    categoryItems.add(SearchMoreNavigateViewHolder(result.category, result.categoryTitle, result.moreResult, false))
                }
                appendTabItems(categoryItems, categoryTabPosition, offset)
            }
            val endTimestamp = System.currentTimeMillis()
            val searchTimeMillis = endTimestamp - loadTime
            // Counts the raw items in the first category, including untitled ones that
            // toCategoryItems leaves out.
            val resultCount = searchResults.firstOrNull()?.searchResultItems?.size ?: 0
            SearchStoryViewHolder.tracker.logSearch(inputText, this.query, resultCount, "more_results", 0, "main_search", searchTimeMillis, 1, trace)
        }.doOnError {
            showError()
            val endTimestamp = System.currentTimeMillis()
            val searchTimeMillis = endTimestamp - loadTime
            SearchStoryViewHolder.tracker.logSearch(inputText, this.query, 0, "more_results", 0, "main_search", searchTimeMillis, 0, trace)
        }.subscribe(EmptySubscriber())
    }

    /**
     * Switches the pager to the tab of the named category, if it has one.
     */
    private fun seeMoreNavigate(term: String) {
        val index = resultsAdapter.indexOfCategory(term)
        if (index != -1) { // -1 means no page with the given title is found in the adapter
            resultViewPager.currentItem = index
        }
    }

    /**
     * The first three items of each subcategory are already shown, so takeLast(size - 3) returns
     * the rest. Seven items, for example, append the last four at offset. The entry is removed
     * first, so a second tap does nothing.
     */
    private fun seeMoreSocial(title: String, offset: Int) {
        subcategoryResults.get(title)?.let {
            subcategoryResults.remove(title)
            val endIndex = it.size - 3
            if (endIndex > 0) {
                appendTabItems(it.takeLast(endIndex), resultsAdapter.indexOfCategory("social"), offset)
            }
        }
    }

    /**
     * Triggered when the social tab is selected. Requests flap.searchThirdParty(query)
     * once per search, again only after the previous request failed.
     */
    private fun searchThirdParty(position: Int) {
        // The trimmed input is the third-party query. The method returns here only when the text
        // is null.
        val query = searchInput.text?.toString()?.trim() ?: return
        // The flag is true after resetResults or a failed request and false after a success, so
        // one successful request is made per search.
        if (thirdPartySearchEnabled) {
            val loadTime = System.currentTimeMillis()
            val trace = startSearchTrace()
            // Shows a loading row while the request runs.
            setTabItems(position, listOf(SearchLoadingViewHolder()))
            ObservableHelper.applySchedulers(FlipboardManager.instance.flapClient2.fullSearch(query)).doOnNext { searchResults ->
                subcategoryResults.clear()
                val resultItems = mutableListOf<SearchListItem>()
                var socialItemsToTrack = 0
                // Drops items from the "flipboard" service and untitled items. The rest are
                // ordered by categoryListWeight, grouped by categoryList, and given one header per
                // group.
                searchResults.filterNot { it.service == "flipboard" || it.title.isNullOrEmpty() }
                        .sortedWith(CategoryListWeightComparator())
                        .groupBy { it.categoryList }
                        .forEach { (categoryList, list) ->
                            resultItems.add(SearchHeaderViewHolder(categoryList, true))
                            // This local shadows the field of the same name. The field is written
                            // through this on the next line.
                            val subcategoryResults = list.sortedWith(CategoryWeightComparator())
                                    .groupBy { it.categoryTitle }
                                    .mapValues { (_, v) -> v.map { SearchGeneralViewHolder(it) } }
                            // Entries are keyed by subcategory title. The same title under a later
                            // categoryList replaces the earlier entry, and seeMoreSocial reads
                            // these entries.
                            this.subcategoryResults.putAll(subcategoryResults)
                            subcategoryResults.forEach { (title, subcategoryItems) ->
                                resultItems.add(SearchHeaderViewHolder(title, false))
                                // Shows at most three items per subcategory. With five items,
                                // three are shown, followed by a "more" row whose title uses the
                                // format string with 2. The row carries the subcategory title for
                                // seeMoreSocial. Shown items and the "more" row count toward the
                                // logged total.
                                val maxItems = 3
                                val shownItems = subcategoryItems.take(maxItems)
                                resultItems.addAll(shownItems)
                                socialItemsToTrack += shownItems.size
                                val itemCount = subcategoryItems.size
                                if (itemCount > maxItems) {
                                    val itemsMoreTitle = StringFormatter.format(activity.resources.getString(R.string.show_n_more_results_format), itemCount - maxItems)
                                    resultItems.add(SearchMoreNavigateViewHolder("social", itemsMoreTitle, title, true, subcategoryItems.first().item.service))
                                    ++socialItemsToTrack
                                }
                            }
                        }
                // Display empty result placeholder if no data is found in 3rd party search
                if (resultItems.isEmpty()) {
                    setTabItems(position, listOf(SearchNoResultsViewHolder()))
                } else {
                    setTabItems(position, resultItems)
                }
                // Turns off further requests until the next resetResults.
                thirdPartySearchEnabled = false
                // Track the search
                val searchTimeMillis = System.currentTimeMillis() - loadTime
                SearchStoryViewHolder.tracker.logSearch(inputText, this.query, socialItemsToTrack, "third_party_search", 0, "main_search", searchTimeMillis, 1, trace)
            }.doOnError {
                // Display error placeholder following error
                showError()
                // Allows a new request the next time the tab is selected.
                thirdPartySearchEnabled = true
                setTabItems(position, listOf(SearchNoResultsViewHolder()))
                // Track the failed search
                val searchTimeMillis = System.currentTimeMillis() - loadTime
                SearchStoryViewHolder.tracker.logSearch(inputText, this.query, 0, "third_party_search", 0, "main_search", searchTimeMillis, 0, trace)
            }.doOnCompleted(ThirdPartySearchDoneAction).subscribe(EmptySubscriber())
        }
    }

    /**
     * Drops null or untitled results and turns the rest into list rows, as a mutable list that
     * callers can extend.
     */
    private fun SearchResultCategory.toCategoryItems(): MutableList<SearchListItem> = searchResultItems
            .filter { !it?.title.isNullOrEmpty() }
            .map { it.toListItem() }
            .toMutableList()

    /**
     * Topic results get SearchResultRow, magazine results get SearchMagazineViewHolder, and every
     * other feed type gets SearchGeneralViewHolder.
     */
    private fun SearchResultItem.toListItem(): SearchListItem = when (feedType) {
        SearchResultItem.FEED_TYPE_TOPIC -> SearchResultRow(this)
        SearchResultItem.FEED_TYPE_MAGAZINE -> SearchMagazineViewHolder(this)
        else -> SearchGeneralViewHolder(this)
    }

    private fun handleOnSocialMoreItemClicked(category: String) {
        SearchStoryViewHolder.tracker.logTab(inputText, this.query, "more_${category}")
    }

    /**
     * Only acts while a section is loaded, the story tab is the current page and the section is
     * not already loading more. It appends a loading row, asks FeedRefresher to load more, and
     * sets loadStartTime and searchTrace, which the section subscriber uses for load-more events.
     */
    private fun reachEndOfList() {
        val section = currentSection ?: return // If section is null, don't do anything.
        val position = resultsAdapter.indexOfCategory("story")
        position.takeIf { it == resultViewPager.currentItem && !section.isLoadingMore() }?.let {
            resultsAdapter.getTabAdapter(it)?.let {
                val items = it.appendItems(listOf(SearchLoadingMoreViewHolder()))
                // The list returned by the tab adapter is stored back so the pager's tab lists
                // match what is shown.
                resultsAdapter.getTabItems()[position] = items
            }
            FeedRefresher.loadMoreSection(section)
            loadStartTime = System.currentTimeMillis()
            searchTrace = startSearchTrace()
        }
    }

    private fun showError() {
        with(activity) {
            toaster.showError(resources.getString(R.string.something_wrong_error_message))
        }
    }

    private fun showStateOf(state: ViewState) {
        if (resultViewFlipper.displayedChild != state.index) {
            resultViewFlipper.displayedChild = state.index
        }
    }

    /**
     * Empty list views
     */
    private fun resetResults() {
        // Cancels the previous section stream, so its later events can no longer write into the
        // new search's story tab.
        itemSubscription?.unsubscribe()
        itemSubscription = null
        sectionId = null
        currentSection = null
        thirdPartySearchEnabled = true
        sectionLoadEnabled = true
        // Every tab gets its own one-row placeholder list, both in the stored lists and in any
        // existing tab adapter.
        for (position in 0 until resultsAdapter.count) {
            val items = listOf(SearchNoResultsViewHolder())
            resultsAdapter.getTabItems()[position] = items
            resultsAdapter.getTabAdapter(position)?.setItems(items)
        }
    }

    /**
     * The tab adapter inserts the items at offset and returns the new list, which is stored. When
     * the tab has no adapter, nothing changes, not even the stored list.
     */
    private fun appendTabItems(items: List<SearchListItem>, position: Int, offset: Int) {
        resultsAdapter.getTabAdapter(position)
                ?.insertMoreItems(items, offset)
                ?.let {
                    resultsAdapter.getTabItems()[position] = it
                }
    }

    /**
     * Unlike appendTabItems, this updates the stored list even when the tab has no adapter.
     */
    private fun setTabItems(position: Int, items: List<SearchListItem>) {
        resultsAdapter.getTabItems()[position] = items
        resultsAdapter.getTabAdapter(position)?.setItems(items)
    }

    /**
     * Each call starts a new trace. Callers pass it to tracker.logSearch along with the result.
     */
    private fun startSearchTrace(): Trace = FirebasePerformance.startTrace("Time to search")

    /**
     * Opens the clicked item's section, or hands the section to the section
     * callback when one was given.
     */
    private fun handleOnItemClicked(position: Int, item: SearchResultItem) {
        // Without a callback, a keyword result only switches to the story tab and returns before
        // the click is logged. With a callback, a section is created from the item and passed to
        // it. Otherwise the item's section is opened.
        if (sectionCallback == null && item.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH) {
            // Keyword results are shown in the story tab.
            resultViewPager.setCurrentItem(resultsAdapter.indexOfCategory("story"), true)
            return
        } else if (sectionCallback != null) {
            val section = FlipboardManager.instance.sectionStore.createSection(item.remoteid.toString(), item.feedType, item.title, item.service, item.imageURL, false)
            sectionCallback.invoke(section)
        } else {
            SectionNavigator.navigate(SectionNavigator.Factory.create(item), activity, "main_search")
        }
        // The click is logged with its tab title, the time since the last performSearch, and
        // firstAtTime 1 only for position 1 in tab 0.
        val itemIndex = resultViewPager.currentItem
        val tabTitle = resultsAdapter.getPageTitle(itemIndex).toString()
        val clickDelay = System.currentTimeMillis() - searchStartTime
        val firstAtTime = if (itemIndex == 0 && position == 1) 1 else 0
        SearchStoryViewHolder.tracker.logItem(inputText, query, position, item, firstAtTime, "${tabTitle.toLowerCase()}_tab", clickDelay)
    }

    /**
     * Callback that is triggered every time the user selects the articles tab in
     * the result pager. The method then loads and refreshes the section in which
     * all remote results are then loaded into the correct ViewHolder and placed
     * into the 'articles' tab items.
     */
    private fun loadSectionArticles(position: Int) {
        // Copied into a local so the null check below allows a smart cast.
        val sectionId = this.sectionId
        if (sectionLoadEnabled && sectionId != null) {
            val section = FlipboardManager.instance.sectionStore.getSectionById(sectionId)
            currentSection = section
            setTabItems(position, listOf(SearchLoadingViewHolder()))
            val articles = mutableListOf<PostItem<FeedItem>>()
            val trace = startSearchTrace()
            // The section's item events are bound through ViewUtil.bindTo to the pager and
            // filtered by SectionEventFilter. Clear empties the buffer, Item buffers valid
            // PostItems, and Complete or Error flushes the buffer into the tab.
            val sectionEvents = ViewUtil.bindTo(section.itemEventBus.events(), resultViewPager)
                    .filter(SectionEventFilter)
            itemSubscription?.unsubscribe()
            itemSubscription = ObservableHelper.applySchedulers(sectionEvents)
                    .subscribe { event ->
                        if (event is Section.SectionItemEvent.Clear) {
                            articles.clear()
                        } else if (event is Section.SectionItemEvent.Item) {
                            val item = event.get().toValidItem()
                            if (item is PostItem) {
                                articles.add(item)
                            }
                        } else if (event is Section.SectionItemEvent.Complete || event is Section.SectionItemEvent.Error) {
                            // Update items for article tab either with returned items
                            // or the no results view holder when nothing was returned
                            val items = if (resultsAdapter.getTabItems()[position].firstOrNull() is SearchLoadingViewHolder && articles.isEmpty()) {
                                listOf(SearchNoResultsViewHolder())
                            } else {
                                articles.map { SectionPostRow(section, it) }
                            }
                            // Inserts at the last row's index, where the loading row sits. A tab
                            // holding only [loading] has size 1, so the articles go in at offset
                            // 0.
                            val startPosition = resultsAdapter.getTabItems()[position].size - 1
                            appendTabItems(items, position, startPosition)
                            // Allow another load only after an error that left no articles
                            val isError = event is Section.SectionItemEvent.Error
                            // Another load is allowed only after an error with no articles. Any
                            // other outcome blocks reloads until resetResults.
                            sectionLoadEnabled = isError && articles.isEmpty()
                            // Used in analytics, represents success of search
                            val sectionLoadStatus = if (isError) 0 else 1
                            // Load-more events are reported with the trace started in reachEndOfList
                            val searchType = if (event.isLoadMore) "more_article_request" else "article_search"
                            val timestamp = System.currentTimeMillis()
                            val searchTimeMillis = timestamp - loadStartTime
                            // Load-more events use the trace and start time set in reachEndOfList.
                            // A first load uses this call's trace.
                            val eventTrace = if (event.isLoadMore) searchTrace else trace
                            SearchStoryViewHolder.tracker.logSearch(
                                    inputText,
                                    query,
                                    articles.size,
                                    searchType,
                                    0,
                                    "main_search",
                                    searchTimeMillis,
                                    sectionLoadStatus,
                                    eventTrace)
                            // Cleared so the next batch, for example from a load-more, holds only
                            // new articles.
                            articles.clear()
                        }
                    }
            // The subscription is made before the refresh, so the refresh's events reach it.
            FeedRefresher.refreshSectionWithLimit(section, false)
            loadStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Reports the end of a third-party search to the tracker's events.
     */
    private object ThirdPartySearchDoneAction : Action0 {
        /**
         * Runs from doOnCompleted, so the Done event is emitted only after a third-party search
         * completes without error.
         */
        override fun call() {
            SearchStoryViewHolder.tracker.events.emit(SearchStoryViewHolder.ViewEvent.Done())
        }
    }

    /**
     * Only lets through the section events the articles tab handles:
     * Clear, Item, Complete and Error.
     */
    private object SectionEventFilter : Func1<Section.SectionItemEvent, Boolean> {
        /**
         * Any other section event type is dropped before it reaches the articles subscriber.
         */
        override fun call(event: Section.SectionItemEvent): Boolean = event is Section.SectionItemEvent.Clear
                || event is Section.SectionItemEvent.Item
                || event is Section.SectionItemEvent.Complete
                || event is Section.SectionItemEvent.Error
    }

    /**
     * Each index is the position of the matching child added to resultViewFlipper in init, so the
     * two must stay in the same order.
     */
    private enum class ViewState(val index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        LOADING(2),
        SEARCH_RESULTS(3)
    }
}
