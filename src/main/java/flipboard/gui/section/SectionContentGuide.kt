/*
 * Shows a bottom-sheet guide for one section: a header with title, avatar, description and options
 * button above a vertical list of rows, filled differently for boards, topics, magazines, follower
 * profiles, profiles and every other section. The constructor does all the setup: it inflates the
 * layout into a ViewFlipper, wires the options menu, then starts asynchronous loads that fetch on
 * the IO scheduler, build rows on the computation scheduler and hand them to the adapter on the
 * main thread. show() must be called afterwards to place the flipper in the dialog and open it.
 * For boards, extra screens (section picker, search) are pushed onto the flipper by showView and
 * popped by resetFlipper before a source is added through updateBoards, whose response rebuilds
 * the list through handleBoards.
 */
package flipboard.gui.section

import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActionMenu
import flipboard.gui.SectionBottomSheetDialog
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.BoardNavigator
import flipboard.gui.board.showOwnerSectionOptions
import flipboard.gui.board.showSectionOptions
import flipboard.gui.search.SearchView
import flipboard.gui.section.actions.SectionActionSheet
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.picker.SectionPicker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.authorDisplayName
import flipboard.service.coverImage
import flipboard.service.getMetric
import flipboard.service.isBoard
import flipboard.service.isFollowerProfile
import flipboard.service.isOwnedBy
import flipboard.service.isProfile
import flipboard.service.metaInfo
import flipboard.service.metadata
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.subscribeOnComputation as computationThread
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.fromHtml
import flipboard.toolbox.subscribeOnIo as ioThread
import flipboard.toolbox.mainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.ShareUsageTracker
import rx.Observable

/**
 * navFrom is only forwarded to updateBoards for edit logging; the menus and navigation calls below
 * pass the literal "fast_section_switcher" instead.
 */
class SectionContentGuide(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val navFrom: String = "fast_section_switcher") {

    /**
     * Root of the dialog content. Child 0 is always the guide itself; any later children are
     * screens pushed by showView.
     */
    private val flipper = ViewFlipper(activity)
    /**
     * Inflating with the flipper as root attaches the layout to it and returns the flipper, so
     * contentView is the flipper and the lookups below search inside it.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.section_content_guide, flipper)
    private val header: SectionContentGuideHeaderView = contentView.findViewById(R.id.section_content_guide_header)
    private val contentList: RecyclerView = contentView.findViewById(R.id.section_content_guide_content)
    /**
     * Shared by every menu callback, each of which dismisses it; updateBoards never dismisses it,
     * so the sheet stays open while sources change.
     */
    private val bottomSheetDialog = SectionBottomSheetDialog(activity)

    /**
     * Each load replaces the adapter's whole item list rather than merging into it.
     */
    private val adapter = SectionContentAdapter()

