package flipboard.model;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.json.BaseModel;
import flipboard.service.AdTracker;

/**
 * One item of a feed as the server sends it: a post, status, image, video, a group of items, a
 * section link or an ad. Besides the server's fields it keeps the item's social activity
 * (commentary) and when that activity has to be fetched again.
 */
public class FeedItem extends BaseModel {
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_STATUS = "status";
    public static final String TYPE_POST = "post";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_SECTION = "section";
    public static final String TYPE_AUDIO = "audio";

    /** Told when an item's commentary (likes, comments, shares) changes. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    public static class Reason extends BaseModel {
        public String text;
        public List<FeedSectionLink> sectionLinks;
    }

    public static class Size extends BaseModel {
        public int width;
        public int height;
    }

    public static class ItemRenderHints extends BaseModel {
        public boolean autoplayWithoutSound;
    }

    public static class Customizations extends BaseModel {
        public boolean storyboardArrowHintDisabled;
    }

    public static class Customizer extends BaseModel {
        public Customizations customizations;
    }

    public static class Vast extends BaseModel {
        public VastAd ad;
    }

    public static class VastAd extends BaseModel {
        public List<String> impression;
        /** The tracking events of each linear creative of the ad, in the ad's order. */
        public List<Tracking> trackingEvents;
    }

    public String id;
    public String type;
    /** What a status did with the item it refers to: "add", "like", "tweet" or "retweet". */
    public String attributionType;
    /** Set on items that stand for a section (type "section"). */
    public String remoteid;
    public String feedType;
    public String title;
    public String description;
    public String plainText;
    @SerializedName(value = "strippedExcerptText", alternate = {"excerptText"})
    public String strippedExcerptText;
    public String service;
    public String socialId;
    /** The id the social activity of this item is fetched under. */
    public String itemActivityId;
    public String sourceURL;
    public String sourceDomain;
    public String videoSiteURL;
    public String h264URL;
    /** An audio item's clip, its artist, album art and who posted it. */
    public String audioURL;
    public String artist;
    public Image albumArtImage;
    public String postedBy;
    /** How a status or group is shown ("intro": as the intro row); whether a group numbers its items. */
    public String style;
    public boolean numbered;
    public String userid;
    public String authorUsername;
    public String authorDisplayName;
    public Image authorImage;
    public Image image;
    public List<Image> images;
    public Long dateCreated;
    public String sectionIdToReportWhenFlagged;
    public String contentQuality;
    public String notificationType;
    public String callToActionText;
    public boolean canShareLink = true;
    public boolean canShare = true;
    public boolean canLike = true;
    public boolean canReply = true;
    public boolean hideCaretIcon;
    public boolean hideAvatar;
    public boolean hideTimelineDate;
    public boolean preselected;
    public boolean isLiked;
    public boolean shared;
    public int multiPageSpan;
    public List<FeedItem> items;
    public List<FeedItem> crossPosts;
    public List<FeedItem> referredByItems;
    public FeedItem refersTo;
    public FeedSectionLink moreStoriesSectionLink;
    public FeedSectionLink authorSectionLink;
    public FeedSectionLink topicSectionLink;
    public List<FeedSectionLink> sectionLinks;
    /** Topics the item is about; none when the server names none. */
    public List<FeedSectionLink> relatedTopics = new java.util.ArrayList<FeedSectionLink>();
    public FeedSection section;
    public Reason reason;
    public Size size;
    public ItemRenderHints itemRenderHints;
    public Customizer customizer;
    public Map<String, String> overlayCustomizations;
    public Map<String, String> additionalUsage;
    public String customizerVideoUrl;
    public Vast vast;
    public Ad.VideoInfo videoInfo;
    public String script;

    // Ads
    public Ad flintAd;
    public String clickValue;
    public List<String> clickTrackingUrls;
    public AdMetricValues adMetricValues;
    public AdHints adhints;
    public String dfp_unit_id;
    public List<DfpAdSize> dfp_ad_sizes;
    public transient AdTracker.AdHolder adHolder;
    public transient UnifiedNativeAd dfpUnifiedNativeAd;
    public transient NativeAd facebookNativeAd;

    /** The group this item was laid out in; not from the server. */
    public transient FeedItem parentGroup;

    private CommentaryResult.Item commentary;
    private transient long activityExpiresAt;
    private transient CopyOnWriteArrayList<CommentaryChangedObserver> observers;

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getIdString() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getService() {
        return service;
    }

    public String getTitle() {
        return title;
    }

    public String getPlainText() {
        return plainText;
    }

    public String getSocialId() {
        return socialId;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public List<FeedItem> getCrossPosts() {
        return crossPosts;
    }

    public Long getDateCreated() {
        return dateCreated;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    public AdMetricValues getAdMetricValues() {
        return adMetricValues;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public String getUserid() {
        return userid;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public String getImageUrl() {
        return image != null ? image.getImage() : null;
    }

    /** The image to show: the item's own, else the first of its images. */
    public Image getAvailableImage() {
        if (image != null) {
            return image;
        }
        return images != null && !images.isEmpty() ? images.get(0) : null;
    }

    /** The URL of the image that best fits width x height. */
    public String getBestUrl(int width, int height) {
        Image available = getAvailableImage();
        return available != null ? available.getBestFitUrl(width, height) : null;
    }

    public boolean isGroup() {
        return TYPE_GROUP.equals(type);
    }

    public boolean isStatus() {
        return TYPE_STATUS.equals(type);
    }

    public boolean isImage() {
        return TYPE_IMAGE.equals(type);
    }

    public boolean isVideo() {
        return TYPE_VIDEO.equals(type);
    }

    public boolean isAlbum() {
        return TYPE_ALBUM.equals(type);
    }

    public boolean isSection() {
        return TYPE_SECTION.equals(type);
    }

    public boolean isMultiPage() {
        return multiPageSpan > 1;
    }

    public boolean isMraidAd() {
        return "mraid".equals(type);
    }

    public boolean isMraidAdx() {
        return "mraid-adx".equals(type);
    }

    public boolean isNativeAdx() {
        return "native-adx".equals(type);
    }

    public boolean isDfpRedirect() {
        return "dfp-redirect".equals(type);
    }

    public boolean isMraidAdxFullBleed() {
        return isMraidAdx() && size == null;
    }

    /** The wrapper NativeAdHelper puts around a native ad's item (flint, DFP or Facebook). */
    public boolean isNativeAd() {
        return "native-ad".equals(type);
    }

    public boolean isVast() {
        return vast != null;
    }

    public boolean isVideoAd() {
        return flintAd != null && "video".equals(flintAd.ad_type);
    }

    public boolean isStoryBoard() {
        return "storyboard".equals(type);
    }

    /** An ad shown in a web view (MRAID). */
    public boolean isAdWithWebView() {
        return isMraidAd() || isMraidAdx();
    }

    /** An item from a social network (not the app's own service). */
    public boolean hasSocialContext() {
        return service != null && !"flipboard".equals(service);
    }

    public boolean isGoogleReaderItem() {
        return "googlereader".equals(service);
    }

    public boolean isAttributionAdd() {
        return "add".equals(attributionType);
    }

    public boolean isAttributionLike() {
        return "like".equals(attributionType);
    }

    public boolean isAttributionTweet() {
        return "tweet".equals(attributionType) || isRetweetText();
    }

    public boolean isRetweetText() {
        return "retweet".equals(attributionType);
    }

    public boolean canShareUrl() {
        return canShareLink && sourceURL != null;
    }

    public FeedSectionLink getAuthorSectionLink() {
        return authorSectionLink;
    }

    private FeedSectionLink findSectionLink(String linkType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (linkType.equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public FeedSectionLink getMagazineSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_MAGAZINE);
    }

    public FeedSectionLink getTopicSectionLink() {
        return topicSectionLink != null ? topicSectionLink : findSectionLink(FeedSectionLink.TYPE_TOPIC);
    }

    /** The section a section item opens: its first section link. */
    public FeedSectionLink getDetailSectionLink() {
        return sectionLinks != null && !sectionLinks.isEmpty() ? sectionLinks.get(0) : null;
    }

    public List<FeedItem> getReferredByItems() {
        return referredByItems;
    }

    public AdMetricValues getMetricValues() {
        return adMetricValues;
    }

    public boolean hasReason() {
        return reason != null && reason.text != null;
    }

    /** The item that represents this one: a group's first item, else this item itself. */
    public FeedItem getPrimaryItem() {
        return isGroup() && items != null && !items.isEmpty() ? items.get(0) : this;
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    /** The item this one shares or refers to, followed to its end. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        while (original.refersTo != null && original.refersTo != original) {
            original = original.refersTo;
        }
        return original;
    }

    public String getItemActivityId() {
        return itemActivityId;
    }

    /** True when the item has social activity to fetch: an activity id, and not an ad. */
    public boolean canFetchActivity() {
        return itemActivityId != null && flintAd == null && adHolder == null;
    }

    /** True when the activity was never fetched or its time to live has run out at {@code now}. */
    public boolean shouldFetchActivity(long now) {
        return activityExpiresAt <= now;
    }

    /** Sets fetched activity, fresh until {@code expiresAt} (ms). */
    public void setActivity(CommentaryResult.Item activity, long expiresAt) {
        activityExpiresAt = expiresAt;
        setNewCommentary(activity);
    }

    /** The item's activity; empty until fetched. */
    public CommentaryResult.Item getCommentary() {
        if (commentary == null) {
            commentary = CommentaryResult.Item.make();
            commentary.id = itemActivityId;
        }
        return commentary;
    }

    public void setNewCommentary(CommentaryResult.Item newCommentary) {
        setNewCommentary(newCommentary, true);
    }

    /** Replaces the activity, and tells the observers when {@code notify}. */
    public void setNewCommentary(CommentaryResult.Item newCommentary, boolean notify) {
        commentary = newCommentary;
        if (notify) {
            notifyCommentaryChanged();
        }
    }

    /** The item whose like state counts: the primary item. */
    public FeedItem getItemForFlipboardLike() {
        return getPrimaryItem();
    }

    public boolean isLiked() {
        return isLiked;
    }

    /** Sets the like state and moves the like count with it. */
    public void setLiked(boolean liked) {
        if (isLiked != liked) {
            isLiked = liked;
            CommentaryResult.Item activity = getCommentary();
            activity.likeCount = Math.max(0, activity.likeCount + (liked ? 1 : -1));
            notifyCommentaryChanged();
        }
    }

    public void setShared() {
        shared = true;
    }

    public void addObserver(CommentaryChangedObserver observer) {
        if (observers == null) {
            observers = new CopyOnWriteArrayList<>();
        }
        observers.addIfAbsent(observer);
    }

    public void removeObserver(CommentaryChangedObserver observer) {
        if (observers != null) {
            observers.remove(observer);
        }
    }

    private void notifyCommentaryChanged() {
        if (observers != null) {
            for (CommentaryChangedObserver observer : observers) {
                observer.onCommentaryChanged(this);
            }
        }
    }

    public Map<String, String> findAdditionalUsage() {
        return additionalUsage;
    }

    /** Whether [user] flipped or wrote this item. */
    public boolean isAuthor(flipboard.service.UserSessionManager user) {
        return userid != null && userid.equals(user.getUid());
    }
}
