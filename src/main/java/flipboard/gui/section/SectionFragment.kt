/*
 * Hosts one section in a flip view. It finds the section named by the fragment arguments and
 * builds a SectionPresenter for it. If the current user has no section with that id, it loads the
 * favorites asynchronously and finishes the activity when the id is not among them or the load
 * fails. onCreateView returns no view until both presenter and section are set. On phone layouts
 * it wraps the flip view in a pull-to-refresh container whose spinner follows the section's item
 * events. Lifecycle callbacks are forwarded to the presenter, and the activity is also finished
 * when a magazine or board removal event arrives.
 */
package flipboard.gui.section

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardFragment
import flipboard.flip.FlipView
import flipboard.gui.RefreshableContainer
import flipboard.io.FavoritesManager.loadFavorites
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.Section.ItemEvent
import flipboard.service.UserSessionManager.ServiceEvent
import flipboard.service.UserSessionManager.ServiceEventType
import flipboard.service.refreshSectionWithLimit
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.mainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.ShareUsageTracker
import flipboard.util.bindTo
import rx.functions.Action1
import rx.functions.Func1

class SectionFragment : FlipboardFragment() {
    private var presenter: SectionPresenter? = null
    private var section: Section? = null
    /** What the fragment shows: its presenter, once the section is found. */
    val sectionContent: SectionPresenter? get() = presenter

    /**
     * These delegates read the fragment arguments under the same keys that newInstance writes, so
     * any key renamed here must also be renamed there.
     */
    val sectionId by FlipboardFragment.StringExtra("sid")
    val navFrom by FlipboardFragment.StringExtra("nav_from")
    private val showToolbar by FlipboardFragment.BooleanExtra("show_toolbar")
    private val launchedFromOtherApp by FlipboardFragment.BooleanExtra("extra_launched_from_samsung")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sectionIdString = sectionId
        // Without a section id nothing can be shown, so the activity is finished and none of the
        // lookups or subscriptions below are set up.
        if (sectionIdString == null) {
            flipboardActivity?.finish()
            return
        }

        // The synchronous lookup wins when it succeeds. Only a null result falls through to the
        // asynchronous favorites load, whose callback runs on the main thread and is bound to this
        // fragment's lifecycle.
        FlipboardManager.instance.currentUser.findSection(sectionIdString)
                ?.let {
                    createPresenter(it)
                    section = it
                }
                ?: run {
                    // If we can't find the section, look it up in the loaded favorites.
                    loadFavorites()
                            .mainThread()
                            .bindTo(this)
                            .doOnNext(Action1<List<Section>> { list ->
                                // Close the activity if the section is not in the list.
                                list.firstOrNull { it.hasId(sectionIdString) }?.let {
                                    createPresenter(it)
                                    section = it
                                }
                                        ?: run {
                                            flipboardActivity?.finish()
                                        }
                            }).doOnError(Action1<Throwable> {
                                // If loading the favorites fails, close the activity.
                                flipboardActivity?.finish()
                            }).subscribe(EmptySubscriber<Any>())
                }

