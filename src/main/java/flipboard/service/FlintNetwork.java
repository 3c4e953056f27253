/*
 * Declares the ad service calls as a Retrofit interface. Each method is a form-encoded POST whose
 * parameters become form fields, and each returns an RxJava Observable of FlintObject that
 * performs the request when it is subscribed. The query, metric, click and impression calls are
 * independent of each other, and all four send the ab_test list.
 */
package flipboard.service;

import flipboard.model.FlintObject;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Functions related to fetching ads
 *
 */
public interface FlintNetwork {

    /**
     * Boxed parameters such as Integer, Long and Boolean may be null, and Retrofit then leaves
     * that field out of the body. List parameters are sent as one repeated field per element, so
     * an empty list sends nothing for that key.
     */
    @FormUrlEncoded @POST("/query")
    rx.Observable<FlintObject> adQuery(@Field("feed_id") final String id,
                               @Field("partner_id") final String partnerId,
                               @Field("topic_feed_ids") final List<String> topicFlipboardIds,
                               @Field("page_index") final int pageIndex,
                               @Field("ad_override") final String adOverride,
                               @Field("order_override") final String orderOverride,
                               @Field("impression_value") final String impressionValue,
                               @Field("impression_event") final String impressionEvent,
                               @Field("impression_timestamp") final Long impressionTimestamp,
                               @Field("pages_since_last_ad") final Integer pagesSinceLastAd,
                               @Field("subscription_status") final String subStatus,
                               @Field("connection_type") final String connectionType,
                               @Field("connection_subtype") final Integer connectionSubType,
                               @Field("root_topic") final String rootTopic,
                               @Field("disable_frequency_capping") final Boolean disableFrequencyCapping,
                               @Field("refresh") final Boolean refresh,
                               @Field("autoplay_video") final String autoplayVideo,
                               @Field("ab_test") final List<String> abTests,
                               @Field("dfp_test_waterfall") final Boolean dfpTestWaterfall,
                               @Field("ngl") final Boolean ngl);

    /**
     * The duration and timestamp are primitive longs, so they are always sent, while the three
     * Integer counters are optional. The leading slash makes the path resolve from the root of the
     * base URL's host.
     */
    @FormUrlEncoded @POST("/metric")
    rx.Observable<FlintObject> adMetric(@Field("metric_value") final String metricValue,
                                @Field("metric_duration") final long metricDuration,
                                @Field("metric_timestamp") final long metricTimestamp,
                                @Field("num_uniques_displayed") final Integer numUniquesDisplayed,
                                @Field("num_engagements") final Integer numEngagements,
                                @Field("expand_mode") final Integer expandMode,
                                @Field("ab_test") final List<String> abTests);

    /**
     * Unlike adQuery, the timestamp here is a primitive and cannot be left out.
     */
    @FormUrlEncoded @POST("/click")
    rx.Observable<FlintObject> adClick(@Field("click_value") final String clickValue,
                               @Field("click_timestamp") final long clickTimestamp,
                               @Field("ab_test") final List<String> abTests);

    /**
     * Uses the same three impression fields as adQuery, where they are optional. Here the
     * timestamp is a primitive long and is always sent.
     */
    @FormUrlEncoded @POST("/impression")
    rx.Observable<FlintObject> adImpression(@Field("impression_value") final String impressionValue,
                                    @Field("impression_event") final String impressionEvent,
                                    @Field("impression_timestamp") final long impressionTimestamp,
                                    @Field("ab_test") final List<String> abTests);
}
