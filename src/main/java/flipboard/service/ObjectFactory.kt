/*
 * Creates a new ActivityCache on every invocation of this zero-argument function.
 */
package flipboard.service

/**
 * Factory of [flipboard.service.ActivityCache]
 */
internal class ObjectFactory : () -> ActivityCache {
    override operator fun invoke() = create()

    private fun create() = ActivityCache()
}
