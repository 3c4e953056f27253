/*
 * Drives the home carousel. The constructor restores a recently saved page, builds the pager
 * adapter with its callbacks, and defers the first navigateTo until after layout. Every navigation
 * reloads favorites off the main thread and hands them to updateSections, which picks the page to
 * show and then runs any pending runnable; a SectionsLoaded favorites event reloads this way and
 * then scrolls to a board remembered by createSectionFlow. Topic taps open or create boards, and
 * when an account is needed the retry is parked in pendingAction for invokePendingAction. A scroll
 * lock, set while the onboarding state is 2, disables paging and gates the intro scroll and the
 * add-magazine prompt.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.BoardErrorDialog
import flipboard.gui.board.showSectionSheet
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.CarouselPagerAdapter
import flipboard.gui.board.FavoritesReorderDialog
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.ProgressDialog
import flipboard.gui.section.Group
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.presenter.SectionFeedPresenter
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.service.UserSessionManager
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.StringFormatter as Format
import flipboard.toolbox.clamp
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.rx.ErrorLogger
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.ShareUsageTracker
import flipboard.util.AccountSignIn
import flipboard.util.BoardUsage
import flipboard.util.OnboardingPrefs
import flipboard.util.SnackbarHelper
import flipboard.util.bindTo
import rx.Observable
import java.util.concurrent.TimeUnit

/**
 * Contains the controller behavior for the home carousel view. It manages the underlying [HomeCarouselViewPager] and
 * its [CarouselPagerAdapter], as well as the header above the pager, which tracks the position of the view pager via
 * a [SlidingTitleLayout].
 */
