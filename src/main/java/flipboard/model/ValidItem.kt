package flipboard.model

/**
 * The parts every typed ("valid") item shares; [legacyItem] is what it was made from.
 */
class ItemCore<out T>(
        val id: String?,
        val legacyItem: T,
        val dateCreated: Long?,
        val sourceDomain: String?,
        val contentQuality: String?,
        val topicSectionLink: ValidSectionLink?,
        val displaySize: ValidItem.Size?,
        val service: String?)

/**
 * A feed item checked and typed for display (post, video, image, status, group, ...), made by
 * [toValidItem]. [type] is the item's kind.
 */
abstract class ValidItem<out T>(val type: String, core: ItemCore<T>) {
    enum class Size { Small, Medium, Large }

    val id: String? = core.id
    val legacyItem: T = core.legacyItem
    open val dateCreated: Long? = core.dateCreated
    val sourceDomain: String? = core.sourceDomain
    val contentQuality: String? = core.contentQuality
    val topicSectionLink: ValidSectionLink? = core.topicSectionLink
    val displaySize: Size? = core.displaySize
    val service: String? = core.service
}

/** An item that opens [sourceUrl] when tapped. */
abstract class ValidClickableItem<out T>(type: String, core: ItemCore<T>, val sourceUrl: String) : ValidItem<T>(type, core)

/** Who made an item. */
interface AuthorInterface {
    val authorDisplayName: String?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?
    val authorUsername: String?
}

class PostItem<out T>(core: ItemCore<T>, sourceUrl: String,
        val title: String?,
        val excerpt: String?,
        val images: List<ValidImage>?,
        val author: AuthorCore) : ValidClickableItem<T>("post", core, sourceUrl), AuthorInterface by author

class VideoItem<out T>(core: ItemCore<T>, sourceUrl: String,
        val title: String?,
        val image: ValidImage?,
        val author: AuthorCore) : ValidClickableItem<T>("video", core, sourceUrl), AuthorInterface by author

class ImageItem<out T>(core: ItemCore<T>,
        val image: ValidImage,
        val title: String,
        val author: AuthorCore) : ValidItem<T>("image", core), AuthorInterface by author

class StatusItem<out T>(core: ItemCore<T>,
        val text: String,
        val style: String?,
        val sectionLinks: List<ValidSectionLink>?,
        val sourceUrl: String?,
        val author: AuthorCore) : ValidItem<T>("status", core), AuthorInterface by author

class SectionLinkItem<out T>(core: ItemCore<T>,
        val title: String?,
        val feedType: String?,
        val image: ValidImage?,
        val author: AuthorCore) : ValidItem<T>("section", core), AuthorInterface by author

/** A titled group of items (a franchise), optionally numbered. */
class FranchiseItem<out T>(core: ItemCore<T>,
        val title: String?,
        val description: String?,
        val numbered: Boolean,
        val style: String?,
        val sectionLink: ValidSectionLink?,
        val items: List<ValidItem<T>>) : ValidItem<T>("group", core)

/** The cover of a section: its title, description, image and author. */
data class SectionCoverItem<out T>(val core: ItemCore<T>,
        val title: String?,
        val contentDescription: String,
        val description: String?,
        val image: ValidImage?,
        val author: AuthorCore) : ValidItem<T>("sectionCover", core), AuthorInterface by author {
    val sectionId: String? get() = author.authorSectionLink?.remoteid
}

/** A link to a section, checked: it has a remote id. */
data class ValidSectionLink(
        val remoteid: String,
        val title: String? = null,
        val description: String? = null,
        val image: ValidImage? = null,
        val type: String? = null,
        val feedType: String? = null,
        val service: String? = null,
        val userID: String? = null,
        val username: String? = null,
        val referringText: String? = null,
        val referringTextLoc: List<Int>? = null)