    init {
        // Rows are stacked top to bottom in a single column.
        contentList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        contentList.adapter = adapter

        header.setTitle(section.title)
        val user = FlipboardManager.instance.currentUser
        // The magazine is looked up among the current user's magazines only when the section is a
        // magazine; otherwise it stays null and isOwnMagazine is false.
        val magazine = if (section.isMagazine) user.getMagazine(section.metadata.magazineTarget) else null
        // Ownership here is decided by comparing the user's id with the magazine author's userid.
        val isOwnMagazine = magazine != null && user.userId == magazine.author.userid
        // Hidden for dynamic feeds; otherwise shown for topics, boards, the user's own magazines, or
        // sections not in favorites.
        header.setOptionsButtonVisibility(!section.metadata.dynamicFeed && (section.isTopic || section.isBoard || isOwnMagazine || !FavoritesManager.containsSection(section)))
        // The menu is anchored to the tapped button. Topics and boards get the section options,
        // magazines get the owner options, and every section type then gets the shared
        // action-sheet entries appended before the menu is shown.
        header.onOptionsClick = { optionsButton ->
            val actionMenu = ActionMenu(activity, optionsButton)
            if (section.isTopic || section.isBoard) {
                actionMenu.showSectionOptions(
                        activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher"
                ) {
                    bottomSheetDialog.dismiss()
                }
            } else if (section.isMagazine) {
                actionMenu.showOwnerSectionOptions(
                        activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher"
                ) {
                    bottomSheetDialog.dismiss()
                }
            }
            SectionActionSheet.showSectionActionSheet(
                    actionMenu, activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", false, false
            ) {
                bottomSheetDialog.dismiss()
            }
            actionMenu.show()
        }
        // Can be null; its image and name feed the byline avatar for boards and for magazines the
        // user owns.
        val account = user.getAccountForService("flipboard")

        // Fills the list with an "add sources" row and the board's current sources
        fun handleBoards(boardsResponse: BoardsResponse) {
            // When the response has no results the list is replaced with an empty one, clearing
            // any rows shown before.
            val items = mutableListOf<SectionRow>()
            val tocSection: TocSection? = boardsResponse.results.firstOrNull()
            if (tocSection != null) {
                val subsections = tocSection.subsections
                // The "add sources" row always comes first, above the current sources.
                items += AddRowItem(
                        activity.getString(R.string.add_sources_row_title),
                        activity.getString(R.string.add_sources_row_description),
                        R.drawable.ic_add_source
                ) {
                    // The picker gets three callbacks: what to do with picked sections, how to
                    // tell whether a candidate is already a source, and how to open search.
                    val sectionPicker = SectionPicker(activity,
                            {
                                // The flipper is popped back to the guide before the edit starts,
                                // so the picker screen is gone when the refreshed list arrives.
                                resetFlipper()
                                // Only the first picked section is sent to the server.
                                val otherRemoteid = it.first().remoteId
                                // The version of the fetched TocSection goes with the edit, and
                                // the returned BoardsResponse re-enters handleBoards, so the list
                                // always shows the server's answer.
                                updateBoards(activity, true, otherRemoteid, section, tocSection.version, navFrom) { handleBoards(it) }
                            },
                            {
                                // Checks whether a candidate's remote id matches any of the
                                // board's current subsections.
                                subsections.any { subsection -> subsection.remoteid == remoteId }
                            },
                            {
                                // The search screen is pushed on top of the picker; picking a
                                // result resets the flipper and adds that section the same way as
                                // the picker.
                                val searchView = SearchView(activity, null, true) {
                                    resetFlipper()
                                    updateBoards(activity, true, it.remoteId, section, tocSection.version, navFrom) { handleBoards(it) }
                                }
                                showView(searchView.contentView)
                            }
                    )
                    // Only the picker forces the sheet fully open; the search screen keeps the
                    // current sheet height.
                    showView(sectionPicker.view, true)
                }
                // The header and source rows are added only when the board has at least one
                // subsection.
                if (subsections.isNotEmpty()) {
                    items += SectionHeaderItem(activity.getString(R.string.source_magazines_title))
                    subsections.forEach { subsection ->
                        val isProfile = subsection.feedType == "profile"
                        // A Section object is obtained for each source so its author name and
                        // cover images can be read.
                        val sourceSection = FlipboardManager.instance.currentUser.getOrCreateSection(subsection.remoteid,
                                subsection.feedType, subsection.title, subsection.service, null, false)
                        // The image falls back in order: the section's cover image, then its meta
                        // image, then the cover item's available image.
                        items += SectionItem(
                                subsection.title,
                                sourceSection.authorDisplayName,
                                image = sourceSection.coverImage ?: sourceSection.metaInfo.image ?: sourceSection.coverItem?.availableImage,
                                placeholderRes = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                                circleCrop = isProfile,
                                primaryAction = {
                                    LinkTarget.fromSection(sourceSection).navigate(activity, "fast_section_switcher")
                                },
                                secondaryActionIcon = R.drawable.dismiss,
                                secondaryActionTint = R.color.gray,
                                secondaryAction = {
                                    updateBoards(activity, false, subsection.remoteid, section, tocSection.version, navFrom) { handleBoards(it) }
                                }
                        )
                    }
                }
            }
            // The list is replaced as a whole and every row is redrawn.
            adapter.setItems(items)
            adapter.notifyDataSetChanged()
        }

        // setup header content, based on the type of content we're looking at
        if (section.isBoard) {
            // Board
            header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, account?.imageUrl,
                    StringFormatter.format(activity.getString(R.string.toc_magazine_byline), account?.name))
            // Board info is fetched on the IO scheduler and handled on the main thread; the first
            // result supplies both the header description and the source rows.
            FlipboardManager.instance.flapClient.fetchBoardInfo(section)
                    .ioThread()
                    .mainThread()
                    .doOnNext {
                        val tocSection: TocSection? = it.results.firstOrNull()
                        header.setDescription(tocSection?.description)
                        handleBoards(it)
                    }
                    .subscribe(EmptySubscriber())
        } else if (section.isTopic) {
            // Topic
            header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            FlipboardManager.instance.flapClient.fetchBoardInfo(section)
                    .ioThread()
                    .mainThread()
                    .doOnNext {
                        // At most three subsection titles are used. With subsections A, B, C, D
                        // the three-topic format gets A, B, C; with two, the two-topic format;
                        // with zero or one, the one-topic format with the section's own title.
                        val items = it.results.first().subsections.take(3)
                        val descriptionText = when (items.size) {
                            2 -> {
                                val formatString = activity.resources.getString(R.string.stories_about_2_topics_and_more_html_format)
                                StringFormatter.format(formatString, items[0].title, items[1].title)
                            }
                            3 -> {
                                val formatString = activity.resources.getString(R.string.stories_about_3_topics_and_more_html_format)
                                StringFormatter.format(formatString, items[0].title, items[1].title, items[2].title)
                            }
                            else -> {
                                val formatString = activity.resources.getString(R.string.stories_about_1_topic_and_more_html_format)
                                StringFormatter.format(formatString, section.title)
                            }
                        }.fromHtml().toString()
                        header.setDescription(descriptionText)
                    }
                    .subscribe(EmptySubscriber())
            // Each content-guide group becomes a header row followed by one row per section in it;
            // building the rows happens off the main thread.
            FlipboardManager.instance.flapClient.service.getContentGuide(section.remoteId)
                    .ioThread()
                    .computationThread()
                    .map {
                        val items = mutableListOf<SectionRow>()
                        it.groups.forEach { group ->
                            items += SectionHeaderItem(group.title)

                            items.addAll(group.sections.map {
                                val isProfile = it.feedType == "profile"
                                SectionItem(
                                        title = it.title,
                                        subtitle = it.description,
                                        service = it.service,
                                        image = it.image,
                                        placeholderRes = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                                        circleCrop = isProfile,
                                        primaryAction = {
                                            val sectionId = it.remoteid
                                            if (sectionId != null) {
                                                // Navigation happens only when the entry has a
                                                // remote id; rows without one do nothing on tap.
                                                LinkTarget.fromId(
                                                        sectionId,
                                                        it.feedType,
                                                        it.title,
                                                        it.service,
                                                        it.image?.smallURL
                                                ).navigate(activity, "fast_section_switcher")
                                            }
                                        }
                                )
                            })
                        }
                        items
                    }
                    .mainThread()
                    .doOnNext {
                        adapter.setItems(it)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(EmptySubscriber())
        } else if (section.isMagazine) {
            // Magazine
            if (section.isOwnedBy(user)) {
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, account?.imageUrl,
                        StringFormatter.format(activity.getString(R.string.toc_magazine_byline), account?.name))
            } else {
                val profileLink = section.metadata.profileSectionLink
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, profileLink?.image,
                        StringFormatter.format(activity.getString(R.string.toc_magazine_byline), section.authorDisplayName))
            }

