/*
 * Models an "activity" item that refers to another item and answers each author property by
 * delegating to its AuthorCore.
 */
package flipboard.model

class ActivityItem<T>(core: ItemCore<T>,
        val author: AuthorCore,
        val refersTo: ValidItem<T>) : ValidItem<T>("activity", core), AuthorInterface {

    override val authorDisplayName: String? get() = author.authorDisplayName
    override val authorSectionLink: ValidSectionLink? get() = author.authorSectionLink
    override val authorImage: ValidImage? get() = author.authorImage
    override val authorUsername: String? get() = author.authorUsername

}
