/*
 * Builds the action sheets that an item's overflow button opens, and the nested sheets for
 * reporting and "show less" feedback reached from them. showOverflowMenu adds each row only when
 * the item, the section and the login state allow it. Each row's lambda hands the work to
 * AppServices or to the deeper menus in this object. The submenus gather the user's picks in local
 * sets and flags that row clicks toggle, and act on them only in the sheet's click listener, which
 * sends server requests, applies local changes and logs usage events. Several sheets log an
 * unsuccessful event when they are cancelled.
 */
package flipboard.gui.section

import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.comments.CommentsSheet
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigHelper
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.service.adInfo
import flipboard.service.feedMetadata
import flipboard.service.hasHtmlTitle
import flipboard.service.isGroupSection
import flipboard.service.isOwnedBy
import flipboard.service.isPromoted
import flipboard.gui.board.displayTitle
import flipboard.toolbox.StringFormatter as Format
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.events.SimpleSubscriber
import flipboard.toolbox.colorOf as getColorCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.ShareUsageTracker
import flipboard.util.ActionSheet
import flipboard.util.AppServices
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageSaveChecker
import flipboard.util.ImageSaver
import flipboard.util.Navigation
import flipboard.util.UriUtil
import java.util.LinkedHashSet

/**
 * Holds no fields: all menu state lives in locals that the click lambdas of each sheet capture, so
 * every call builds fresh state.
 */