            val description = section.metaInfo.description
            val itemActivityId = section.coverItem?.itemActivityId
            if (itemActivityId != null) {
                // The follower count is taken from the cover item's commentary, so magazines
                // without a cover item show only the plain description.
                FlipboardManager.instance.loadCommentary(listOf(itemActivityId)) { result ->
                    val followerText = result.profileMetrics?.firstOrNull { it.type == "follower" }?.let { MetricFormatter.format(activity, it) }
                    // Example: follower text "1.2K followers" and description "Tech news" give the
                    // two joined by the inline separator; a blank or null description gives only
                    // the follower text; no follower metric gives the description, which may be
                    // null.
                    val additionalInfo = if (followerText == null) {
                        description
                    } else if (description == null || description.isBlank()) {
                        followerText
                    } else {
                        "$followerText${activity.getString(R.string.attribution_inline_activity_separator)}$description"
                    }
                    // post queues the update on the header's UI thread rather than touching the
                    // view from the callback directly.
                    header.post { header.setDescription(additionalInfo) }
                }
            } else {
                header.setDescription(description)
            }

            // Contributors are fetched on the IO scheduler and turned into rows on the computation
            // scheduler.
            FlipboardManager.instance.flapClient.service.magazineContributors(section.remoteId)
                    .ioThread()
                    .computationThread()
                    .map {
                        val items = mutableListOf<SectionRow>()
                        val isOwnMagazine = section.isOwnedBy(FlipboardManager.instance.currentUser)

                        // Contributors
                        if (it.contributors.isNotEmpty()) {
                            // Only the owner gets an edit action on the contributors header, which
                            // opens the contributor screen.
                            if (isOwnMagazine) {
                                items += SectionHeaderItem(
                                        activity.getString(R.string.contributors_header),
                                        activity.getString(R.string.edit_button),
                                        action = { BoardNavigator.showContributors(activity, section, "fast_section_switcher") })
                            } else {
                                items += SectionHeaderItem(activity.getString(R.string.contributors_header))
                            }
                        }

                        // "Add contributors" row
                        val canShareToSource = when (isOwnMagazine) {
                            true -> true
                            // A non-owner may invite only when the magazine has a target the user
                            // contributes to and the magazine lets contributors invite others; a
                            // null target counts as false.
                            false -> section.metadata.magazineTarget?.let { FlipboardManager.instance.currentUser.isContributorMagazine(it) } == true
                                    && section.metadata.magazineContributorsCanInviteOthers
                        }
                        if (canShareToSource) {
                            items += AddRowItem(
                                    activity.getString(R.string.add_contributors_title),
                                    activity.getString(R.string.add_contributors_row_description),
                                    R.drawable.ic_add_source,
                                    action = { BoardSectionActions.shareSection(activity, section, null, "fast_section_switcher") }
                            )
                        }

                        // Contributor rows come after the header and the optional add row. The
                        // subtitle falls back to the username when there is no description.
                        items += it.contributors.map {
                            SectionItem(
                                    title = it.authorDisplayName,
                                    subtitle = it.authorDescription ?: it.authorUsername,
                                    image = Image(MetricFormatter.authorImageUrl(it.authorImage, it.service)),
                                    placeholderRes = R.drawable.avatar_default,
                                    circleCrop = true,
                                    primaryAction = {
                                        val profileLink = if (it.type == "owner") {
                                            // The owner entry links to the magazine's profile
                                            // link; any other contributor links to its first
                                            // section link, and a contributor with none does
                                            // nothing on tap.
                                            section.metadata.profileSectionLink
                                        } else {
                                            it.sectionLinks.firstOrNull()
                                        }
                                        if (profileLink != null) {
                                            LinkTarget.fromSectionLink(profileLink).navigate(activity, "fast_section_switcher")
                                        }
                                    }
                            )
                        }

                        items
                    }
                    .flatMap { itemList ->
                        Observable.just(section.sidebarGroups)
                                .computationThread()
                                .map { sidebarGroups ->
                                    itemList.addSidebarGroups(sidebarGroups)
                                    itemList
                                }
                    }
                    .mainThread()
                    .doOnNext {
                        adapter.setItems(it)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(EmptySubscriber())
        } else if (section.isFollowerProfile) {
            // Follower profile
            header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            // A null follower metric is passed through as a null description.
            section.getMetric("follower").map { it?.let { MetricFormatter.format(activity, it) } }
                    .mainThread()
                    .doOnNext {
                        header.setDescription(it)
                    }
                    .subscribe(EmptySubscriber())
        } else if (section.isProfile) {
            // Profile
            val profileLink = section.metadata.profileSectionLink
            header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP, profileLink?.image)
            // Combines the follower text with the profile link's description the same way as for
            // magazines: both joined by the separator, follower text alone when the description is
            // blank or null, or the description alone when there is no metric.
            section.getMetric("follower").map {
                it?.let { MetricFormatter.format(activity, it) }.let {
                    profileLink?.description.let { description ->
                        if (it == null) {
                            description
                        } else if (description == null || description.isBlank()) {
                            "$it"
                        } else {
                            "$it${activity.getString(R.string.attribution_inline_activity_separator)}$description"
                        }
                    }
                }
            }
                    .mainThread()
                    .doOnNext {
                        header.setDescription(it)
                    }
                    .subscribe(EmptySubscriber())
            // Profiles list only their sidebar groups.
            Observable.just(section.sidebarGroups)
                    .computationThread()
                    .map {
                        val items = mutableListOf<SectionRow>()
                        items.addSidebarGroups(it)
                        items
                    }
                    .mainThread()
                    .doOnNext {
                        adapter.setItems(it)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(EmptySubscriber())
        } else {
            // Any other section
            val profileLink = section.metadata.profileSectionLink
            // The byline is shown only when a profile link exists; its title stands in for the
            // author name.
            if (profileLink != null) {
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, profileLink.image,
                        StringFormatter.format(activity.getString(R.string.toc_magazine_byline), profileLink.title))
            } else {
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
            }

