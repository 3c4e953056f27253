/*
 * Keeps experiment assignments, each an "id_group" string, and joins them into one comma-separated
 * list. Server assignments come in through saveServerExperiments, are stored as JSON and turned
 * into clientExperiments. loadExperiments rebuilds that set and the flea set from preferences, so
 * it must run before getAllExperiments reflects saved data after a restart. Client-added entries
 * live only in preferences, and Firebase keys with the flab_experiment_ prefix are merged in at
 * read time.
 */
package flipboard.experiments

import android.content.SharedPreferences
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.json.JsonSerializer
import flipboard.json.TypeToken
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.MapUtil
import flipboard.toolbox.ObservableHelper
import flipboard.util.CrashReporter

object ExperimentManager {
    private var fleaExperiments: String? = null
    private var clientExperiments: String? = null
    private var experimentsBuffer = StringBuilder()

    /**
     * Flea assignments count only while the current user is a flea user; otherwise this returns
     * null, which getAllExperiments drops.
     */
    private fun fleaExperimentsIfEnabled() = fleaExperiments?.takeIf { FlipboardManager.getInstance().getCurrentUser().isFleaUser() }

    @JvmStatic
    fun getAllExperiments(): String {
        val fromClient = FlipboardManager.getInstance().getSharedPrefs().getString("experiments_from_client", null)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val firebaseExperiments = remoteConfig.getKeysByPrefix("flab_experiment_").map { remoteConfig.getString(it) }
        // Sources are joined in this order and null or blank ones are skipped, so no empty
        // segments appear. An id held by two sources still appears twice.
        return listOf(fromClient, clientExperiments, fleaExperimentsIfEnabled(), experimentsBuffer.toString())
                .plus(firebaseExperiments)
                .filter { !it.isNullOrBlank() }
                .joinToString(separator = ",")
    }

    @JvmStatic
    fun getExperimentList(): List<String> = getAllExperiments().split(",")

    @JvmStatic
    fun addExperiment(experimentId: String, groupId: String) {
        if (experimentId.isBlank() || groupId.isBlank()) {
            throw IllegalArgumentException("Experiment Id:$experimentId or group id:$groupId is null or empty")
        }
        val newExperiment = "$experimentId${"_"}$groupId"
        val experiments: String? = ObservableHelper.getString(AppPreferences.get(), "experiments_from_client")
        // If the stored value is blank or missing, the new entry becomes the whole list. Otherwise
        // the entry is appended unless an exact match is already there. For example, "447_2" plus
        // 12/3 gives "447_2,12_3", and adding 447/2 again leaves the list unchanged.
        val updatedExperiments: String? = experiments.takeUnless { it.isNullOrBlank() }?.run {
            if (split(",").contains(newExperiment)) this else "$this,$newExperiment"
        } ?: newExperiment

        val editor = FlipboardManager.getInstance().getSharedPrefs().edit()
        editor.putString("experiments_from_client", updatedExperiments)
        editor.apply()
    }

    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any?>?) {
        if (experiments != null) {
            val editor = FlipboardManager.getInstance().getSharedPrefs().edit()
            editor.putString("experiments_from_server", JsonSerializer.toJson(experiments))
            editor.apply()
            updateClientExperiments(experiments)
        }
    }

    /**
     * A parse failure is reported to CrashReporter rather than thrown, and the previous in-memory
     * values stay in place.
     */
    fun loadExperiments(sharedPrefs: SharedPreferences) {
        val experimentsJson = sharedPrefs.getString("experiments_from_server", null)
        if (experimentsJson != null) {
            val experiments = JsonSerializer.fromJson(experimentsJson, ServerExperimentsType())
            if (experiments != null) {
                updateClientExperiments(experiments)
            } else {
                CrashReporter.reportException(RuntimeException("Experiments was null, but json was not"), experimentsJson)
            }
        }

        val fleaJson = sharedPrefs.getString("experiments_from_flea", null)
        if (fleaJson != null) {
            val jsonObj = JsonSerializer.fromJson(fleaJson, FleaExperimentsType())
            if (jsonObj != null) {
                updateFleaExperiments(jsonObj)
            } else {
                CrashReporter.reportException(RuntimeException("Experiments from flea was null, but json was not"), fleaJson)
            }
        }
    }

    @Synchronized
    private fun updateClientExperiments(experiments: Map<String, Any?>) {
        val expStringBuilder = StringBuilder()
        experimentsBuffer = StringBuilder()
        for (key in experiments.keys) {
            val experimentObj = MapUtil.getMap(experiments, key)

            val isClientTest = MapUtil.getBoolean(experimentObj, "client_test", false)
            val groupName = MapUtil.getString(experimentObj, "group", null)
            if (!groupName.isNullOrBlank() && !isClientTest) {
                if (expStringBuilder.isNotEmpty()) {
                    expStringBuilder.append(",")
                }
                expStringBuilder.append(key)
                expStringBuilder.append("_")
                expStringBuilder.append(groupName)
            }
        }

        if (expStringBuilder.isNotEmpty()) {
            clientExperiments = expStringBuilder.toString()
        } else {
            clientExperiments = null
        }
    }

    @Synchronized
    private fun updateFleaExperiments(experiments: Map<String, Any?>) {
        val expStringBuilder = StringBuilder()
        for (key in experiments.keys) {
            val experimentObj = MapUtil.getMap(experiments, key)
            val isClientTest = MapUtil.getBoolean(experimentObj, "client_test", false)
            if (!isClientTest) {
                val groupName = MapUtil.getString(experimentObj, "group", null)
                if (!groupName.isNullOrBlank()) {
                    if (expStringBuilder.isNotEmpty()) {
                        expStringBuilder.append(",")
                    }
                    expStringBuilder.append(key)
                    expStringBuilder.append("_")
                    expStringBuilder.append(groupName)
                }
            }
        }

        if (expStringBuilder.isNotEmpty()) {
            fleaExperiments = expStringBuilder.toString()
        } else {
            fleaExperiments = null
        }
    }

    /**
     * These type tokens tell JsonSerializer which generic map type to build when parsing the
     * stored JSON.
     */
    private class ServerExperimentsType : TypeToken<Map<String, Any>>()
    private class FleaExperimentsType : TypeToken<Map<String, Any>>()
}