object ItemOverflowMenu {
    @JvmStatic
    fun showOverflowMenu(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section, favicon: View? = null, attributionImage: View? = null, contentPosition: Int = 0, hasVisibility: Boolean = false) {
        ShareUsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null).submit()
        val sheet = ActionSheet.create(activity)
        // Computed once because the same text is reused as the title of the show-less submenu. It
        // is null for promoted sections, ad items, or items without a reason, and then no title is
        // added.
        val reasonText = buildReasonText(activity, item, section, "layout_overflow")
        reasonText?.let {
            sheet.addTitle(it)
        }
        if (hasVisibility) {
            val itemToLike = item.itemForFlipboardLike
            if (itemToLike != null) {
                // The label reflects itemToLike's liked state when the sheet is built; it does not
                // update while the sheet stays open.
                sheet.addItem(if (itemToLike.isLiked)
                    R.string.item_was_liked_state
                else
                    R.string.like_button) {
                    AppServices.toggleLike(activity, section, item, itemToLike, "layout_overflow")
                }
            }
            // canShareUrl gates both the flip row here (only with visibility) and the share row
            // below.
            if (item.canShareUrl()) {
                sheet.addItem(R.string.add_button) {
                    AppServices.flipItem(activity, favicon, section, item, "layout_overflow", null, attributionImage, contentPosition)
                }
            }
        }
        if (item.canReply) {
            sheet.addItem(R.string.comments_header) {
                CommentsSheet.show(activity, section, item)
            }
        }
        if (item.canShareUrl()) {
            sheet.addItem(R.string.share_button) {
                // While the Messenger proxy is active, sharing is routed to it instead of the
                // general share flow.
                if (FacebookMessengerProxy.isActive) {
                    FacebookMessengerProxy.sendItem(section, item)
                } else {
                    AppServices.shareItem(activity, item, section, "layout_overflow")
                }
            }
        }
        sheet.addItem(R.string.view_on_web_popover) {
            AppServices.openInBrowser(activity, item)
            ShareUsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service).set(UsageEvent.CommonEventData.nav_from, "layout_overflow").submit()
        }
        if (ImageSaveChecker.canSaveImage(item)) {
            sheet.addItem(R.string.save_image_to_device) {
                ImageSaver.saveImage(activity, item, section)
            }
        }
        // The save-to-service row needs a logged-in user with a read-later service that has a
        // display name; a null at any step hides the row.
        val loggedIn = AppServices.flipboardManager.user.isLoggedIn
        if (loggedIn) {
            val configService = FlipboardManager.instance.user.readLaterService
            configService?.displayName()?.let {
                sheet.addTextItem(Format.format(activity.getString(R.string.save_to_service_format), it)) {
                    AppServices.readLater(activity, item, section)
                    ShareUsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later, section, item, item.service).submit()
                }
            }
        }
        // Show-less is hidden for promoted sections, sections carrying ad info, and items with a
        // flintAd. isMutingDomainAllowed is true when the domain is null or empty, so its negation
        // means a domain exists. Example: no topic locale and sourceDomain "" hides the row,
        // because the non-topic submenu would only offer domain muting, which addMuteDomainEntry
        // skips for an empty domain.
        val isPromoted = section.isPromoted
        val isPromotedStock = section.adInfo != null
        val isPromotedAd = item.flintAd != null
        val isMutingDomainAllowed = item.sourceDomain.isNullOrEmpty()
        if (!isPromoted && !isPromotedStock && !isPromotedAd && (FlipboardManager.instance.isTopicLocaleAvailable || !isMutingDomainAllowed)) {
            sheet.addItem(R.string.show_less_like_this) {
                showShowLessMenu(activity, item, section, reasonText, "layout_overflow")
                ShareUsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, item, null).submit()
            }
        }
        // Reporting is offered for every item, including promoted ones.
        sheet.addItem(R.string.flag_inappropriate) {
            showReportMenu(activity, item, section, "layout_overflow")
        }
        // Remove needs section ownership or item authorship plus a non-null item URI.
        // Promote-to-cover additionally needs ownership. The remove label switches for group
        // sections.
        val didMetadata = section.isOwnedBy(FlipboardManager.instance.user)
        val didItem = item.isAuthor(FlipboardManager.instance.user)
        val flintKey = UriUtil.getItemUri(section, item)
        if ((didMetadata || didItem) && flintKey != null) {
            sheet.addItem(if (section.isGroupSection) R.string.action_sheet_remove_from_group else R.string.action_sheet_remove) {
                AppServices.removeItem(activity, item, section)
            }
            if (didMetadata) {
                sheet.addItem(R.string.action_sheet_promote_to_cover) {
                    AppServices.promoteToCover(activity, item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                }
            }
        }
        sheet.show()
    }

    /**
     * Returns null for promoted sections and ad items. Otherwise the item's own reason wins over
     * the section's feed-metadata reason. Its links are kept only where toValidSectionLink gives a
     * non-null value, and tapping a link opens that section tagged with navFrom.
     */
    fun buildReasonText(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): CharSequence? {
        val isPromoted = section.isPromoted
        val isPromotedAd = item.flintAd != null
        if (!isPromoted && !isPromotedAd) {
            val reason = item.reason ?: section.feedMetadata.reason
            return reason?.text?.let { text ->
                FeedTextFormatter.formatWithLinks(text, reason.sectionLinks?.mapNotNull { it.toValidSectionLink() },
                        activity.getColorCompat(R.color.black), null, true) {
                    SectionNavigator.from(it).open(activity, navFrom)
                }
            }
        }
        return null
    }

    /**
     * Logs the report tap before building the sheet. The title is omitted for promoted content.
     * The off-topic row appears only when there is at least one topic. The infringement row opens
     * a submenu; the remaining rows open a report dialog with a claim and method pair.
     */
    fun showReportMenu(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val event = ShareUsageTracker
                .createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()

        val sheet = ActionSheet.create(activity)
        val isPromoted = section.isPromoted
        val isPromotedAd = feedItem.flintAd != null
        if (!isPromoted && !isPromotedAd) {
            sheet.addTitle(R.string.report_inappropriate_title)
        }
        // The section's root topic is inserted at index 0 under the section's display title.
        // distinctBy keeps the first occurrence, so root "t1" with related [t1 "Tech", t2] yields
        // [t1 with the section title, t2].
        val topics: MutableList<TopicEntry> = feedItem.relatedTopics.map { TopicEntry(it.remoteid, it.title) }.toMutableList()
        section.feedMetadata.rootTopic?.let {
            topics.add(0, TopicEntry(it, section.displayTitle()))
        }

        // keep only one entry per topic id
        topics.distinctBy { it.remoteId }.toList().let { uniqueTopics ->
            if (uniqueTopics.isNotEmpty()) {
                sheet.addItem(R.string.less_like_this_off_topic) {
                    showOffTopicDialog(activity, section, feedItem, navFrom, uniqueTopics)
                }
            }
        }
        sheet.addItem(R.string.report_content_type_intrusive_ads) {
            // Only intrusive ads passes isUGC as false; the other report types keep the default
            // true.
            addReportOptions(activity, section, feedItem, navFrom, "intrusiveads", "intrusive_ad", false)
        }
        sheet.addItem(R.string.report_content_type_infringement) {
            showCopyrightInfringementMenu(activity, feedItem, section, navFrom)
        }
        sheet.addItem(R.string.report_content_type_offensive) {
            addReportOptions(activity, section, feedItem, navFrom, "offensive", "offensive")
        }
        sheet.addItem(R.string.report_content_type_explicit) {
            addReportOptions(activity, section, feedItem, navFrom, "nsfw", "nsfw")
        }
        sheet.addItem(R.string.report_content_type_objectionable) {
            addReportOptions(activity, section, feedItem, navFrom, "objectionable", "objectionable")
        }
        // Backing out of the report menu logs a report with success 0 and no target.
        sheet.setOnCancelListener {
            logReportEvent(feedItem, section, false, null, navFrom)
        }
        sheet.show()
    }

    /**
     * A multi-select sheet: rows stay open on click and toggle membership in toReport. The
     * LinkedHashSet keeps click order for the joined titles. TopicEntry does not override equals,
     * so membership is by instance; the same instances from list are added and removed, which
     * keeps toggling consistent.
     */
    private fun showOffTopicDialog(activity: FlipboardActivity,
                                   section: Section,
                                   item: FeedItem,
                                   navFrom: String,
                                   list: List<TopicEntry>) {
        val toReport: MutableSet<TopicEntry> = LinkedHashSet()
        val sheet = ActionSheet.create(activity)
        sheet.addTitle(R.string.how_is_this_off_topic)
        for (topicEntry: TopicEntry in list) {
            val text = Format.format(activity.resources.getString(R.string.this_story_wrong_topic_format, topicEntry.title))
            sheet.addTextItem(text, dismissOnClick = false) {
                // The row view's own selected flag holds the toggle state; it is flipped first and
                // then read back to style the row.
                it.itemView.isSelected = !it.itemView.isSelected
                val isSelected: Boolean = it.itemView.isSelected
                it.titleView.setTextColor(activity.getColorCompat(if (isSelected) R.color.brand_red else R.color.black))
                it.checkmarkView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

                if (isSelected) toReport.add(topicEntry) else toReport.remove(topicEntry)
            }
        }
        // On confirm, logs show_less with method off_topic, success only if something is picked,
        // and titles joined by commas, for example "Tech,Science". One flagItem request is sent
        // per picked topic, the feedback event is posted only when something was reported, and the
        // sheet always dismisses.
        sheet.setOnClickListener {
            val topicTitles = toReport.map { it.title }.toList().joinToString(",")
            logShowLessEvent(item, section, toReport.isNotEmpty(), "off_topic", topicTitles, navFrom)
            for (topicEntry in toReport) {
                // Group sections use a different claim for the same flag request.
                val claim = if (section.isGroupSection) "reportGroupPost" else "offtopic"
                val ob = FlipboardManager.instance.flapClient.api.flagItem(item.socialId, topicEntry.remoteId, item.sourceURL, claim)
                // Fire-and-forget on IO; the response is ignored by EmptySubscriber.
                ob.subscribeOnIo().subscribe(EmptySubscriber())
            }
            if (toReport.isNotEmpty()) {
                FlipboardManager.instance.user.feedbackEvents.post(UserSessionManager.FeedbackEvent(UserSessionManager.FeedbackReason.OFF_TOPIC, item))
            }
            sheet.dismiss()
        }
        sheet.show()
    }

    /**
     * Pairs a topic's remote id with the title shown in the off-topic rows.
     */
    class TopicEntry(val remoteId: String, val title: String)

    /**
     * Encodes success as 1 or 0. targetId carries the report method, such as "nsfw", or null when
     * the sheet was cancelled.
     */
    private fun logReportEvent(feedItem: FeedItem, section: Section, success: Boolean, targetId: String?, navFrom: String?) {
        val event = ShareUsageTracker
                .createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, feedItem, null)
                .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.target_id, targetId)
        event.submit()
    }

    /**
     * target_id is set only when non-empty, so an empty joined title string (nothing picked)
     * leaves it out of the event.
     */
    fun logShowLessEvent(feedItem: FeedItem, section: Section, success: Boolean, method: String, targetId: String?, navFrom: String?) {
        ShareUsageTracker
                .createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
                .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .apply { targetId.takeIf { !it.isNullOrEmpty() }?.let { this.set(UsageEvent.CommonEventData.target_id, it) } }
                .submit()
    }

    /**
     * Wraps report logging into the dialog's confirm and cancel listeners, using method as the
     * logged target while claim goes to the dialog.
     */
    private fun addReportOptions(
            activity: FlipboardActivity,
            section: Section,
            feedItem: FeedItem,
            navFrom: String,
            claim: String,
            method: String,
            isUGC: Boolean = true
    ) {
        val onConfirm = View.OnClickListener { logReportEvent(feedItem, section, true, method, navFrom) }
        val onCancel = View.OnClickListener { logReportEvent(feedItem, section, false, method, navFrom) }
        AppServices.ReportHelper.showReportDialog(activity, section, feedItem, claim, isUGC, onConfirm, onCancel)
    }

    /**
     * Each choice logs a successful report before opening the legal page, whose URL comes from
     * config; cancelling logs a failed report.
     */
    private fun showCopyrightInfringementMenu(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        val sheet = ActionSheet.create(activity)
        sheet.addItem(R.string.report_content_type_infringement_copyright) {
            logReportEvent(item, section, true, "infringe_copyright", navFrom)
            Navigation.openWebPage(activity, activity.getString(R.string.legal_web_page_copyright), ConfigHelper.getConfig().copyrightUrl, navFrom)
        }
        sheet.addItem(R.string.report_content_type_infringement_ip) {
            logReportEvent(item, section, true, "infringe_ip", navFrom)
            Navigation.openWebPage(activity, activity.getString(R.string.legal_web_page_trademark), ConfigHelper.getConfig().trademarkUrl, navFrom)
        }
        sheet.setOnCancelListener {
            logReportEvent(item, section, false, null, navFrom)
        }
        sheet.show()
    }

    /**
     * Adds rows only for related topics not already among the reason links, so a topic is not
     * listed twice. Toggling adds the link to, or removes it from, toDisinterest, which is acted
     * on only at confirm.
     */
    private fun addRelatedTopicEntries(
            activity: FlipboardActivity,
            sheet: ActionSheet,
            item: FeedItem,
            toDisinterest: MutableSet<FeedSectionLink>,
            otherLinks: List<FeedSectionLink>
    ) {
        item.relatedTopics
                .filter { link -> otherLinks.none { link.remoteid == it.remoteid } }
                .forEach { link ->
                    val view = createTopicDisinterestView(
                            activity,
                            sheet,
                            FeedTextFormatter.formatTopicTitle(link.title),
                            R.string.tune_show_less,
                            R.string.undo_button) { isDisinterested ->
                        if (isDisinterested) toDisinterest.add(link) else toDisinterest.remove(link)
                    }
                    sheet.addView(view)
                }
    }

    /**
     * Inflates one row through the sheet and returns it, since apply yields the receiver. The
     * row's selected flag is the state, the button label flips between the disinterest and undo
     * strings, and click receives the new state.
     */
    private fun createTopicDisinterestView(
            activity: FlipboardActivity,
            sheet: ActionSheet,
            title: CharSequence,
            stringForDisinterest: Int,
            stringForUndo: Int,
            click: (Boolean) -> Unit
    ) = (sheet.inflate(R.layout.item_action_topic_disinterest_submenu_list_item)).apply {
        val topicName: TextView = findViewById(R.id.topic_name)
        topicName.text = title
        val topicSelect: TextView = findViewById(R.id.topic_select)
        topicSelect.setText(stringForDisinterest)
        topicSelect.setOnClickListener {
            // Inside apply, isSelected is the inflated row's flag, not the button's; the local
            // copy below just snapshots it.
            isSelected = !isSelected
            val isSelected: Boolean = isSelected
            topicName.setTextColor(activity.getColorCompat(if (isSelected) R.color.brand_red else R.color.text_black))
            topicSelect.text = activity.resources.getString(if (isSelected) stringForUndo else stringForDisinterest)
            click(isSelected)
        }
    }

    /**
     * Adds an unfollow row only when the user follows a section whose remote id matches the link;
     * otherwise nothing is added. HTML titles are formatted first.
     */
    private fun addFollowedSectionEntry(
            activity: FlipboardActivity,
            sheet: ActionSheet,
            toUnfollow: MutableSet<Section>,
            link: FeedSectionLink
    ) {
        FlipboardManager.instance.user.sections
                .firstOrNull { link.remoteid == it.remoteId }
                ?.let { section ->
                    val title = if (section.hasHtmlTitle()) FeedTextFormatter.formatTopicTitle(link.title) else link.title
                    sheet.addView(createTopicDisinterestView(
                            activity,
                            sheet,
                            title,
                            R.string.unfollow_button,
                            R.string.social_button_follow) { if (it) toUnfollow.add(section) else toUnfollow.remove(section) })
                }
    }

    /**
     * Skipped when the item has no source domain, so click is then never called.
     */
    private fun addMuteDomainEntry(
            activity: FlipboardActivity,
            sheet: ActionSheet,
            item: FeedItem,
            click: ((Boolean) -> Unit)
    ) {
        if (!item.sourceDomain.isNullOrEmpty()) {
            val string = activity.getString(R.string.less_like_this_mute_domain, item.sourceDomain)
            sheet.addView(createTopicDisinterestView(
                    activity,
                    sheet,
                    Format.format(string),
                    R.string.hide_confirm_button,
                    R.string.unmute,
                    click))
        }
    }

    /**
     * Logs the show-less tap, then builds either the domain-only menu or the full topic menu
     * depending on topic-locale availability.
     */
    fun showShowLessMenu(activity: FlipboardActivity, feedItem: FeedItem, section: Section, title: CharSequence?, navFrom: String) {
        val event = ShareUsageTracker
                .createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        val sheet = ActionSheet.create(activity)

        title?.let {
            sheet.addTitle(it)
        }
        // Without a topic locale, muting the domain is the only choice. Confirm mutes locally
        // only, sending no negativePreferences request unlike the full menu.
        if (!FlipboardManager.instance.isTopicLocaleAvailable) {
            // Captured var updated by the mute row's callback and read when the sheet is
            // confirmed.
            var domainsToMute = false
            addMuteDomainEntry(activity, sheet, feedItem) {
                domainsToMute = it
            }
            sheet.setOnClickListener {
                if (domainsToMute) {
                    logShowLessEvent(feedItem, section, true, "mute_domain", null, navFrom)
                    FlipboardManager.instance.user.muteSourceDomain(feedItem.sourceDomain)
                }
                sheet.dismiss()
            }
        } else {
            addReportOptionsForShowLess(activity, sheet, section, feedItem, navFrom)
        }
        // Cancelling logs an unsuccessful show_less event with method "show_less".
        sheet.setOnCancelListener {
            logShowLessEvent(feedItem, section, false, "show_less", null, navFrom)
        }
        sheet.show()
    }

    /**
     * The three sets are filled by row toggles and acted on only at confirm. When the reason has a
     * board link and at least one topic link, boards are fetched asynchronously. Topics in that
     * board's subsections get remove rows, and the other links get unfollow rows. Related-topic
     * and mute rows are added after the fetch ends, so they follow the board rows.
     */
    private fun addReportOptionsForShowLess(activity: FlipboardActivity, sheet: ActionSheet, section: Section,
                                            item: FeedItem, navFrom: String) {
        val toDisinterest: MutableSet<FeedSectionLink> = mutableSetOf()
        val toUnfollow: MutableSet<Section> = mutableSetOf()
        val toUnassociate: MutableSet<FeedSectionLink> = mutableSetOf()
        var domainsToMute = false
        val reason = item.reason
        // These stay -1 and null until the fetch finds the matching board; confirm updates the
        // board only when both are set.
        var boardVersion: Int = -1
        var boardId: String? = null
        val sectionLinks = reason?.sectionLinks
        // Example: links [board b1, topic t1, topic t2] give boardLink b1, otherLinks [t1, t2] and
        // hasTopics true. Non-topic, non-board links also land in otherLinks.
        val hasTopics = sectionLinks?.any { it.feedType == "topic" } ?: false
        val boardLink: FeedSectionLink? = sectionLinks?.firstOrNull { it.feedType == "board" }
        val otherLinks = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        if (boardLink != null && hasTopics) {
            // Loading stays on until a result or termination; doOnTerminate runs on completion or
            // error, so related-topic and mute rows appear even when the fetch fails.
            sheet.setLoading(true)
            // topics that belong to the user's board can be removed from it, the others can be unfollowed
            FlipboardManager.instance.flapClient.fetchAllBoards().subscribeOnIo().observeOnMain()
                    .doOnNext(rx.functions.Action1<BoardsResponse> { boardsResponse ->
                        sheet.setLoading(false)
                        // Only boards with a non-empty boardId and remoteid are considered. When
                        // none matches, otherLinks get no rows at all from this branch.
                        val board = boardsResponse.results
                                .filter { !it.boardId.isNullOrEmpty() && it.remoteid.isNotEmpty() }
                                .firstOrNull { it.remoteid == boardLink.remoteid }
                        if (board != null) {
                            // The version is kept for the board update sent at confirm.
                            boardVersion = board.version
                            boardId = board.boardId
                            for (link in otherLinks) {
                                // Membership in the board is decided by remote id against its
                                // subsections.
                                if (board.subsections.any { it.remoteid == link.remoteid }) {
                                    val view = createTopicDisinterestView(
                                            activity,
                                            sheet,
                                            FeedTextFormatter.formatTopicTitle(link.title),
                                            R.string.remove_button,
                                            R.string.undo_button) { isRemoved ->
                                        if (isRemoved) toUnassociate.add(link) else toUnassociate.remove(link)
                                    }
                                    sheet.addView(view)
                                } else {
                                    addFollowedSectionEntry(activity, sheet, toUnfollow, link)
                                }
                            }
                        }
                    })
                    .unsubscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnTerminate(rx.functions.Action0 {
                        sheet.setLoading(false)
                        addRelatedTopicEntries(activity, sheet, item, toDisinterest, otherLinks)
                        addMuteDomainEntry(activity, sheet, item) {
                            domainsToMute = it
                        }
                    })
                    .subscribe(SimpleSubscriber())

        } else {
            otherLinks.forEach { link ->
                addFollowedSectionEntry(activity, sheet, toUnfollow, link)
            }
            addRelatedTopicEntries(activity, sheet, item, toDisinterest, otherLinks)
            addMuteDomainEntry(activity, sheet, item) {
                domainsToMute = it
            }
        }
        // Board removal runs only with a known id, a version other than -1 and at least one pick.
        // Then each section is unfollowed, and one "topic" negative preference is sent per
        // disinterested link with the current time. not_interesting is logged even with no picks,
        // with success 0.
        sheet.setOnClickListener {
            boardId?.let { id ->
                if (boardVersion != -1) {
                    val sectionsToRemove = toUnassociate.map { it.remoteid }
                    if (sectionsToRemove.isNotEmpty()) {
                        val ob = FlipboardManager.instance.flapClient.api.updateBoardAddAndRemoveSections(id, null, sectionsToRemove, boardVersion)
                        ob.subscribeOnIo().subscribe(SimpleSubscriber())
                    }
                }
            }

            toUnfollow.forEach { section ->
                FlipboardManager.instance.user.removeSectionAndUnfollow(section, true, navFrom, section.adMetricValues?.unfollow, null)
            }
            toDisinterest.forEach {
                FlipboardManager.instance.flapClient.api.negativePreferences("topic", it.remoteid, section.remoteId, System.currentTimeMillis(), false)
                        .subscribeOnIo().subscribe(EmptySubscriber())
            }
            val topics = toDisinterest.joinToString(",") { it.title }
            logShowLessEvent(item, section, toDisinterest.isNotEmpty(), "not_interesting", topics, navFrom)

            // Muting applies locally and also sends a "url" negative preference for the domain.
            if (domainsToMute) {
                logShowLessEvent(item, section, true, "mute_domain", null, navFrom)
                FlipboardManager.instance.user.muteSourceDomain(item.sourceDomain)
                FlipboardManager.instance.flapClient.api.negativePreferences("url", item.sourceDomain, section.remoteId, System.currentTimeMillis(), false)
                        .subscribeOn(rx.schedulers.Schedulers.io()).subscribe(EmptySubscriber())
            }

            // Posted on every confirm, even with nothing picked, unlike the off-topic dialog,
            // which posts only after reporting something.
            FlipboardManager.instance.user.feedbackEvents.post(UserSessionManager.FeedbackEvent(UserSessionManager.FeedbackReason.DISINTEREST, item))
            sheet.dismiss()
        }
    }
}
