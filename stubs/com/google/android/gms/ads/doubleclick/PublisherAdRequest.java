// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which is not served.
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PublisherAdRequest {
    private final Map<String, Object> customTargeting;
    private final List<String> categoryExclusions;
    private final String publisherProvidedId;

    private PublisherAdRequest(Builder builder) {
        customTargeting = builder.customTargeting;
        categoryExclusions = builder.categoryExclusions;
        publisherProvidedId = builder.publisherProvidedId;
    }

    /**
     * This stub returns the targeting as a Map. The library's request returns it as a Bundle.
     */
    public Map<String, Object> getCustomTargeting() {
        return customTargeting;
    }

    public List<String> getCategoryExclusions() {
        return categoryExclusions;
    }

    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    public static final class Builder {
        private final Map<String, Object> customTargeting = new LinkedHashMap<>();
        private final List<String> categoryExclusions = new ArrayList<>();
        private String publisherProvidedId;

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, values);
            return this;
        }

        public Builder addCategoryExclusion(String category) {
            categoryExclusions.add(category);
            return this;
        }

        public Builder setPublisherProvidedId(String id) {
            publisherProvidedId = id;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
