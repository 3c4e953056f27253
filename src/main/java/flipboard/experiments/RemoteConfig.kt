/*
 * Reads feature flags and settings from Firebase Remote Config. Each getter looks up its key on
 * every access and falls back to a hard-coded default when the key has no value.
 * activateOnComplete starts a fetch whose listener activates the fetched values only on success,
 * so the getters see new values only after that.
 */
package flipboard.experiments

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.toolbox.ObservableHelper

object RemoteConfig {

    @JvmStatic
    fun activateOnComplete() {
        FirebaseRemoteConfig.getInstance()
                .fetch()
                .addOnCompleteListener(FetchCompleteListener)
    }

    private object FetchCompleteListener : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful) {
                FirebaseRemoteConfig.getInstance().activateFetched()
            }
        }
    }

    /**
     * An empty string from getString marks the key as unset, so the default applies; only a
     * non-blank value goes through getBoolean. For example, a missing enable_ads_partner_settings
     * yields true.
     */
    private fun getBooleanOrDefault(key: String, default: Boolean): Boolean = with(FirebaseRemoteConfig.getInstance()) {
        getString(key).takeIf { !it.isNullOrBlank() }?.let {
            getBoolean(key)
        } ?: default
    }

    /**
     * Longs follow the same rule; insert_similar_article_delay_seconds falls back to -1 when
     * unset.
     */
    private fun getLongOrDefault(key: String, default: Long): Long = with(FirebaseRemoteConfig.getInstance()) {
        getString(key).takeIf { !it.isNullOrBlank() }?.let {
            getLong(key)
        } ?: default
    }

    val showPersistentVideoAds
        get() = getBooleanOrDefault(Key.BRIEFING_SHOW_PERSISTENT_VIDEO_ADS, true)
    val enableAdQueryFromDfpOnly
        get() = getBooleanOrDefault(Key.ENABLE_AD_QUERY_FROM_DFP_ONLY, false)

    val insertSimilarArticleDelaySeconds
        get() = getLongOrDefault(Key.INSERT_SIMILAR_ARTICLE_DELAY_SECONDS, -1)
    val disableFlipmagIfPossible
        get() = getBooleanOrDefault(Key.DISABLE_FLIPMAG_IF_POSSIBLE, true)
    val enableNglForEditorialFeeds
        get() = getBooleanOrDefault(Key.ENABLE_NGL_FOR_EDITORIAL_FEEDS, true)
    val disableAllFlipmag
        get() = getBooleanOrDefault(Key.DISABLE_ALL_FLIPMAG, false)
    val enableAdsPartnerSettings
        get() = getBooleanOrDefault(Key.ENABLE_ADS_PARTNER_SETTINGS, true)

    @JvmStatic
    val openPopupInOriginalWebView
        get() = getBooleanOrDefault(Key.OPEN_POPUP_IN_ORIGINAL_WEB_VIEW, true)

    val buttonSdkAppId: String
        get() {
            val rc = FirebaseRemoteConfig.getInstance()
            // A blank or missing remote value falls back to the built-in id.
            return ObservableHelper.nullIfBlank(rc.getString(Key.BUTTON_SDK_APP_ID)) ?: "app-0000000000000000"
        }

    val useButtonSdk: Boolean
        get() = getBooleanOrDefault(Key.USE_BUTTON_SDK, true)

    /**
     * Holds the parameter names that the getters above pass to FirebaseRemoteConfig.
     */
    object Key {
        const val BRIEFING_SHOW_PERSISTENT_VIDEO_ADS = "briefing_show_persistent_video_ads"
        const val ENABLE_AD_QUERY_FROM_DFP_ONLY = "enable_ad_query_from_dfp_only"
        const val INSERT_SIMILAR_ARTICLE_DELAY_SECONDS = "insert_similar_article_delay_seconds"
        const val DISABLE_FLIPMAG_IF_POSSIBLE = "disable_flipmag_if_possible"
        const val ENABLE_NGL_FOR_EDITORIAL_FEEDS = "enable_ngl_for_editorial_feeds"
        const val DISABLE_ALL_FLIPMAG = "disable_all_flipmag"
        const val ENABLE_ADS_PARTNER_SETTINGS = "enable_ads_partner_settings"
        const val OPEN_POPUP_IN_ORIGINAL_WEB_VIEW = "open_popup_in_original_web_view"
        const val BUTTON_SDK_APP_ID = "button_sdk_app_id"

        const val USE_BUTTON_SDK = "use_button_sdk"
    }
}
