/*
 * Builds the join sheet's view once, when the sheet is constructed, and wires its button to
 * join(). join() sends the request on an IO thread, bound to the activity, and handles the answer
 * on the main thread. A result that is not a success is turned into an error, so a refusal and a
 * failed request both take the error path. Each path logs a join_group usage event, with success
 * set to 1 or 0.
 */
package flipboard.gui.community

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ViewUtil

/**
 * The sheet that asks to join a community group: its name and description over a join button.
 * The button sends the join to the server; once the server accepts, onJoin runs. A refusal or a
 * failed request shows an error and lets the user try again.
 */
class JoinSheet(private val activity: FlipboardActivity, private val section: Section, private val navFrom: String, private val onJoin: () -> Unit) {
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.community_join_sheet, null)
    private val joinButton = view.findViewById<Button>(R.id.community_join_sheet_button)!!

    init {
        view.findViewById<TextView>(R.id.community_join_sheet_title).text =
                StringFormatter.format(activity.getString(R.string.community_group_join_sheet_title), section.title)
        view.findViewById<TextView>(R.id.community_join_sheet_description).text =
                section.meta.authorDescription ?: section.tocSection.description ?: ""
        joinButton.setOnClickListener { join() }
    }

    fun getView(): View = view

    private fun join() {
        joinButton.isEnabled = false
        // The group to join is the join target if the section has one, otherwise its magazine
        // target, otherwise its own remote id.
        val target = section.meta.joinTarget ?: section.meta.magazineTarget ?: section.remoteId
        val request = FlipboardManager.instance.flapClient2.client.joinCommunityGroup(target).subscribeOnIo()
        ViewUtil.bindTo(request, activity).observeOnMain()
                .doOnNext { result ->
                    if (!result.success) {
                        // Throwing here hands the refusal to doOnError below, so onJoin is skipped
                        // and the user sees the same error as for a network failure.
                        throw IllegalStateException("join refused")
                    }
                    logJoin(1)
                    onJoin()
                }
                .doOnError {
                    logJoin(0)
                    // The button comes back only on error. After a successful join it stays
                    // disabled, so the same join is not sent twice.
                    joinButton.isEnabled = true
                    activity.getToastHelper().showError(activity.getString(R.string.something_wrong_error_message))
                }
                .subscribe(EmptySubscriber())
    }

    private fun logJoin(success: Int) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
        usageEvent.set(UsageEvent.CommonEventData.type, section.feedType)
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.sectionId)
        usageEvent.set(UsageEvent.CommonEventData.success, success)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()
    }
}
