/*
 * Holds four nullable author fields; as a data class it gives value equality and copy.
 */
package flipboard.model

data class AuthorCore(override val authorDisplayName: String?,
        override val authorSectionLink: ValidSectionLink?,
        override val authorImage: ValidImage?,
        override val authorUsername: String?) : AuthorInterface