        // Close the activity when a magazine or board is removed.
        val unSubObserver = FlipboardManager.instance.currentUser.sectionEvents
                .eventsFor(ServiceEventType.MAGAZINE_REMOVED, ServiceEventType.BOARD_REMOVED)
                .bindTo(this)
        // A magazine or board removal finishes the activity only when the removed section is this one.
        unSubObserver.mainThread()
                .doOnNext(Action1<Any> {
                    // The != false test finishes the activity when the event's section has this
                    // id. It also finishes when the event is not a ServiceEvent or carries no
                    // section, because null compared with false is also unequal.
                    if ((it as? ServiceEvent)?.section?.hasId(sectionIdString) != false) {
                        flipboardActivity?.finish()
                    }
                }).subscribe()
    }

    /**
     * A missing nav_from argument becomes "unknown". The activity provider is a lambda, so the
     * presenter reads flipboardActivity each time it asks rather than capturing it now.
     */
    private fun createPresenter(section: Section) {
        presenter = SectionPresenter(
                navFrom ?: "unknown",
                showToolbar,
                section,
                true,
                FlipboardManager.instance.isTablet2(),
                launchedFromOtherApp,
                false,
                enableSectionFilteringAggregator = true,
                activityProvider = { flipboardActivity })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view while the presenter or section is still unset. That includes the time
        // before the favorites load has found the section.
        val presenter = presenter ?: return null
        val section = section ?: return null
        if (container == null) return null

        // The presenter state comes from the bundle that onSaveInstanceState stored under the same
        // "section_presenter" key. It is null on a first launch.
        presenter.restoreState(savedInstanceState?.getBundle("section_presenter"))
        val sectionView = presenter.getFlipView()
        sectionView.id = R.id.section_flip_view
        // Tablets flip horizontally and all other devices flip vertically. The same isTablet2 flag
        // is passed to the presenter in createPresenter.
        sectionView.orientation = if (FlipboardManager.instance.isTablet2()) FlipView.Orientation.HORIZONTAL else FlipView.Orientation.VERTICAL
        flipboardActivity?.attachFlipView(sectionView)

        // Wrap the presenter view in a pull-to-refresh container on phone layouts.
        if (FlipboardManager.instance.isPhoneLayout) {
            val refreshContainer = RefreshableContainer(container.context)
            refreshContainer.addView(presenter.getFlipView())

            val appSpacing = container.context.getResources().getDimensionPixelSize(R.dimen.spacing_32)
            val refreshTriggerOffset = container.context.getResources().getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset)
            // The indicator starts at spacing_32 and rests lower by the pull-to-refresh offset.
            // For example, 96 px and 48 px give a start of 96 and an end of 144.
            val refreshStartOffset = appSpacing + refreshTriggerOffset
            refreshContainer.setProgressViewOffset(false, appSpacing, refreshStartOffset)
            refreshContainer.setColorSchemeResources(R.color.brand_red)

            // Trigger a refresh of the section on pull down.
            refreshContainer.setOnRefreshListener(PullRefreshListener(section, refreshContainer))

            // Show or hide the refresh indicator based on the section's item events.
            val itemEvents = section.itemEventBus.events()
            // Load-more events are dropped, so paging in further items never drives the pull-down
            // spinner. The stream is bound to the refresh container rather than to the fragment.
            val refreshEvents = itemEvents.bindTo(refreshContainer).filter(NotLoadMoreFilter)
            refreshEvents.mainThread().subscribe(RefreshStateConsumer(refreshContainer))
            return refreshContainer
        } else {
            return presenter.getContentView()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The presenter's state is saved under the key that onCreateView restores. A null
        // presenter stores a null bundle.
        outState.putBundle("section_presenter",  presenter?.saveState())
    }

    override fun onResume() {
        super.onResume()
        presenter ?.setActive(true, true)
    }

    override fun onPause() {
        presenter ?.setActive(false, true)
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter ?.stop()
    }

    /**
     * Logs a pull-down reload and refreshes the [Section]; hides the refresh indicator if no
     * refresh was started.
     */
    private class PullRefreshListener (
            /**
             * The [Section] to refresh.
             */
            private val section: Section,

            /**
             * The [RefreshableContainer] whose refresh indicator is hidden if no refresh was started.
             */
            private val refreshContainer: RefreshableContainer

    ) : SwipeRefreshLayout.OnRefreshListener {

        /**
         * A section reload usage event tagged "pull_down" is submitted before the refresh is
         * attempted, so it is logged even when no refresh starts.
         */
        override fun onRefresh() {
            val pullDownRefreshEvent = ShareUsageTracker.UsageEventFactory.create(
                    UsageEvent.EventCategory.section,
                    UsageEvent.EventAction.reload,
                    section)
            pullDownRefreshEvent.set(UsageEvent.CommonEventData.target_id, "pull_down")
            pullDownRefreshEvent.submit()

            // A false result means no refresh was started, so no Finished or Error event would
            // arrive to stop the spinner. It is stopped here instead.
            if (!refreshSectionWithLimit(section, false)) {
                refreshContainer.setRefreshing(false)
            }
        }
    }

    /**
     * Lets through only events that are not load-more events.
     */
    private object NotLoadMoreFilter: Func1<ItemEvent, Boolean> {
        /**
         * Only ItemEvent.isLoadMore is checked. Any event without that flag passes through to
         * RefreshStateConsumer.
         */
        override fun call(event: ItemEvent): Boolean {
            return !event.isLoadMore
        }
    }

    /**
     * Updates the refresh state on the input [RefreshableContainer] for any `event` received.
     */
    private class RefreshStateConsumer(
            private val refreshContainer: RefreshableContainer
    ) : Action1<ItemEvent> {
        /**
         * Loading turns the spinner on, and Finished or Error turn it off. Cached, Updated, any
         * other event type and a null event all leave its state unchanged.
         */
        override fun call(event: ItemEvent?) {
            when(event) {
                is ItemEvent.Loading -> refreshContainer.setRefreshing(true)
                is ItemEvent.Cached-> Unit
                is ItemEvent.Updated -> Unit
                is ItemEvent.Finished,
                is ItemEvent.Error -> refreshContainer.setRefreshing(false)
                else -> Unit
            }
        }
    }

    companion object {

        /**
         * Writes the four argument keys that the extra delegates above read back. The fragment has
         * no other way to receive its section id.
         */
        fun newInstance(
                sectionId: String,
                navFrom: String,
                showToolbar: Boolean,
                isLaunchedFromOtherApp: Boolean): SectionFragment {
            val args = Bundle(2)
            args.putString("sid", sectionId)
            args.putString("nav_from", navFrom)
            args.putBoolean("show_toolbar", showToolbar)
            args.putBoolean("extra_launched_from_samsung", isLaunchedFromOtherApp)

            val result = SectionFragment()
            result.setArguments(args)
            return result
        }
    }
}
