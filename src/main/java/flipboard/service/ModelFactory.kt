/*
 * Creates a new FlapService on every invocation of this zero-argument function.
 */
package flipboard.service

/**
 * Factory of [flipboard.service.FlapService]
 */
internal class ModelFactory : () -> FlapService {
    override operator fun invoke() = create()

    private fun create() = FlapService()
}
