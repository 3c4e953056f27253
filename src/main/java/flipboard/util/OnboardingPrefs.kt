/*
 * Keeps an integer onboarding state under one key in FlipboardManager's shared preferences. The
 * top-level functions do the work, and OnboardingPrefs exposes them as statics, with getState and
 * setState as aliases. A missing key reads as 1, and a stored value of -1 or lower is rewritten to
 * 1.
 */
package flipboard.util

import flipboard.service.FlipboardManager

fun getOnboardingState(): Int {
    // A missing key returns 1 without writing. A stored -3 is overwritten with 1 and 1 is
    // returned. Writes use apply(), so they reach disk asynchronously.
    var p = getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
    if (p <= -1) {
        putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
        p = 1
    }
    return p
}

fun setOnboardingState(i: Int) {
    putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", i)
}

fun clearOnboardingState() {
    removeKey("flipboard.app.PREF_KEY_ONBOARDING_STATE")
}

private fun getInt(s: String, i: Int): Int {
    return FlipboardManager.getInstance().sharedPrefs.getInt(s, i)
}

private fun putInt(str: String, i: Int) {
    FlipboardManager.getInstance().sharedPrefs.edit().putInt(str, i).apply()
}

private fun removeKey(str: String) {
    FlipboardManager.getInstance().sharedPrefs.edit().remove(str).apply()
}

/**
 * The same onboarding state, for callers that name the store.
 */
object OnboardingPrefs {
    @JvmStatic
    fun getOnboardingState(): Int = flipboard.util.getOnboardingState()

    @JvmStatic
    fun setOnboardingState(i: Int) = flipboard.util.setOnboardingState(i)

    @JvmStatic
    fun clearOnboardingState() = flipboard.util.clearOnboardingState()

    @JvmStatic
    fun getState(): Int = getOnboardingState()

    @JvmStatic
    fun setState(i: Int) = setOnboardingState(i)
}
