package flipboard.service

import flipboard.toolbox.MapUtil

/**
 * Appends a fixed salt to the given value and returns the hash of the result.
 */
internal class SaltedHasher(private val salt: String) : () -> String {
    override fun invoke() = computeSaltedHash()

    private fun computeSaltedHash(): String {
        // For a given salt the output is always the same.
        return MapUtil.hash(salt + "YOUR_DEVICE_SALT")
    }
}