/** An image, checked: it has at least one URL. */
class ValidImage(
        val smallUrl: String?,
        val mediumUrl: String?,
        val largeUrl: String?,
        val originalWidth: Int,
        val originalHeight: Int,
        val dominantColors: IntArray?,
        val focus: Focus?,
        val isStill: Boolean,
        val noCrop: Boolean) {

    /** The point (0..1 in each direction) a crop should keep in view. */
    class Focus(val x: Float, val y: Float)

    val largestAvailableUrl: String get() = largeUrl ?: mediumUrl ?: smallUrl!!

    /**
     * The smallest URL that still fills [width] x [height] pixels; the sizes of the small and
     * medium renditions are taken as a quarter and half of the original.
     */
    fun getBestFitUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String {
        if (originalWidth > 0 && originalHeight > 0) {
            val scale = maxOf(width.toFloat() / originalWidth, height.toFloat() / originalHeight)
            if (scale <= 0.25f && smallUrl != null) return smallUrl
            if (scale <= 0.5f && mediumUrl != null) return mediumUrl
        }
        return largestAvailableUrl
    }

    companion object {
        /** An image of one URL (a feed header or an avatar), or null without a URL. */
        fun create(headerImageURL: String? = null, sourceURL: String? = null): ValidImage? {
            val url = headerImageURL ?: sourceURL ?: return null
            return ValidImage(null, null, url, 0, 0, null, null, true, headerImageURL == null)
        }
    }
}

/** The layout settings a feed may carry for its header and groups. */
class NglFeedConfig(
        val headerImageURL: String? = null,
        val headerAuthorRemoteId: String? = null,
        val headerAuthorAvatarURL: String? = null,
        val headerDescription: String? = null,
        val headerAuthorName: String? = null,
        val firstItemOfGroupLarge: Boolean? = null,
        val numberFirst10Items: Boolean? = null,
        val hideHeaderBrackets: Boolean? = null)

fun Image.toValidImage(): ValidImage? {
    if (smallURL == null && mediumURL == null && largeURL == null && url == null) return null
    return ValidImage(smallURL, mediumURL, largeURL ?: url, original_width, original_height, null, focus, false, false)
}

fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val id = remoteid ?: return null
    return ValidSectionLink(id, title, description, image?.toValidImage(), type, feedType, service, userID, username, referringText)
}

private fun FeedItem.authorCore() = AuthorCore(authorDisplayName, authorSectionLink?.toValidSectionLink(), authorImage?.toValidImage(), authorUsername)

private fun FeedItem.core(size: ValidItem.Size? = null) = ItemCore(id, this, dateCreated, sourceDomain, contentQuality,
        getTopicSectionLink()?.toValidSectionLink(), size, service)

/**
 * This item typed for display, or null when it is of an unknown kind or lacks what its kind needs
 * (a post without a URL, an image without an image, an audio item without a clip, ...).
 */
fun FeedItem.toValidItem(): ValidItem<FeedItem>? {
    val core = core()
    return when (type) {
        FeedItem.TYPE_POST -> sourceURL?.let { PostItem(core, it, title, strippedExcerptText ?: description, (images ?: listOfNotNull(image)).mapNotNull { i -> i.toValidImage() }, authorCore()) }
        FeedItem.TYPE_VIDEO -> sourceURL?.let { VideoItem(core, it, title, availableImage?.toValidImage(), authorCore()) }
        FeedItem.TYPE_IMAGE -> availableImage?.toValidImage()?.let { ImageItem(core, it, title ?: "", authorCore()) }
        FeedItem.TYPE_STATUS -> (plainText ?: title)?.let { StatusItem(core, it, style, sectionLinks?.mapNotNull { l -> l.toValidSectionLink() }, sourceURL, authorCore()) }
        FeedItem.TYPE_SECTION -> SectionLinkItem(core, title, section?.feedType, availableImage?.toValidImage(), authorCore())
        FeedItem.TYPE_ALBUM -> sourceURL?.let { AlbumItem(core, it) }
        "sectionCover" -> SectionCoverItem(core, title, title.orEmpty(), strippedExcerptText ?: description, availableImage?.toValidImage(), authorCore())
        FeedItem.TYPE_GROUP -> FranchiseItem(core, title, description, numbered, style, moreStoriesSectionLink?.toValidSectionLink(), items.orEmpty().mapNotNull { it.toValidItem() })
        FeedItem.TYPE_AUDIO -> audioURL?.let { AudioItem(core, authorCore(), it, title, artist, postedBy, strippedExcerptText ?: description, albumArtImage?.toValidImage()) }
        else -> null
    }
}
