/*
 * Decides whether this device uses NGL everywhere by bucketing its udid into one of three groups
 * and recording the chosen group with ExperimentManager. Boxer devices, tablets and devices not
 * marked eligible get no group.
 */
package flipboard.experiments.ngl

import flipboard.experiments.ExperimentBucketing
import flipboard.experiments.ExperimentManager
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

object NglExperiment {
    private const val NGL_EXPERIMENT_ID = 447
    private const val KEY_ELIGIBLE_FOR_NGL = "pref_key_eligible_for_ngl_experiment"

    /**
     * Bounds go to ExperimentBucketing.isInBucket with a bucket count of 100. The groups cover
     * 1-10, 81-90 and 91-100, so a udid placed in 11-80 gets no group. Only the first group turns
     * on NGL everywhere.
     */
    private enum class NglGroup(val lowerBound: Int, val upperBound: Int, val groupId: Int, val useNglEverywhere: Boolean) {
        COVER_AND_ADD_SELECTIONS_TO_HOME_CAROUSEL(1, 10, 1, true),
        CONTROL_1(81, 90, 2, false),
        CONTROL_2(91, 100, 3, false);
    }

    val isEligibleForNgl: Boolean
        get() = AppPreferences.get().getBoolean(KEY_ELIGIBLE_FOR_NGL, false)

    fun setEligibleForNgl(eligible: Boolean) {
        val editor = AppPreferences.get().edit()
        editor.putBoolean(KEY_ELIGIBLE_FOR_NGL, eligible)
        editor.apply()
    }

    private fun selectGroup(): NglGroup? {
        if (FlipboardManager.getInstance().isBoxer || FlipboardManager.getInstance().isTablet) {
            return null
        }
        if (!isEligibleForNgl) {
            return null
        }
        val udid = FlipboardManager.getInstance().udid
        for (group in NglGroup.values()) {
            if (ExperimentBucketing.isInBucket(
                            NGL_EXPERIMENT_ID,
                            udid,
                            100,
                            group.lowerBound,
                            group.upperBound)) {
                // The group is recorded each time selection runs; addExperiment skips it when it
                // is already stored.
                ExperimentManager.addExperiment(NGL_EXPERIMENT_ID.toString(), group.groupId.toString())
                return group
            }
        }
        return null
    }

    val shouldUseNglEverywhere: Boolean
        get() {
            // A non-null forced group takes precedence over bucketing; having no group at all
            // yields false.
            val group = forcedGroup ?: selectGroup()
            return group?.useNglEverywhere == true
        }

    private val forcedGroup: NglGroup?
        get() = null
}