            header.setDescription(section.metaInfo.description)
            // Any other section lists only its sidebar groups, built off the main thread.
            Observable.just(section.sidebarGroups)
                    .computationThread()
                    .map {
                        val items = mutableListOf<SectionRow>()
                        items.addSidebarGroups(it)
                        items
                    }
                    .mainThread()
                    .doOnNext {
                        adapter.setItems(it)
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(EmptySubscriber())
        }
    }

    /**
     * Appends one header plus rows per sidebar group, reading the enclosing section to choose
     * group titles.
     */
    private fun MutableList<SectionRow>.addSidebarGroups(sidebarGroups: List<SidebarGroup>) {
        sidebarGroups.forEach {
            // Entries without a remote id are dropped, and a group left empty adds nothing, not
            // even its header.
            val items = it.items.filter { it?.remoteid != null }
            if (items.isNotEmpty()) {
                // Only on a magazine the current user does not own, a group whose usageType is
                // "magazines" gets its title wrapped in the magazines-by format; every other group
                // keeps its own title.
                val title = if (section.isMagazine && !section.isOwnedBy(FlipboardManager.instance.currentUser) && it.usageType == "magazines") {
                    StringFormatter.format(activity.getString(R.string.magazines_by_format), it.title)
                } else {
                    it.title
                }
                add(SectionHeaderItem(title))
                addAll(items.map {
                    SectionItem(
                            title = it.title,
                            subtitle = it.description,
                            image = it.image,
                            placeholderRes = R.drawable.light_gray_box,
                            circleCrop = false,
                            primaryAction = {
                                val sectionId = it.remoteid
                                if (sectionId != null) {
                                    LinkTarget.fromId(
                                            sectionId,
                                            it.feedType,
                                            it.title,
                                            it.service,
                                            it.image?.smallURL
                                    ).navigate(activity, "fast_section_switcher")
                                }
                            }
                    )
                })
            }
        }
    }

    /**
     * Must be called once after construction; the flipper becomes the dialog content and a tap
     * outside cancels the dialog.
     */
    fun show() {
        bottomSheetDialog.setContentView(flipper)
        bottomSheetDialog.setSkipCollapsed(true)
        bottomSheetDialog.setCanceledOnTouchOutside(true)
        bottomSheetDialog.show()
        // A usage event is submitted each time the guide is shown.
        ShareUsageTracker.UsageEventFactory
                .create(
                        UsageEvent.EventCategory.section,
                        UsageEvent.EventAction.tap_fast_section_switcher,
                        section
                )
                .submit()
    }

    /**
     * The forward animations are set before the displayed child changes so the move slides toward
     * the start. Adding the view last and advancing by one shows it only when the current child
     * was the last one, which holds while screens are only pushed on top.
     */
    private fun showView(view: View, expand: Boolean = false) {
        flipper.addView(view)
        flipper.setInAnimation(activity, R.anim.slide_in_from_end)
        flipper.setOutAnimation(activity, R.anim.slide_out_to_start)
        flipper.displayedChild += 1
        if (expand) {
            val bottomSheetBehavior = bottomSheetDialog.bottomSheetBehavior
            // Used for the picker so the sheet opens to full height for the list.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Reverse animations are set first, the guide (child 0) is shown, then every later child is
     * removed from the end; showing child 0 before removing keeps the removals off the displayed
     * view.
     */
    private fun resetFlipper() {
        flipper.setInAnimation(activity, R.anim.slide_in_from_start)
        flipper.setOutAnimation(activity, R.anim.slide_out_to_end)
        flipper.displayedChild = 0
        while (flipper.childCount > 1) flipper.removeViewAt(flipper.childCount - 1)
    }

    companion object {
        /**
         * Adds or removes a source of a board while notifying the user about progress/success/failure
         */
        private fun updateBoards(
                activity: FlipboardActivity,
                add: Boolean,
                remoteId: String,
                section: Section,
                version: Int,
                navFrom: String,
                onSuccess: (BoardsResponse) -> Unit) {
            // The progress dialog cannot be cancelled by the user; it is dismissed in
            // doOnTerminate after either success or error.
            activity.progressDialog().setMessage(R.string.editing_magazine_progress_text).setCancelable(false).show()
            // The same board id, remote id and version are sent whether a source is added or
            // removed; only the endpoint differs.
            val observable = when (add) {
                true -> FlipboardManager.instance.flapClient.service.updateBoardAddSection(section.boardId, remoteId, version)
                false -> FlipboardManager.instance.flapClient.service.updateBoardRemoveSection(section.boardId, remoteId, version)
            }
            observable
                    .ioThread()
                    .mainThread()
                    .doOnNext {
                        // The list is rebuilt from the response first, then the edit is logged
                        // with 1 and a success message shown.
                        onSuccess(it)
                        BoardSectionActions.logSectionEditEvent(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
                        activity.alertHelper().showSuccess(activity.getString(R.string.done_button))
                    }
                    .doOnError {
                        // On failure the edit is logged with 0 and an error message is shown; the
                        // list keeps its previous rows.
                        BoardSectionActions.logSectionEditEvent(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                        activity.alertHelper().showError(activity.getString(R.string.edit_magazine_error_message))
                    }
                    .doOnTerminate { activity.dismissProgressDialog() }
                    .subscribe(EmptySubscriber())
        }
    }
}
