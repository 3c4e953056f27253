package flipboard.service

import flipboard.model.FeedSectionLink
import flipboard.model.Metric
import flipboard.model.NglFeedConfig
import flipboard.model.TocSection
import rx.Observable

/*
 * What the feed screens read of a section: its own details from the feed's metadata line
 * (Section.Meta, filled by FeedRefresher), and what follows from its kind and id.
 */

/** The section's details as its feed describes them (the same object as [Section.getMeta]). */
val Section.metadata: Section.Meta get() = meta

val Section.info: Section.Meta get() = meta

val Section.authorDisplayName: String? get() = meta.authorDisplayName

val Section.authorUserId: String? get() = meta.authorUserId

/** The user id of the magazine's author. */
val Section.magazineAuthor: String? get() = meta.authorUserId

/** The magazine's web address. */
val Section.magazineUrl: String? get() = meta.sourceURL

/** The id the feed, its usage and its ads go by. */
val Section.magazineId: String get() = remoteId

val Section.nglFeedConfig: NglFeedConfig? get() = meta.nglFeedConfig

val Section.isProfile: Boolean get() = feedType == "profile" || isProfileSection

val Section.isHashtag: Boolean get() = feedType == "hashtag"

val Section.isCuratedPackage: Boolean get() = meta.isCuratedPackage

val Section.isShareable: Boolean get() = meta.isShareable

val Section.isRefreshable: Boolean get() = meta.isRefreshable

val Section.isHidden: Boolean get() = meta.isHidden

/** Whether the feed has a next page. */
fun Section.hasMore(): Boolean = !isEof

/** Remembers that the section was shown while the app was still in its first launch. */
fun Section.markFirstLaunch() {
    if (FlipboardManager.instance.isFirstLaunch) {
        meta.firstLaunch = true
    }
}

/** Whether [user] may flip items into this section: a magazine of their own. */
fun Section.canCompose(user: UserSessionManager): Boolean = isMagazine && meta.authorUserId != null && meta.authorUserId == user.uid

/** Whether [user] can follow this section: a topic, magazine or profile not of their own. */
fun Section.isFollowable(user: UserSessionManager): Boolean =
        (isTopic || isMagazine || isProfile) && (meta.authorUserId == null || meta.authorUserId != user.uid)

/** The tag a topic section shows: its title. */
fun Section.getTopicTag(): String? = if (isTopic) title else null

fun Section.getSectionInfo(): TocSection = tocSection

/** Whether [link] leads to this section. */
fun Section.containsLink(link: FeedSectionLink?): Boolean = link?.remoteid != null && hasId(link.remoteid)

/** The section's metric of [type] (e.g. "follower") from its sidebar, or null. */
fun Section.getMetric(type: String): Observable<Metric?> =
        Observable.just(sidebarGroups.flatMap { it.metrics.orEmpty() }.firstOrNull { it.type == type })

/** A board: a section the user made from sources (a topic the user customised keeps its feed type). */
val Section.isBoard: Boolean get() = Section.TYPE_BOARD == feedType

/** A profile from another service than the app's own (its followers are all the app knows of it). */
val Section.isFollowerProfile: Boolean get() = isProfile && isAuthRequired

/** Whether [user] is the author of this section. */
fun Section.isOwnedBy(user: UserSessionManager): Boolean = (meta.authorUserId ?: tocSection.userid).let { it != null && it == user.userId }

/** The section's details as its feed describes them, under the name the content guide uses. */
val Section.metaInfo: Section.Meta get() = meta

/** The section's own image. */
val Section.coverImage: flipboard.model.Image? get() = image?.let { flipboard.model.Image(it) }
/** What the section's feed says about itself (its metadata line: the reason it is shown, its root topic). */
val Section.feedMetadata: Section.Meta get() = meta

/** A community group, whose posts the members flip in. */
val Section.isGroupSection: Boolean get() = feedType == "community"

/** A sponsored feed: it names its sponsor at its top. */
val Section.isPromoted: Boolean get() = meta.sponsoredAuthor != null

/** The ad this section was reached from, when it was. */
val Section.adInfo: flipboard.model.AdMetricValues? get() = adMetricValues

/** Topic titles carry markup (formatted with FeedTextFormatter.formatTopicTitle). */
fun Section.hasHtmlTitle(): Boolean = isTopic
