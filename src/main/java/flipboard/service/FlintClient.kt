package flipboard.service

import flipboard.experiments.ExperimentManager
import flipboard.experiments.ngl.NglExperiment
import flipboard.json.JsonSerializationWrapper
import flipboard.model.FlintObject
import flipboard.toolbox.ObservableHelper
import rx.Observable

/**
 * The ad server (Flint) client. Its host is the `ad_server_baseurl` preference, or the
 * `server_baseurl` one when no ad host is set; the client is built again when the host changes.
 */
object FlintClient {
    private var builtFor: String? = null
    private var network: FlintNetwork? = null

    val baseUrl: String
        get() {
            val prefs = Prefs.get()
            val url = ObservableHelper.getStringOrNull(prefs, "ad_server_baseurl")
                    ?: ObservableHelper.getStringOrNull(prefs, "server_baseurl") ?: "https://ads.example"
            return if (url.endsWith("/")) url else "$url/"
        }

    @JvmStatic
    @Synchronized
    fun getNetwork(): FlintNetwork {
        val url = baseUrl
        network?.takeIf { url == builtFor }?.let { return it }
        val retrofit = retrofit2.Retrofit.Builder()
                .baseUrl(url)
                .client(FlipboardManager.instance.networkManager2.okHttpClient)
                .addCallAdapterFactory(retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(JsonSerializationWrapper.gson()))
                .build()
        builtFor = url
        return retrofit.create(FlintNetwork::class.java).also { network = it }
    }
}

/**
 * Asks the ad server for the ads of a feed. The connection, the running experiments and the NGL
 * layout go with every query.
 */
fun fetchAds(feedId: String, partnerId: String?, topicIds: List<String>?, pageIndex: Int,
             adOverride: String?, orderOverride: String?, impressionValue: String?, impressionEvent: String?,
             impressionTimestamp: Long?, pagesSinceLastAd: Int?, rootTopic: String?,
             isFromBriefing: Boolean, refresh: Boolean): Observable<FlintObject> {
    AdTracker.log.d("ad query for %s (page %s, briefing %s)", feedId, pageIndex, isFromBriefing)
    return FlintClient.getNetwork().adQuery(feedId, partnerId, topicIds, pageIndex, adOverride, orderOverride,
            impressionValue, impressionEvent, impressionTimestamp, pagesSinceLastAd, null,
            ConnectionTypeHelper.connectionType(), null, rootTopic, null, refresh, null,
            ExperimentManager.getExperimentList(), null, NglExperiment.shouldUseNglEverywhere)
            // each ad's item knows its ad, through which its views report impressions and clicks
            .doOnNext { result -> result.ads?.forEach { ad -> ad.item?.flintAd = ad } }
}
