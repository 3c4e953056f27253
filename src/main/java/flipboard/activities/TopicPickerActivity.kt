/*
 * Runs a first-launch screen where the user picks topics from recommended editorial boards, shown
 * in a RecyclerView of a header row, a loading row and topic rows. The activity and its adapter
 * share the `rows` list, and `loadBoards` fills it with topic rows once the boards arrive. The
 * view holders share `selectedTopics` with the continue button. Tapping a topic toggles its
 * membership and refreshes the button. Continue or login ends in `launchHome`, which runs
 * `completeSelection` and then starts `LaunchActivity` in a fresh task.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.experiments.ngl.NglExperiment
import flipboard.gui.AlertHelper
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.bindActivityView
import flipboard.gui.contextColor
import flipboard.gui.section.applyNavFrom
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.AccountSignIn
import flipboard.util.CrashReporter
import flipboard.util.FirstLaunchHelper
import flipboard.util.OnboardingPrefs

/**
 * Open so a subclass can override `title`, `navFrom`, `continueOnboarding` and `launchHome`.
 */
open class TopicPickerActivity : FlipboardActivity() {
    companion object Launcher {
        /**
         * Each row stores one of these view-type ids, and `onCreateViewHolder` matches on it, so
         * the three values must stay distinct.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_TOPIC = 1
        private const val TYPE_LOADING = 2

        fun launch(context: Context) {
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }

    private val loginButton: View by bindActivityView(R.id.topic_picker_login_button)
    private val continueButton: IconButton by bindActivityView(R.id.topic_picker_continue_button)
    private val legalInfoTextView: TextView by bindActivityView(R.id.topic_picker_tos_and_privacy_policy)
    private val retryButton: View by bindActivityView(R.id.topic_picker_retry_button)
    private val colorGray: Int by contextColor(R.color.gray_medium)
    private val colorRed: Int by contextColor(R.color.brand_red)

    protected open val title: String get() = resources.getString(R.string.find_your_passion_title)
    protected open val navFrom = "firstlaunch"
    /**
     * One shared instance, because `LoadingRow` does not override equality and
     * `rows.remove(loadingRow)` matches by identity; retry re-adds this same object.
     */
    private val loadingRow = TopicPickerRow.LoadingRow()
    /**
     * Starts as header then spinner, and topic rows are appended after the spinner is removed, so
     * the header always stays at position 0.
     */
    private val rows = mutableListOf(TopicPickerRow.HeaderRow(), loadingRow)
    /**
     * A linked set keeps tap order and ignores a second add of an equal topic; `completeSelection`
     * relies on this order for favorites and for the last-index flag.
     */
    private val selectedTopics = linkedSetOf<TopicInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        defaultBehaviorEnabled = false

        setContentView(R.layout.topic_picker)
        val adapter = TopicAdapter()
        findViewById<RecyclerView>(R.id.topic_picker_list).apply {
            layoutManager = LinearLayoutManager(this@TopicPickerActivity, LinearLayoutManager.VERTICAL, false)
            this.adapter = adapter
        }

        // Sets the initial state before any tap: with zero topics chosen, the button is disabled
        // and asks for 3 more.
        refreshContinueButton()
        // The exit event is sent first, so its `number_items` records the selection as it stands
        // when the user leaves.
        continueButton.setOnClickListener { sendExitEvent(false).also { continueOnboarding() } }
        loginButton.setOnClickListener {
            sendExitEvent(true)
            // On success this passes true, so `completeSelection` skips adding the picked topics
            // and only clears the first-launch state.
            AccountLoginActivity.loginForResult(this, true, true, navFrom, 24242, false) { resultCode, _ ->
                if (resultCode == Activity.RESULT_OK) {
                    launchHome(true)
                }
            }
        }

        legalInfoTextView.applyNavFrom(navFrom)
        // The first attempt passes false; the flag only changes the crash-report message.
        loadBoards(adapter, false)

        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }

