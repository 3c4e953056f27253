package flipboard.gui.search

import android.content.Context
import android.graphics.ColorFilter
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import flipboard.gui.FLMediaView
import flipboard.json.JsonSerializationWrapper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.ColorFilters
import flipboard.util.ImageManager

/**
 * The sections the search screen opens, as the user's session keeps them: found by id, or made
 * (and kept pending, not followed) when the session has none yet.
 */
class SectionStore(private val user: UserSessionManager) {
    fun getSectionById(sectionId: String): Section = user.getOrCreateSection(sectionId, null, null, null, null, false)

    fun createSection(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section =
            user.getOrCreateSection(remoteId, feedType, title, service, imageUrl, isPrivate)
}

val FlipboardManager.sectionStore: SectionStore
    get() = SectionStore(currentUser)

/** The part of the server's config.json the search screen reads. */
private class SearchConfig {
    var trendingSearches: List<String>? = null
}

/** The trending searches of the user's edition, from the server's config.json; empty until it came. */
val FlipboardManager.localeNames: List<String>
    get() = try {
        JsonSerializationWrapper.fromJson(loadFile("config.json").bytes, SearchConfig::class.java)?.trendingSearches
    } catch (e: RuntimeException) {
        null
    } ?: emptyList()

/** The tint of a spinner or icon drawable: [colorRes] as a color filter. */
fun ColorFilters.getColor(context: Context, @ColorRes colorRes: Int): ColorFilter = create(context, colorRes)

/** A feed load (refresh or more) is under way: the search's story tab asks for no more then. */
fun Section.isLoadingMore(): Boolean = isLoading

/** A still image: an animated one shows its first frame. */
fun ImageManager.ImageRequestBuilder.asBitmap(): ImageManager.ImageRequestBuilder = skipGifAnimation()

fun FLMediaView.setImageResource(@DrawableRes res: Int) = getOrCreateImageView().setImageResource(res)
