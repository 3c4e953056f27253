/*
 * shouldOpenWithButton returns true only when sourceDomain is in domains, hostName is not in
 * excludeSubdomains and no query parameter is in excludeParams; domains defaults to empty, so a
 * default config always returns false.
 */
package flipboard.model

data class ButtonDomainConfig(
    private val domains: List<String> = listOf(),
    private val excludeParams: List<String> = listOf(),
    private val excludeSubdomains: List<String> = listOf()
) {
    fun shouldOpenWithButton(sourceDomain: String, hostName: String, queryParameters: Collection<String> = listOf()): Boolean {
        return (domains.contains(sourceDomain)
                && !excludeSubdomains.contains(hostName)
                && !(queryParameters.any { excludeParams.contains(it) })
                )
    }
}
