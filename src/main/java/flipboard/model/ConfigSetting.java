package flipboard.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import flipboard.json.BaseModel;

/**
 * The app settings the server sends in its config file; the defaults hold until it arrives.
 */
public class ConfigSetting extends BaseModel {
    public String usageV2Host;
    public boolean disableNetworkingWhenPaused;
    public List<String> systemFontLanguages;
    public int maxSavedItemCount = 200;
    public Map<String, List<Number>> adPacing;
    public boolean enableBriefingDfpPersistentVideoAds;
    public int briefingMraidAdsTimeoutSeconds = 10;
    public int showPersistentVideoTimeoutSeconds = 300;
    public int dfpMraidAdsTimeoutSeconds = 10;
    public String dfpMinAppVersionNative;
    public String dfpMinAppVersionNativeBriefing;
    /** The banner sizes (e.g. "300x250") and the app version each needs; none when the server names none. */
    public Map<String, String> dfpMinAppVersionBanner = Collections.emptyMap();
    public Map<String, String> dfpMinAppVersionBannerBriefing = Collections.emptyMap();
    public boolean disableOpenMeasurementSDK;
    public List<ButtonDomainConfig> buttonDomainConfigs;
    public boolean installFlipboardShortcutFromBriefing;
    public boolean enableFlipboardIconInAppDrawerFromBriefing;
    public String TermsOfUseURLString;
    public String PrivacyPolicyURLString;
    public String AccountHelpURLString;
    public String DefaultMagazineImageURLString;
    public String copyrightUrl;
    public String trademarkUrl;
    public long maxStateRestoreAgeSeconds = 3600;
    public List<String> followDiscoveryTopicWhiteList;
    public long followDiscoveryInjectionMinimumRefreshInterval;
    public int maxFavoritesCount = 50;
    public int notificationFetchLimitOverride;
    /** The languages topics are offered in; null when the server names none (then all). */
    public List<String> topicLocales;

    public Map<String, List<Number>> getAdPacing() {
        return adPacing != null ? adPacing : java.util.Collections.<String, List<Number>>emptyMap();
    }

    public String getTermsOfUseURLString() {
        return TermsOfUseURLString;
    }

    public String getPrivacyPolicyURLString() {
        return PrivacyPolicyURLString;
    }

    public String getAccountHelpURLString() {
        return AccountHelpURLString;
    }

    public String getDefaultMagazineImageURLString() {
        return DefaultMagazineImageURLString;
    }
}