    protected open fun continueOnboarding() {
        if (AndroidUtil.isOnline(this)) {
            AccountLoginActivity.loginForResult(this, false, true, navFrom, 24242, false) { resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    // A null intent or a missing extra both count as false, so the selected topics
                    // are then added as sections.
                    val loggedIn = data?.getBooleanExtra("logged_into_existing_account", false) ?: false
                    launchHome(loggedIn)
                }
            }
        } else {
            // Offline users skip login and go straight home with false, so their picked topics are
            // still added.
            launchHome(false)
        }
    }

    private fun loadBoards(adapter: TopicAdapter, retry: Boolean) {
        // Hidden at the start of every attempt and shown again only from the error handler.
        retryButton.visibility = View.GONE

        // An empty or null editorial list is thrown inside `doOnNext`, so it reaches the same
        // `doOnError` path as a network failure.
        FlipboardManager.instance.user.recommendedBoards
                .observeOnMain()
                .doOnNext { boards ->
                    val editorialBoards = boards.editorialResults?.takeUnless { it.isEmpty() }
                            ?: throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
                    // The spinner is removed before appending, so the topics follow the header
                    // directly.
                    rows.remove(loadingRow)
                    rows.addAll(editorialBoards.map { TopicPickerRow.TopicRow(it) })
                    adapter.notifyDataSetChanged()
                }
                .doOnError { e ->
                    rows.remove(loadingRow)
                    // The list is refreshed after the spinner is removed, so the screen shows only
                    // the header plus the alert.
                    adapter.notifyDataSetChanged()
                    AlertHelper.show(this, getString(R.string.please_try_again_later))
                    val message = if (retry) "No topics to display in multi-topic picker after retry" else "No topics to display in multi-topic picker"
                    CrashReporter.reportException(IllegalStateException(message, e))
                    retryButton.visibility = View.VISIBLE
                    // A new listener is set after each failure; it puts the spinner back before
                    // starting the retry.
                    retryButton.setOnClickListener {
                        rows.add(loadingRow)
                        adapter.notifyDataSetChanged()
                        loadBoards(adapter, true)
                    }
                }
                .subscribe(EmptySubscriber())
    }

    private fun refreshContinueButton() {
        // Continue stays disabled below three topics. The message shows the number still missing.
        if (selectedTopics.size < 3) {
            // For example, with one topic chosen the string receives 3 - 1 = 2.
            continueButton.text = getString(R.string.first_launch_follow_n_more_topics, 3 - selectedTopics.size)
            continueButton.isEnabled = false
            continueButton.setBackgroundTintColor(colorGray)
        } else {
            continueButton.setText(R.string.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(colorRed)
        }
    }

    /**
     * Passing true skips all section setup and only clears first launch; false follows the
     * selected topics, favorites some of them and refreshes cover stories.
     */
    protected fun completeSelection(addSections: Boolean) {
        if (!addSections) {
            NglExperiment.setEligibleForNgl(true)
            NglExperiment.shouldUseNglEverywhere
            FirstLaunchHelper.addDefaultSections()
            val sectionsToAddToMagazine: MutableList<Section> = arrayListOf()
            // This is -1 for an empty selection, so no index matches and no call gets the true
            // flag.
            val lastTopicIndex = selectedTopics.size - 1

            val sections = selectedTopics.map { Section(it) }
            sections.withIndex().forEach { (i, section) ->
                if (i < 5) {
                    sectionsToAddToMagazine.add(section)
                }
                // The third argument is true only for the final topic in tap order.
                FlipboardManager.instance.user.addSection(section, true, i == lastTopicIndex, navFrom, null)
            }

            UsageTracker.enabled.set(true)

            // Logged-in users get onboarding state 0. Other users get activation tracking and, if
            // any sections were collected, favorites.
            if (FlipboardManager.instance.user.isLoggedIn) {
                OnboardingPrefs.setOnboardingState(0)
            } else {
                AccountSignIn.trackActivation(navFrom)
                if (sectionsToAddToMagazine.isNotEmpty()) {
                    FavoritesManager.addFavorites(sectionsToAddToMagazine, navFrom).subscribe(EmptySubscriber())
                }
            }

            val coverStoriesSection = FlipboardManager.instance.user.coverStoriesSection
            // The refresh of the cover stories section is passed the newly built sections.
            FeedRefresher.refreshSectionWithLimit(coverStoriesSection, true, sections = sections)
        }

        // Runs on both branches, so this step is never skipped.
        FlipboardManager.instance.clearFirstLaunch()
    }

    protected open fun launchHome(addDefaultSections: Boolean) {
        completeSelection(addDefaultSections)
        val launchIntent = LaunchActivity.createIntent(this, navFrom)
        // New-task plus clear-task removes this activity from the back stack, so Back cannot
        // return to the picker.
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(launchIntent)
    }

    override fun getPageId(): String = "topic_picker"

    private fun sendExitEvent(existingUser: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        // Only the login button passes true; continue reports `unknown`.
        usageEvent.set(UsageEvent.CommonEventData.method, if (existingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
        usageEvent.set(UsageEvent.CommonEventData.number_items, selectedTopics.size)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.success, 1)
        usageEvent.submit()
    }

    /**
     * Each row carries its view type, so the adapter reads the type straight from the list.
     */
    private sealed class TopicPickerRow(val type: Int) {
        class HeaderRow : TopicPickerRow(TYPE_HEADER)
        class LoadingRow : TopicPickerRow(TYPE_LOADING)
        class TopicRow(val topicInfo: TopicInfo) : TopicPickerRow(TYPE_TOPIC)
    }

    private inner class TopicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Counts the header, the spinner if present, and all topic rows.
         */
        override fun getItemCount(): Int = rows.size

        override fun getItemViewType(position: Int): Int {
            return rows[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_HEADER -> HeaderViewHolder(parent)
                // Any other type, including `TYPE_TOPIC`, falls through to a topic holder.
                TYPE_LOADING -> LoadingViewHolder(parent)
                else -> TopicViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Header text is set in the holder's `init` and the spinner is static, so only topic
            // holders need binding; the cast holds because the holder type came from this row's
            // own type.
            if (holder is TopicViewHolder) {
                val row = rows[position] as TopicPickerRow.TopicRow
                holder.bind(row.topicInfo)
            }
        }
    }

    /**
     * Inner so it can read the overridable `title`.
     */
    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                    R.layout.topic_picker_header_row, parent, false)) {
        init {
            (itemView as TextView).text = title
        }
    }

    /**
     * Not inner because it needs no activity state.
     */
    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                    R.layout.user_list_row_loading, parent, false))

    private inner class TopicViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                    R.layout.topic_picker_topic_row, parent, false)) {
        val topicTagView: TopicTagView = itemView.findViewById(R.id.topic_picker_topic_row_topic_tag)
        /**
         * Stays null until `bind`, and the click listener ignores taps while it is null.
         */
        var topicInfo: TopicInfo? = null
            private set

        init {
            // Tapping either the tag or the whole row toggles the topic's selection
            val listener = View.OnClickListener {
                // The toggle reads the view's selected flag, which stays in step with the set only
                // because `bind` resets it from `selectedTopics` whenever the holder is reused.
                topicInfo?.let { topicInfo ->
                    if (topicTagView.isSelected) {
                        topicTagView.isSelected = false
                        selectedTopics.remove(topicInfo)
                    } else {
                        topicTagView.isSelected = true
                        selectedTopics.add(topicInfo)
                    }
                    refreshContinueButton()
                }
            }
            topicTagView.setOnClickListener(listener)
            itemView.setOnClickListener(listener)
        }

        fun bind(topicInfo: TopicInfo) {
            this.topicInfo = topicInfo
            topicTagView.setTopicText(topicInfo.title)
            // A recycled holder is checked against the set, so a topic scrolled back into view
            // keeps its selection.
            topicTagView.isSelected = selectedTopics.contains(topicInfo)
        }
    }
}
