package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * An ad from the ad server: its kind, the item to show, when it may be placed and what to track.
 */
public class Ad extends BaseModel {
    public static final String TYPE_NO_AD = "no_ad";

    public String ad_type;
    public String sub_type;
    public String ad_id;
    public String placement_id;
    public FeedItem item;
    public int min_items_before_shown;
    public int min_pages_before_shown;
    public List<String> impression_tracking_urls;
    public String impressionValue;
    public boolean impressionLogged;
    public String click_value;
    public List<String> click_tracking_urls;
    public String brandsafety;
    public boolean opensdk_preembedded;
    public List<VendorVerificationScript> vendor_verification_scripts;
    public List<CompanionAds> companion_ads;
    public List<Asset> assets;
    public AdMetricValues metricValues;
    public VideoInfo video_info;
    /** What the ad was requested with, kept for pretagging (not from the server). */
    public transient AdHints pretaggingAdHints;
    public transient List<DfpAdSize> pretaggingAdSizes;
    public transient List<String> pretaggingCategoryExclusionValues;

    /** A video ad's stream and tracking. */
    public static class VideoInfo extends BaseModel {
        public String url;
        public AdMetricValues metric_values;
        public boolean vertical;
    }

    /** A third-party viewability script. */
    public static class VendorVerificationScript extends BaseModel {
        public String vendor;
        public String url;
        public String params;
    }

    /** One size of the ad's creative. */
    public static class Asset extends BaseModel {
        public String url;
        public int width;
        public int height;
    }

    /** An ad that can be placed: not a "no ad" and carrying an item. */
    public boolean isValid() {
        return !isNoAd() && item != null;
    }

    public boolean isNoAd() {
        return TYPE_NO_AD.equals(ad_type);
    }

    /** Served by an outside network (Facebook, DFP) rather than by the ad server itself. */
    public boolean isThirdPartyNetworkAd() {
        return "native_facebook".equals(ad_type) || (item != null && (item.isNativeAdx() || item.isMraidAdx() || item.isDfpRedirect()));
    }

    public boolean isDfpVideoAd() {
        return "native".equals(ad_type) && "dfp_video".equals(sub_type);
    }

    public boolean is300x250Mraid() {
        return "standard".equals(ad_type) && item != null && item.isMraidAd() && "300x250".equals(sub_type);
    }

    /**
     * The smallest asset that covers width x height; without one, the largest asset when it may be
     * scaled up, else null.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean allowUpscale) {
        Asset covering = null;
        Asset largest = null;
        if (assets != null) {
            for (Asset asset : assets) {
                if (asset.width >= width && asset.height >= height && (covering == null || asset.width * asset.height < covering.width * covering.height)) {
                    covering = asset;
                }
                if (largest == null || asset.width * asset.height > largest.width * largest.height) {
                    largest = asset;
                }
            }
        }
        return covering != null ? covering : (allowUpscale ? largest : null);
    }
}
