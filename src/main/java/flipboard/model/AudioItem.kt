/*
 * Models an "audio" item with a required media URL and an optional title, artist, poster,
 * description and album art. It answers each author property by delegating to the held AuthorCore.
 */
package flipboard.model

class AudioItem<T>(core: ItemCore<T>,
        val author: AuthorCore,
        val mediaUrl: String,
        val title: String?,
        val artist: String?,
        val postedBy: String?,
        val description: String?,
        val albumArtImage: ValidImage?) : ValidItem<T>("audio", core), AuthorInterface {

    override val authorDisplayName: String? get() = author.authorDisplayName
    override val authorSectionLink: ValidSectionLink? get() = author.authorSectionLink
    override val authorImage: ValidImage? get() = author.authorImage
    override val authorUsername: String? get() = author.authorUsername

}
