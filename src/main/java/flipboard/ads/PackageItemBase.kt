package flipboard.ads

/**
 * Sealed, so the set of item kinds is closed. Type and visibility are fixed at construction.
 */
sealed class PackageItemBase {

    private val type: PackageFeedAdapter.Companion.ViewType
    private val visible: Boolean

    /** [source]: the model the row was made from, when the caller has one (none do yet). */
    constructor(type: PackageFeedAdapter.Companion.ViewType, visible: Boolean, source: Any? = null) {
        this.type = type
        this.visible = visible
    }

    fun getType(): PackageFeedAdapter.Companion.ViewType {
        return type
    }

    fun isVisible(): Boolean {
        return visible
    }
}
