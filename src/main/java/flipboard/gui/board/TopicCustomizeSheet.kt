/*
 * Presents a bottom-sheet editor for the topics of a board section. It loads the board's current
 * topics, then the suggested topic groups for its root topic, and lets the user select or search
 * topics in a TopicPickerCloud. On done it sends only the added and removed topic ids. The
 * constructor does all the wiring, so the sheet is live once built. Shared mutable state
 * (originalTopics, currentTopics, topicList, version, saveSuccess) is written by network callbacks
 * and picker listeners and read when done is pressed or the sheet is dismissed. Search mode swaps
 * the search icon for a back button and takes over the activity's back presses until it is left.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.flipboard.bottomsheet.BottomSheetLayout
import rx.Observable
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.AlertHelper
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.viewDimen
import flipboard.model.BoardsResponse
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.refreshSectionWithLimit
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ObservableHelper
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.ShareUsageTracker
import java.util.concurrent.TimeUnit

/**
 * The caller supplies the sheet that hosts contentView; notifyDismissed runs when that sheet is
 * dismissed.
 */
class TopicCustomizeSheet(private val section: Section, val flipboardActivity: FlipboardActivity,
                          parentBottomSheet: BottomSheetLayout,
                          private val methodEventData: UsageEvent.MethodEventData?,
                          private val navFrom: String,
                          notifyDismissed: () -> Unit) {
    /**
     * Inflated with attachToRoot false, so it gets the parent's layout params but is not added to
     * it here.
     */
    val contentView: View =
            LayoutInflater.from(flipboardActivity).inflate(R.layout.board_topic_customize_view, parentBottomSheet, false)

    private val picker: TopicPickerCloud
    private val titleView: TextView
    private val searchBar: FLSearchEditText
    private val searchIcon: View
    private val navBackButton: View
    val doneButton: IconButton

    private val spacing by contentView.viewDimen(R.dimen.topic_grid_spacing)
    /**
     * Stays null if the board fetch fails or returns no root topic, and is then passed as is to
     * customizeBoard.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Set only when the update call returns a section; it decides whether the dismiss handler
     * tracks the edit.
     */
    private var saveSuccess = false
    /**
     * Topics on the board as fetched; the baseline that the done handler diffs against.
     */
    private var originalTopics: Set<TopicInfo> = emptySet()
    /**
     * Topics the user has selected; replaced by picker selections, grown by preselection and read
     * by the done handler.
     */
    var currentTopics: Set<TopicInfo> = emptySet()
    /**
     * Remote ids of these topics are sent as target_id in the usage event; replaced by the
     * server's topics after a successful save.
     */
    private var topicList: List<TopicInfo> = emptyList()

    init {
        picker = contentView.findViewById(R.id.topic_customize_picker)
        titleView = contentView.findViewById(R.id.topic_customize_title)
        searchBar = contentView.findViewById(R.id.topic_customize_search_bar)
        searchIcon = contentView.findViewById(R.id.topic_customize_search_icon)
        navBackButton = contentView.findViewById(R.id.topic_customize_nav_back_button)
        doneButton = contentView.findViewById(R.id.topic_customize_done)

        titleView.text = section.title
        picker.setupPicker(
                columnCount = 4,
                rowLayoutResId = R.layout.board_related_topic_row,
                rowSpacing = spacing)

        // Board version from the fetch, captured by the done handler's update call; it stays -1 if
        // the fetch has not delivered.
        var version = -1

        // Fetch the board of this section with its current topics.
        ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(
                FlipboardManager.instance.flapClient2.fetchBoardInfo(section)))
                .doOnNext { response ->
                    val tocSection = response.results.first()
                    // Topics already on the board start selected, so the picker shows them as
                    // chosen.
                    tocSection.subsections.forEach { it.isSelected = true }
                    topicList = tocSection.subsections
                    picker.addTopics(tocSection.subsections)
                    rootTopicRemoteId = tocSection.rootTopic?.remoteid
                    // Both sets start equal, so pressing done before any change dismisses without
                    // a request.
                    originalTopics = tocSection.subsections.toSet()
                    currentTopics = originalTopics
                    // The doOnTerminate that follows fires on completion or on error, so the group
                    // fetch starts even if this fetch failed, with rootTopicRemoteId possibly
                    // still null.
                    version = tocSection.version
                }
                .doOnTerminate { ->
                    // Fetch the customize board groups for the root topic.
                    ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(
                            FlipboardManager.instance.flapClient2.service
                                    .customizeBoard(rootTopicRemoteId))
                            .flatMap { response -> Observable.from(response.groups) })
                            .doOnNext { group ->
                                picker.addTopics(group.subsections)

                                // Preselect the topics flagged for preselection.
                                if (section.needsTopicPreselection()) {
                                    // Preselected topics are marked and merged into currentTopics,
                                    // so a done press adds them to the board; refreshAdapter
                                    // redraws their checked state.
                                    val autoSelected = group.subsections.filter { it.preselect }
                                    autoSelected.forEach { it.isSelected = true }
                                    currentTopics = currentTopics.plus(autoSelected)
                                    picker.refreshAdapter()
                                }
                            }
                            .doOnCompleted { ->
                                section.setNeedsTopicPreselection(false)
                            }
                            .subscribe(EmptySubscriber<TopicGroup>())
                }
                .subscribe(EmptySubscriber<BoardsResponse>())

        // A quasi-topic acts as an entry into search mode rather than a selectable topic, so it
        // leaves currentTopics unchanged.
        picker.onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, selected: Boolean) {
                if (topicInfo.isQuasiTopic) {
                    applySearchMode(true)
                    picker.resetPicker()
                } else {
                    // The picker's map holds the full selection, so currentTopics is replaced
                    // rather than patched.
                    currentTopics = currentSelectedTopics.values.toSet()
                }
            }
        }

        // Only gaining focus enters search mode; leaving it is done through the back button.
        searchBar.setOnFocusChangeListener { _, focused ->
            if (focused) {
                applySearchMode(true)
                parentBottomSheet.expandSheet()
                picker.resetPicker()
            }
        }

        // Waits for 250 ms without typing before reacting, so only settled text triggers a search
        // or a reset.
        ObservableHelper.observeOnMain(com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchBar).debounce(250, TimeUnit.MILLISECONDS))
                .flatMap {
                    // Input is valid search text.
                    var inputText = it.toString().trim()
                    // Search failures are swallowed by onErrorResumeNext, so an error does not end
                    // the text-change subscription.
                    if (inputText.isNotEmpty()) {
                        ObservableHelper.observeOnMain(FlipboardManager.instance.flapClient2.searchSectionsByType(inputText, "topic"))
                                .doOnNext { response ->
                                    val items = response.searchResultItems.map {
                                        // Search hits become minimal TopicInfo objects carrying
                                        // only feed type, remote id and title.
                                        TopicInfo().apply {
                                            feedType = "topic"
                                            remoteid = it.remoteid as String
                                            title = it.title
                                        }
                                    }

                                    // Posted to the view's queue, so the picker is updated on the
                                    // UI thread after the current callback returns.
                                    contentView.post { picker.showSearchResults(items) }
                                }
                                .onErrorResumeNext(Observable.empty())
                    }
                    // Input is empty.
                    else {
                        // Emptied text resets the picker while the field still has focus and
                        // clears it otherwise, as when the back button empties the field and moves
                        // focus away.
                        if (searchBar.isFocused) {
                            picker.resetPicker()
                        } else {
                            picker.clearPicker()
                        }
                        // Emits nothing, so the flatMap produces no search response for empty
                        // input.
                        Observable.empty<SectionSearchResponse>()
                    }

                }
                .subscribe(EmptySubscriber<SectionSearchResponse>())


        // Set click listeners
        navBackButton.setOnClickListener {
            // Emptying the text also reaches the debounced handler 250 ms later; if focus has left
            // the field by then, that handler clears the picker again.
            searchBar.setText("")
            applySearchMode(false)
            picker.clearPicker()
            contentView.requestFocus()
            AndroidUtil.hideSoftKeyboard(flipboardActivity)
        }

        // Apply the topic changes on done click
        doneButton.setOnClickListener {
            // Removing every topic is refused with an error toast, and the sheet stays open.
            if (currentTopics.isEmpty()) {
                AlertHelper.showErrorToast(flipboardActivity, flipboardActivity.getString(
                        R.string.personalize_deselect_all_error_message))
                return@setOnClickListener
            }
            // Set differences against the loaded board give the change: original {A, B} and
            // current {B, C} give addlist {C} and removelist {A}. This relies on TopicInfo
            // equality.
            var addlist = currentTopics.subtract(originalTopics)
            var removelist = originalTopics.subtract(currentTopics)
            if (addlist.isEmpty() && removelist.isEmpty()) {
                parentBottomSheet.dismissSheet()
            } else {
                // An empty side is sent as null rather than as an empty list.
                val addIds = if (addlist.isNotEmpty()) addlist.map { it.remoteid } else null
                val removeIds = if (removelist.isNotEmpty()) removelist.map { it.remoteid } else null
                // The button stays disabled while the request runs, blocking a second submit;
                // doOnTerminate restores it on success or error.
                doneButton.showProgress(flipboardActivity.getString(R.string.editing_magazine_progress_text))
                doneButton.isEnabled = false
                // Passes the board version read at load time, or -1 if that load never delivered.
                ObservableHelper.observeOnMain(ObservableHelper.subscribeOnIo(FlipboardManager.instance.flapClient2.service
                        .updateBoardAddAndRemoveSections(section.boardId, addIds, removeIds, version)))
                        .doOnTerminate { ->
                            doneButton.hideProgress()
                            doneButton.isEnabled = true
                        }
                        .doOnNext { response ->
                            val updatedSection = response.results.firstOrNull()
                            // Update the topic list if we get updated section.
                            updatedSection?.let {
                                // A response without a section leaves saveSuccess false, so the
                                // dismiss handler then sends the edit event with success 0.
                                saveSuccess = true
                                topicList = it.subsections
                                // Track edit board
                                trackEditEvent()
                            }
                        }
                        .doOnCompleted { ->
                            AlertHelper.showSuccessToast(flipboardActivity, flipboardActivity.getString(R.string.magazine_editing_updated_item_toast))
                            // Dismissing fires the dismiss listener, which skips tracking once
                            // saveSuccess is set, so a save is tracked only once.
                            parentBottomSheet.dismissSheet()
                            // Refreshes the edited section after the save completes.
                            refreshSectionWithLimit(section, false)
                        }
                        .doOnError { _ ->
                            AlertHelper.showErrorToast(flipboardActivity, flipboardActivity.getString(R.string.please_try_again_later))
                        }.subscribe(EmptySubscriber<BoardsResponse>())
            }
        }

        // Track edit or cancel event, if the bottom sheet is dismissed.
        parentBottomSheet.addOnSheetDismissedListener(object : com.flipboard.bottomsheet.OnSheetDismissedListener {
            // Runs on every dismissal, whether after done or a cancel; it unregisters the back
            // handler even if search mode was still on.
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed()
                flipboardActivity.removeBackHandler(backPressListener)
                AndroidUtil.hideSoftKeyboard(flipboardActivity)
                // Without a saved change this records the edit with success 0, covering a plain
                // cancel.
                if (!saveSuccess) {
                    trackEditEvent()
                }
                // Removes itself, so a later sheet shown in the same layout does not rerun this
                // cleanup.
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }

    /**
     * Lazy, so a single instance is reused and removeBackHandler gets the same object that
     * addBackHandler got. Its delegate is set after init, but it is only read from callbacks that
     * run later.
     */
    private val backPressListener: FlipboardActivity.OnBackPressedListener by lazy {
        object : FlipboardActivity.OnBackPressedListener {
            override fun onBackPressed(): Boolean {
                // In search mode, back acts like the nav back button and is always reported as
                // handled.
                navBackButton.performClick()
                return true
            }
        }
    }

    /**
     * True shows the back button, hides the search icon and routes back presses to the sheet;
     * false reverses all three.
     */
    private fun applySearchMode(b: Boolean) {
        navBackButton.visibility = if (b) View.VISIBLE else View.GONE
        searchIcon.visibility = if (b) View.GONE else View.VISIBLE
        if (b) {
            flipboardActivity.addBackHandler(backPressListener)
        } else {
            flipboardActivity.removeBackHandler(backPressListener)
        }
    }

    /**
     * Sent from the done handler when a save returns a section, otherwise from the dismiss
     * handler. target_id joins the topicList remote ids with commas, so ids x and y give "x,y".
     */
    private fun trackEditEvent() {
        ShareUsageTracker.UsageEventFactory.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).apply {
            set(UsageEvent.CommonEventData.success, if (saveSuccess) 1 else 0)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            set(UsageEvent.CommonEventData.method, methodEventData)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.target_id, topicList.joinToString(separator = ",", transform = { it.remoteid }))
            set(UsageEvent.CommonEventData.section_id, section.sectionId)
        }.submit()
    }
}