class HomeCarouselController(private val activity: FlipboardActivity, savedState: Bundle?,
                             navFrom: String?, navMethod: String?) : NavigableView {

    /**
     * This action will be executed by [invokePendingAction].
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * The root view of this controller.
     */
    override val view: View

    /**
     * The layout is inflated in init with a null root, which is the case this lint suppression
     * covers.
     */
    @SuppressLint("InflateParams")
    private val contentView: View

    /**
     * The pager's current item is the source for currentSection and currentRemoteId, and its
     * paging can be switched off through setScrollLock.
     */
    private val viewPager: HomeCarouselViewPager

    private val headerWrapper: View
    private val titleLayout: SlidingTitleLayout
    private val editHomeButton: View
    /**
     * Holds the sections, the page presenters and the create page position. It is built once in
     * init and exposed publicly.
     */
    val adapter: CarouselPagerAdapter

    /**
     * While true, paging is disabled and handleBackPressed never consumes a press. Only in this
     * state do doIntroPopupAnimation and showAddMagazinePrompt do anything.
     */
    private var scrollLocked: Boolean = false
    /**
     * Makes the intro scroll run at most once for each controller instance.
     */
    private var introPlayed: Boolean = false
    /**
     * Set by createSectionFlow after a board is added to favorites. Read and cleared by
     * scrollToNewlyAddedSection after the next SectionsLoaded reload.
     */
    private var newlyAddedSection: NewlyAddedSection? = null
    /**
     * Set on a Background event. Cleared on the next Foreground event, after the current feed
     * presenter has been refreshed.
     */
    private var wasInBackground: Boolean = false

    /**
     * Returns the section of the currently selected page, if any.
     */
    val currentSection: Section?
        get() = adapter.sectionAt(viewPager.getCurrentItem())

    /**
     * Returns the remote ID of the currently selected page.
     */
    val currentRemoteId: String
        get() = adapter.remoteIdAt(viewPager.getCurrentItem())

    /**
     * Returns a list of [FeedItem]s currently loaded into the [viewPager].
     */
    val feedItems: List<FeedItem>
        get() = adapter.feedItems

    /**
     * Returns a list of [Group]s currently loaded into the [viewPager].
     */
    val groups: List<Group>
        get() = adapter.groups

    /**
     * Inflates the carousel layout, initializes the [adapter] and subscribes to the events the carousel reacts to.
     *
     * @param activity   a reference to the host activity
     * @param savedState the saved state bundle
     */
    init {
        // Both values stay null when there is no saved state or when it is too old, so
        // handleNavigation falls back to cover stories and the adapter gets no initial state.
        var savedSectionRemoteId: String? = null
        var savedSectionState: Pair<Int, Bundle>? = null
        if (savedState != null) {
            // Restore the presenter state only if it was saved recently enough
            val savedSectionIdTimestamp = savedState.getLong(KEY_SAVED_SECTION_ID_TIMESTAMP)
            val nowTimestamp = SystemClock.elapsedRealtime()
            val maxStateRestoreAgeSeconds = ServiceConfig.get().maxStateRestoreAgeSeconds
            // Both timestamps come from elapsedRealtime. For example, with a configured maximum of
            // 300 seconds, state saved 200000 ms ago is restored, while state saved 400000 ms ago
            // is dropped.
            if (nowTimestamp - savedSectionIdTimestamp < maxStateRestoreAgeSeconds * 1000) {
                savedSectionRemoteId = savedState.getString(KEY_SAVED_SECTION_ID)
                val presenterState = savedState.getBundle(KEY_SAVED_SECTION_PRESENTER)
                if (presenterState != null) {
                    // The page index is restored only together with a presenter bundle. A saved
                    // section ID without a bundle is still used as the navigation target.
                    val currentPage = savedState.getInt(KEY_SAVED_SECTION_PRESENTER_PAGE)
                    savedSectionState = Pair(currentPage, presenterState)
                }
            }
        }

        // Inflated without a parent; the same view is assigned to view at the end of init.
        contentView = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
        viewPager = contentView.findViewById<View>(R.id.home_carousel_viewpager) as HomeCarouselViewPager
        headerWrapper = contentView.findViewById(R.id.home_carousel_header_wrapper)
        titleLayout = contentView.findViewById<View>(R.id.home_carousel_title_slider) as SlidingTitleLayout
        editHomeButton = contentView.findViewById(R.id.home_carousel_header_edit_home)
        // Tracks whether the header is currently drawn above the view pager
        var headerInFront = true
        // sectionCreatedAction changes the z-order. A geometry value of exactly 1f brings the
        // header wrapper to the front, and any other value brings the pager to the front.
        // headerInFront skips the call when the order would not change.
        adapter = CarouselPagerAdapter(activity, viewPager, titleLayout,
                scrollPositionListener = { this.onScrollPositionChanged(it) },
                topicSelectedAction = { this.onTopicSelected(it) },
                sectionCreatedAction = { s, geo ->
                    if (geo == 1f && !headerInFront) {
                        headerWrapper.bringToFront()
                        headerInFront = true
                    } else if (geo != 1f && headerInFront) {
                        viewPager.bringToFront()
                        headerInFront = false
                        // The content guide is fetched only when the pager has just moved in front
                        // and the section's root topic is whitelisted. The last follow-discovery
                        // time must also be older than the configured interval in seconds; for
                        // example, an interval of 3600 needs 3600000 ms to have passed.
                        if (ServiceConfig.get().followDiscoveryTopicWhiteList.contains(s.meta.rootTopic)
                                && System.currentTimeMillis() > s.meta.lastShownFollowDiscoveryTimeMillis + TimeUnit.SECONDS.toMillis(ServiceConfig.get().followDiscoveryInjectionMinimumRefreshInterval)) {
                            FlipboardManager.instance.flap.client.getContentGuide(s.remoteId)
                                    .subscribeOnIo()
                                    .doOnNext(ContentGuidePublisherLoader(s))
                                    .subscribe(EmptySubscriber())
                        }
                    }
                })
                .apply {
                    // savedSectionState is null unless a presenter bundle was saved recently
                    // enough. It is handed to the adapter before the adapter is attached to the
                    // pager.
                    setInitialState(savedSectionState)
                    viewPager.setAdapter(this)
                }
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.item_space)
        viewPager.setPageMarginDrawable(R.color.white)
        // Each tap submits an edit_home usage event before the reorder dialog opens.
        editHomeButton.setOnClickListener {
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, "edit_home")
                submit()
            }
            FavoritesReorderDialog(activity, UsageEvent.MethodEventData.home_carousel).show()
        }

        // Handle the initial navigation once the view tree has been inflated.
        contentView.post { this.handleNavigation(navFrom, navMethod, savedSectionRemoteId) }
        // Every subscription below is bound to the activity's lifecycle through bindTo. Group
        // magazine events are additionally moved to the main thread, because their handler starts
        // UI work.
        val userSession = FlipboardManager.instance.user

        userSession.feedbackEvents.events
                .bindTo(activity)
                .subscribe { feedbackEvent -> this.onFeedbackEvent(userSession, feedbackEvent) }
        userSession.sectionEvents.eventsFor(UserSessionManager.ServiceEventType.GROUP_MAGAZINE_CREATED)
                .bindTo(activity)
                .observeOnMain()
                .doOnNext { serviceEvent -> this.onGroupMagazineCreated(serviceEvent) }
                .subscribe()
        FavoritesManager.events.events()
                .bindTo(activity)
                .subscribe { event -> this.onFavoritesEvent(event) }

        // Onboarding state 2 locks paging. Only the dismiss action in showAddMagazinePrompt
        // unlocks it again.
        if (OnboardingPrefs.getState() == 2) {
            setScrollLock(true)
        }

        // kick initial refresh
        val now = SystemClock.elapsedRealtime()
        // lastRefreshTime lives in the companion object, so the 15-minute throttle is shared by
        // all controllers. For example, a controller created 10 minutes (600000 ms) after the last
        // sync skips the sync.
        if (now - lastRefreshTime > 15 * 60 * 1000 && FlipboardManager.instance.user.isLoggedIn()) {
            FavoritesManager.syncFavorites()
            lastRefreshTime = now
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // The last position this listener saw selected. It starts at 0, so the first page is
            // treated as already selected.
            private var current: Int = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                if (this.current != position) {
                    // The old presenter is deactivated before the new one is activated. The new
                    // one becomes active only if the activity itself is active.
                    adapter.presenterAt(this.current)?.setActive(false, false)
                    adapter.presenterAt(position)?.setActive(activity.isActive(), false)
                    this.current = position
                    if (position == 0) {
                        // Reaching the first page moves the onboarding state from 1 to 3. Any
                        // other state is left unchanged.
                        if (OnboardingPrefs.getState() == 1) {
                            OnboardingPrefs.setState(3)
                        }
                    } else if (position == adapter.createPagePosition) {
                        // createPage is nullable, so the create page is told it is shown only when
                        // it exists.
                        adapter.createPage?.onPageShown()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // App state events for other activities are filtered out.
        AppStateHelper.events
                .filter { event -> event.activity === activity }
                .doOnNext { event -> this.onAppStateEvent(event) }
                .bindTo(activity)
                .subscribe()

        this.view = contentView
    }

    /**
     * Keeps scrollLocked and the pager's scroll flag in step, so the lock should only be changed
     * through this method.
     */
    private fun setScrollLock(locked: Boolean) {
        scrollLocked = locked
        viewPager.setScrollEnabled(!locked)
    }

    /**
     * Pairs enterFrom with recycle, so the enter event and the presenter activation happen once
     * for each show, and deactivation happens only after a show.
     */
    private var carouselShown: Boolean = false

    override fun enterFrom(navFrom: String?) {
        if (!carouselShown) {
            carouselShown = true
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, "home_carousel")
                set(UsageEvent.CommonEventData.nav_from, navFrom)
                submit()
            }
            // Activates the presenter of the page that is current when the carousel is shown.
            adapter.presenterAt(adapter.currentPosition)?.setActive(true, false)
        }
    }

    override fun recycle() {
        if (carouselShown) {
            carouselShown = false
            // Deactivates the current presenter, undoing the activation done in enterFrom.
            adapter.presenterAt(adapter.currentPosition)?.setActive(false, false)
        }
    }

    /**
     * Writes the current section ID with an elapsedRealtime timestamp, which init uses for its age
     * check. The presenter bundle and its page index are written only when sections are loaded and
     * a presenter exists at the current position.
     */
    fun saveState(outState: Bundle) {
        val section = currentSection
        outState.putString(KEY_SAVED_SECTION_ID, section?.remoteId)
        outState.putLong(KEY_SAVED_SECTION_ID_TIMESTAMP, SystemClock.elapsedRealtime())
        if (adapter.sections != null) {
            val currentItem = adapter.presenterAt(adapter.currentPosition)
            if (currentItem != null) {
                outState.putBundle(KEY_SAVED_SECTION_PRESENTER, currentItem.saveState())
                outState.putInt(KEY_SAVED_SECTION_PRESENTER_PAGE, adapter.currentPosition)
            }
        }
    }

    /**
     * The action is cleared after it runs, so a second call does nothing until onTopicSelected
     * stores a new one.
     */
    fun invokePendingAction() {
        if (pendingAction != null) {
            pendingAction!!.invoke()
        }
        pendingAction = null
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful magazine-creation result that carries data is handled here. The login
        // request code is not handled.
        if (requestCode == REQUEST_CODE_CREATE_MAGAZINE && resultCode == Activity.RESULT_OK && data != null) {
            val remoteId = data.getStringExtra("magazine_id")
            val addToHome = data.getBooleanExtra("add_to_home", false)
            val magazineWasGroup = data.getBooleanExtra("magazine_was_group", false)
            if (addToHome) {
                // The pager jumps to the create page without animation, and the scroll toward the
                // new magazine's page then starts from there.
                viewPager.setCurrentItem(adapter.createPagePosition, false)
                viewPager.scrollToPage(adapter.positionOf(remoteId), 1500)
            }
            if (magazineWasGroup) {
                // If none of the user's magazines has the returned ID, nothing is opened.
                FlipboardManager.instance.user.magazines.firstOrNull { it.remoteid == remoteId }
                        ?.let {
                            BoardSectionActions.openMagazine(it, activity, null, "magazine_create")
                        }
            }
        }
    }

    /**
     * Handles a back press in a progressive manner: if the presenter of the current page is not at its top, it is
     * moved back there first; otherwise, if the carousel is not on its first page, it returns to the first page.
     *
     * @return `true` if the back press operation was handled by the carousel, `false` otherwise; the default
     * behavior will fall through if the back press operation is unhandled
     */
    fun handleBackPressed(): Boolean {
        // While scrolling is locked, presses are never consumed and fall through to the default
        // behavior.
        if (!scrollLocked) {
            val currentSectionPresenter = adapter.presenterAt(adapter.currentPosition)
            if (currentSectionPresenter != null && !currentSectionPresenter.isAtTop()) {
                currentSectionPresenter.scrollToTop()
                return true
            } else if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0)
                return true
            }
        }
        return false
    }

    /**
     * Handles the initial navigation to either the requested section, the board creation page, the saved section or
     * the _Cover Stories_ Magazine once the view tree has been inflated.
     */
    private fun handleNavigation(navFrom: String?, navMethod: String?,
                                 savedSectionRemoteId: String?) {
        if (navFrom != null) {
            if (navFrom == "section") {
                // Nav from section navigates to the section that was passed in.
                navigateTo(navMethod)
                return
            } else if (navFrom == "create_board") {
                // Nav from create_board means we need to return to the board creation page.
                viewPager.setCurrentItem(adapter.createPagePosition, false)
                navigateTo(null)
                return
            }
        }

        // Without a recently saved section, the cover stories section is the target.
        val remoteId = savedSectionRemoteId ?: "auth/flipboard/coverstories"
        navigateTo(remoteId)
    }

    /**
     * Reloads the sections and navigates to the corresponding remote ID.
     *
     * @param remoteId        [String] the remote ID of the target section
     * @param pendingRunnable the action that will be executed once the sections have been loaded and the
     * navigation is complete
     */
    private fun navigateTo(remoteId: String? = null, pendingRunnable: (() -> Unit)? = null) {
        // Favorites load on an IO thread and are applied on the main thread. Errors only print a
        // stack trace. The intro animation is attempted only when loading completes without error.
        FavoritesManager.loadFavorites()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { sections -> this.updateSections(sections, remoteId, pendingRunnable) }
                .doOnError(ErrorPrinter)
                .doOnCompleted { doIntroPopupAnimation(adapter.createPagePosition) }
                .subscribe(SubscriberAdapter())
    }

    /**
     * Loads the given sections into the [adapter] and selects the page of the target section, or keeps the
     * previously selected page.
     *
     * @param remoteId [String] the remote ID of the target section
     */
    private fun updateSections(sections: List<Section>,
                               remoteId: String?,
                               pendingRunnable: (() -> Unit)?) {
        // Both values are read before the section list is replaced, because positions are
        // recomputed from the new list.
        val onCreatePage = adapter.currentPosition == adapter.createPagePosition
        val currentCarouselItem = adapter.sectionAt(adapter.currentPosition)

        adapter.sections = sections
        if (remoteId != null) {
            val index = adapter.positionOf(remoteId)
            if (index != -2) {
                viewPager.setCurrentItem(index, false)
            }
        } else if (onCreatePage) {
            viewPager.setCurrentItem(adapter.createPagePosition, false)
        } else if (currentCarouselItem != null) {
            val index = adapter.positionOf(currentCarouselItem.remoteId, false)
            // A page found for the previous section is selected only if it lies in 0 until
            // sections.size. For example, with 5 sections, an index of 5 or -1 leaves the page
            // unchanged.
            if (index in 0..(sections.size - 1)) {
                viewPager.setCurrentItem(index, false)
            }
        }

        // Runs after page selection, whether or not a matching page was found.
        pendingRunnable?.invoke()
    }

    private fun onTopicSelected(boardTopicInfo: TopicInfo) {
        // With a pending account, a create-account sheet is shown instead. Continuing parks a
        // retry of this same call in pendingAction and starts login. A non-OK login result drops
        // the retry.
        if (AccountSignIn.hasPendingAccount()) {
            ShareUsageTracker.logPromptShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = EducationSheetDialog.create(activity,
                    R.string.create_account_prompt_title,
                    R.string.create_account_prompt_smart_magazines)
            dialog.setPrimaryAction(R.string.continue_button) {
                ShareUsageTracker.logPromptAccepted(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                pendingAction = { onTopicSelected(boardTopicInfo) }
                AccountLoginActivity.loginForResult(activity, false, false, "boards", REQUEST_CODE_LOGIN, false) { resultCode, _ ->
                    if (resultCode != Activity.RESULT_OK) {
                        pendingAction = null
                    }
                }
            }
            dialog.setSecondaryAction(R.string.not_now_button)
            dialog.show()
            return
        }

        // Custom boards already exist and are simply opened. Topics get a board created on the
        // server, and any other info is wrapped in a local board section without a request.
        if (boardTopicInfo is BoardsRecyclerView.CustomBoardInfo) {
            BoardSectionActions.openBoard(activity, true, "home_carousel", boardTopicInfo.remoteid)
        } else {
            val progressDialog = ProgressDialog()
            progressDialog.setMessage(R.string.loading)
            progressDialog.show(activity, "creating_board")
            // The topic path maps the response to its first board, then posts and logs success or
            // logs failure; the failure still reaches the error handling below.
            val createStream = if (boardTopicInfo.isTopic()) {
                FlipboardManager.instance.flap.client
                        .createBoard(boardTopicInfo.title, boardTopicInfo.remoteid, listOf(boardTopicInfo.remoteid))
                        .map(TopicBoardSectionMapper)
                        .doOnNext(TopicBoardCreatedHandler)
                        .doOnError(TopicBoardFailureHandler)
            } else {
                Observable.just(Section(boardTopicInfo.remoteid, "board", boardTopicInfo.title, boardTopicInfo.service, null, false))
            }
            // Creation runs on IO, and the resulting section is then added to favorites. The
            // progress dialog is dismissed on either completion or error, and errors are shown on
            // the main thread.
            createStream
                    .subscribeOnIo()
                    .flatMap { section -> this.createSectionFlow(section, boardTopicInfo) }
                    .observeOnMain()
                    .doOnTerminate(ProgressDismisser(progressDialog))
                    .doOnError { error -> this.showTopicError(error, boardTopicInfo) }
                    .subscribe(EmptySubscriber())
        }
    }

    /**
     * Logs the board creation and adds the provided [section] to the user's sections, remembering it as the
     * newly added section.
     *
     * @param section        the requested section
     * @param boardTopicInfo the selected topic
     */
    private fun createSectionFlow(section: Section, boardTopicInfo: TopicInfo): Observable<List<Section>> {
        // The success event is submitted as soon as a section exists, before the favorite add
        // finishes.
        BoardUsage.createEvent(UsageEvent.EventAction.exit)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()
        return FavoritesManager.addFavorite2(section, "board_creation")
                .doOnNext {
                    // While scrolling is locked, the activation is tracked with "firstlaunch".
                    if (scrollLocked) {
                        AccountSignIn.trackActivation("firstlaunch")
                    }
                    // canPersonalize is true only for topics whose customizationType is not
                    // "none". scrollToNewlyAddedSection reads this after a SectionsLoaded event.
                    newlyAddedSection = NewlyAddedSection(section.remoteId,
                            boardTopicInfo.isTopic() && boardTopicInfo.customizationType != "none")
                }
    }

    /**
     * Shows an error dialog based on the provided [Throwable]. Depending on the nature of the error,
     * the resulting message will differ.
     *
     * @param error          the requested error
     * @param boardTopicInfo the selected topic
     */
    private fun showTopicError(error: Throwable, boardTopicInfo: TopicInfo) {
        // An InvalidStateException gets the board error dialog with the topic title. Any other
        // error gets a generic try-again-later dialog and a printed stack trace.
        if (error is InvalidStateException) {
            BoardErrorDialog.show(activity, boardTopicInfo.title)
        } else {
            val confirmDialog = ConfirmDialog()
            confirmDialog.setTitle(R.string.compose_upload_failed_title)
            confirmDialog.setMessage(R.string.please_try_again_later)
            confirmDialog.show(activity, "error_creating_board")
            error.printStackTrace()
        }
    }

    private fun doIntroPopupAnimation(addPosition: Int) {
        // Runs once and only while locked. It jumps to the first page, then scrolls to addPosition
        // with a delay argument of 1000 ms.
        if (scrollLocked && !introPlayed) {
            introPlayed = true
            viewPager.setCurrentItem(0, false)
            viewPager.scrollToPage(addPosition, 1500, 1000L)
        }
    }

    /**
     * Scrolls to the newly added section, if any, and then either offers to personalize it or continues with the
     * add magazine prompt.
     */
    private fun scrollToNewlyAddedSection() {
        val addedSection = newlyAddedSection
        if (addedSection != null) {
            val remoteId = addedSection.remoteId
            val canPersonalize = addedSection.canPersonalize
            // Cleared before scrolling, so a later reload does not scroll to the same section
            // again.
            newlyAddedSection = null
            // As in handleActivityResult, the scroll toward the added section starts from the
            // create page.
            viewPager.setCurrentItem(adapter.createPagePosition, false)
            viewPager.scrollToPage(adapter.positionOf(remoteId), 1500, 0L) {
                // The section is read from whatever page is current when the scroll callback runs.
                val section = adapter.sectionAt(viewPager.getCurrentItem())
                if (canPersonalize && section != null) {
                    section.setNeedsTopicPreselection(true)
                    // Personalizable sections open the section sheet with topic preselection, and
                    // the add-magazine prompt follows when the sheet finishes.
                    showSectionSheet(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion") {
                        showAddMagazinePrompt()
                    }
                } else {
                    // Otherwise, a section that needs sync has its board info fetched in the
                    // background before the prompt.
                    if (section != null && section.needsSync()) {
                        FlipboardManager.instance.flap.fetchBoardInfo(section)
                                .subscribeOnIo()
                                .subscribe(EmptySubscriber())
                    }
                    showAddMagazinePrompt()
                }
            }
        }
    }

    private fun onScrollPositionChanged(offset: Float) {
        // The offset is clamped to 0..0.8, so alpha runs from 1 down to 0.2, and the button is
        // hidden from 0.8 upward. For example, an offset of 0.3 gives an alpha of 0.7.
        val inverseComplementOffset = 1f - clamp(offset, .0f, .8f)
        editHomeButton.setAlpha(inverseComplementOffset)
        editHomeButton.setVisibility(if (offset >= .8f) View.INVISIBLE else View.VISIBLE)
    }

    /**
     * Handles [UserSessionManager.FeedbackEvent]s, mainly to trigger feedback SnackBars as necessary.
     *
     * @param userSession   the user whose events are handled
     * @param feedbackEvent the feedback event
     */
    private fun onFeedbackEvent(userSession: UserSessionManager, feedbackEvent: UserSessionManager.FeedbackEvent) {
        val feedbackReason = feedbackEvent.message
        // Reasons not listed here, including the UNMUTED_SOURCE event posted below, show nothing.
        when (feedbackReason) {
            UserSessionManager.FeedbackReason.DISINTEREST, UserSessionManager.FeedbackReason.OFF_TOPIC -> {
                SnackbarHelper.show(contentView, activity, R.string.thank_you_feedback, null)
            }
            UserSessionManager.FeedbackReason.FLAGGED_ITEM -> {
                SnackbarHelper.show(contentView, activity, R.string.hidden_item_text_marked_inappropriate, null)
            }
            UserSessionManager.FeedbackReason.MUTED_ITEM -> {
                val title = Format.format(activity.getString(R.string.source_muted_title_format), feedbackEvent.item.sourceDomain)
                val subtitle = Format.format(activity.getString(R.string.source_muted_subtitle_format), feedbackEvent.item.sourceDomain)

                val dialog = EducationSheetDialog.createWithText(activity, title, subtitle)
                dialog.setPrimaryAction(R.string.hint_flip_directions_dismiss)
                // Undo unmutes the item's domain and posts UNMUTED_SOURCE to the same event
                // stream, which this handler then ignores.
                dialog.setSecondaryAction(R.string.undo_button) {
                    userSession.unmuteSourceDomains(listOf(feedbackEvent.item.sourceDomain))
                    userSession.feedbackEvents.post(UserSessionManager.FeedbackEvent(
                            UserSessionManager.FeedbackReason.UNMUTED_SOURCE,
                            feedbackEvent.item))
                }
                dialog.show()
            }
            else -> {}
        }
    }

    private fun onGroupMagazineCreated(serviceEvent: UserSessionManager.ServiceEvent) {
        val topicRemoteId = serviceEvent.extraValue
        val magazineTitle = serviceEvent.extraLabel
        val magazineSection = serviceEvent.section

        // A null or blank topic ID skips the board work entirely. The magazine section opens only
        // if the find-or-create stream completes without error.
        if (!topicRemoteId.isNullOrBlank()) {
            FlipboardManager.instance.flap.fetchAllBoards()
                    .subscribeOnIo()
                    .flatMap(TopicBoardCreator(topicRemoteId, magazineSection, magazineTitle))
                    .doOnCompleted { BoardSectionActions.openMagazineSection(activity, magazineSection, topicRemoteId, "magazine_create") }
                    .subscribe(EmptySubscriber())
        }
    }

    private fun onFavoritesEvent(event: FavoritesManager.FavoritesEvent) {
        // All other favorites events are ignored.
        if (event is FavoritesManager.FavoritesEvent.SectionsLoaded) {
            // Every SectionsLoaded reload ends in scrollToNewlyAddedSection, which does nothing
            // unless a board was just added.
            navigateTo(pendingRunnable = { scrollToNewlyAddedSection() })
        }
    }

    /**
     * When the app returns to the foreground, refreshes the stale sections other than the current one and, if the
     * app had been in the background, refreshes the current page.
     */
    private fun onAppStateEvent(event: AppStateHelper.Event) {
        if (event is AppStateHelper.Event.Foreground) {
            // Once the adapter is ready, the favorites plus cover stories are filtered to sections
            // fetched over 15 minutes ago that are not the current page. The result is then
            // refreshed as one list.
            adapter.runWhenReady {
                // current is null before any sections are loaded, and in that case no section is
                // excluded.
                val current = if (adapter.sections != null) adapter.sectionAt(viewPager.getCurrentItem()) else null
                FavoritesManager.loadFavorites()
                        .subscribeOnIo()
                        .flatMap(ErrorLogger())
                        .mergeWith(Observable.just(FlipboardManager.instance.user.coverStoriesSection))
                        .filter(StaleSectionFilter)
                        .filter(UnrelatedSectionFilter(current))
                        .toList()
                        .doOnNext(SectionUpdater)
                        .subscribe(EmptySubscriber())
            }
            // Only a Foreground event that follows a Background event refreshes the visible page,
            // and only when its presenter is a SectionFeedPresenter.
            if (wasInBackground) {
                (adapter.presenterAt(adapter.currentPosition) as? SectionFeedPresenter)?.refresh()
                wasInBackground = false
            }
        } else if (event is AppStateHelper.Event.Background) {
            wasInBackground = true
        }
    }

    private fun showAddMagazinePrompt(delay: Long = 0L) {
        // Does nothing unless scrolling is locked.
        if (!scrollLocked) {
            return
        }

        viewPager.scrollToPage(adapter.createPagePosition, 1500, delay) {
            // Every way out of the sheet, cancel included, unlocks scrolling. "Not now" also
            // scrolls back to the first page.
            val dismissAction = { setScrollLock(false); Unit }

            ShareUsageTracker.logPromptShown(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
            val dialog = EducationSheetDialog.create(activity,
                R.string.edu_want_to_add_another_magazine, R.string.edu_how_to_add_magazines_later, false)
            dialog.setOnCancelAction(dismissAction)
            dialog.setPrimaryAction(R.string.add_another) {
                ShareUsageTracker.logPromptAccepted(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                dismissAction.invoke()
            }
            dialog.setSecondaryAction(R.string.not_now_button) {
                dismissAction.invoke()
                viewPager.scrollToPage(0, 1500)
            }
            dialog.show()
        }
    }

    /**
     * remoteId names the page to scroll to. canPersonalize chooses between the section sheet and
     * the add-magazine prompt.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    companion object {

        /**
         * Bundle keys written by saveState and read by the restore step in init.
         */
        private val KEY_SAVED_SECTION_ID = "saved_section_id"
        private val KEY_SAVED_SECTION_ID_TIMESTAMP = "saved_section_id_timestamp"
        private val KEY_SAVED_SECTION_PRESENTER = "section_presenter"
        private val KEY_SAVED_SECTION_PRESENTER_PAGE = "section_presenter_page"

        /**
         * The login code goes to loginForResult. The create-magazine code is the only one
         * handleActivityResult acts on.
         */
        private val REQUEST_CODE_LOGIN = 1337
        private val REQUEST_CODE_CREATE_MAGAZINE = 1338

        /**
         * The elapsedRealtime of the last favorites sync, shared by every controller instance.
         */
        private var lastRefreshTime: Long = 0
    }
}
