package flipboard.service;

import flipboard.io.ItemCache;
import flipboard.json.JsonSerializer;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.toolbox.EventSource;
import flipboard.toolbox.events.BufferedSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One feed the user can open: a topic, a magazine, a profile, a service feed. Its descriptor (a
 * {@link TocSection}) is what the sections table and the user state store; items and sidebar come
 * from the server and the item cache.
 */
public class Section extends EventSource<Section, Section.Message, Object> {
    public static final String FLIPBOARD_REMOTE_ID = "auth/flipboard/curator";
    /** The user's notifications feed. */
    public static final String NOTIFICATIONS_REMOTE_ID = "auth/flipboard/notifications";
    private static final String COVER_STORIES_ID = "auth/flipboard/coverstories";
    public static final String TYPE_BOARD = "board";

    /**
     * What a section tells its observers.
     */
    public enum Message {
        RELOGIN, ITEMS_CHANGED, LOADING_STARTED, LOADING_FINISHED, EOF;

        /** Whether a load of the section has ended. */
        public boolean isEndMessage() {
            return this == LOADING_FINISHED || this == EOF;
        }
    }

    /**
     * What a feed refresh reports for a section; the end of a refresh is an end message.
     */
    public enum Event {
        STARTED, ITEMS_ADDED, FINISHED, FAILED;

        public boolean isEndMessage() {
            return this == FINISHED || this == FAILED;
        }
    }

    /**
     * What a feed load tells the section's screens, in order: Loading, then Cached and/or Updated,
     * then Finished or Error. Load-more events come from paging further into the feed.
     */
    public abstract static class ItemEvent implements SectionItemEvent {
        private final boolean loadMore;

        ItemEvent(boolean loadMore) {
            this.loadMore = loadMore;
        }

        public boolean isLoadMore() {
            return loadMore;
        }

        public static final class Loading extends ItemEvent {
            public Loading(boolean loadMore) {
                super(loadMore);
            }

            /** A load is only told by Loading when it goes to the server; reading the cache tells Cached. */
            public boolean isFromCache() {
                return false;
            }
        }

        /** The feed's metadata line was read: the section's own details ({@link #getMeta()}) are current. */
        public static final class Metadata extends ItemEvent {
            public Metadata(boolean loadMore) {
                super(loadMore);
            }
        }

        public static final class Cached extends ItemEvent {
            public Cached(boolean loadMore) {
                super(loadMore);
            }
        }

        /** The section's items were replaced (or extended, for load more) by the server's. */
        public static final class Updated extends ItemEvent {
            public Updated(boolean loadMore) {
                super(loadMore);
            }
        }

        /** A refresh is about to replace the section's items: what was shown goes. */
        public static final class Clear extends ItemEvent implements SectionItemEvent.Clear {
            public Clear(boolean loadMore) {
                super(loadMore);
            }
        }

        /** One item of the page just loaded, in feed order. */
        public static final class Item extends ItemEvent implements SectionItemEvent.Item {
            private final FeedItem item;

            public Item(boolean loadMore, FeedItem item) {
                super(loadMore);
                this.item = item;
            }

            @Override
            public FeedItem get() {
                return item;
            }
        }

        public static final class Finished extends ItemEvent implements SectionItemEvent.Complete {
            public Finished(boolean loadMore) {
                super(loadMore);
            }
        }

        public static final class Error extends ItemEvent implements SectionItemEvent.Error {
            public final Throwable error;

            public Error(boolean loadMore, Throwable error) {
                super(loadMore);
                this.error = error;
            }
        }
    }

    /**
     * The item events as the search screen reads them: Clear, then an Item per feed item, then
     * Complete or Error. Each of {@link ItemEvent}'s classes is one of these.
     */
    public interface SectionItemEvent {
        boolean isLoadMore();

        interface Clear extends SectionItemEvent {
        }

        interface Item extends SectionItemEvent {
            FeedItem get();
        }

        interface Complete extends SectionItemEvent {
        }

        interface Error extends SectionItemEvent {
        }
    }

    /** What changes about the section itself while it is shown. */
    public abstract static class SectionChangedEvent {
        /** The feed's metadata carried an invite to contribute to this (group) magazine. */
        public static final class MagazineInvite extends SectionChangedEvent {
            public final flipboard.model.Invite invite;

            public MagazineInvite(flipboard.model.Invite invite) {
                this.invite = invite;
            }
        }
    }

    /**
     * What changes about a section that screens other than its own need to hear, posted on
     * {@link #sectionEventsBus}.
     */
    public abstract static class SectionEvent {
        public final Section section;

        SectionEvent(Section section) {
            this.section = section;
        }

        /** The section's details (title, contributors, ...) changed. */
        public static final class Update extends SectionEvent {
            public Update(Section section) {
                super(section);
            }
        }

        /** The user joined or left this community group; its meta's isMember tells which. */
        public static final class MembershipChanged extends SectionEvent {
            public MembershipChanged(Section section) {
                super(section);
            }
        }
    }

    /** Events of every section, for views that show a section they don't own. */
    public static final BufferedSubject<SectionEvent> sectionEventsBus = new BufferedSubject<SectionEvent>();

    /**
     * Per-section data that is kept in the item cache, not in the sections table.
     */
    public static class Meta {
        private String rootTopic;
        private String magazineTarget;
        /** For a community group: whether the current user is a member, and the target to join or leave it by. */
        public boolean isMember;
        public String joinTarget;
        /** The description of the section's author shown under its title (community groups). */
        public String authorDescription;
        public flipboard.model.Image mastheadLogoDark;
        public boolean dynamicFeed;
        public flipboard.model.AdHints adHints;
        private transient boolean modified;
        /** When publishers to follow were last put into this section's feed (ms). */
        public long lastShownFollowDiscoveryTimeMillis;
        /** What the section's feed says about the section itself (its metadata line). */
        public String description;
        public String authorDisplayName;
        public String authorUserId;
        public String authorUsername;
        public flipboard.model.Image authorImage;
        public flipboard.model.FeedSectionLink profileSectionLink;
        public flipboard.model.Image mastheadLogoLight;
        public boolean magazineContributorsCanInviteOthers;
        public String sourceURL;
        public SponsoredAuthor sponsoredAuthor;
        public flipboard.model.NglFeedConfig nglFeedConfig;
        public boolean isCuratedPackage;
        public boolean isShareable;
        public boolean isRefreshable;
        public boolean isHidden;
        public boolean firstLaunch;
        public java.util.List<flipboard.model.Commentary> contributors;
        /** The section's image as its feed describes it. */
        public flipboard.model.Image image;
        /** Why the feed is shown to the user, with links to the sections it names. */
        public flipboard.model.FeedItem.Reason reason;

        /** The sponsor a sponsored feed names at its top. */
        public static class SponsoredAuthor {
            public String authorDisplayName;
            public flipboard.model.Image authorImage;
        }

        public String getRootTopic() {
            return rootTopic;
        }

        public void setRootTopic(String rootTopic) {
            this.rootTopic = rootTopic;
            modified = true;
        }

        public String getMagazineTarget() {
            return magazineTarget;
        }

        public void setMagazineTarget(String magazineTarget) {
            this.magazineTarget = magazineTarget;
            modified = true;
        }

        public boolean isModified() {
            return modified;
        }

        public void setModified(boolean modified) {
            this.modified = modified;
        }
    }

    private long id = -1;
    private int position;
    private final TocSection tocSection;
    private Meta meta;
    private List<FeedItem> items = new ArrayList<FeedItem>();
    public final transient BufferedSubject<ItemEvent> itemEventBus = new BufferedSubject<ItemEvent>();
    private final transient BufferedSubject<SectionChangedEvent> sectionChanges = new BufferedSubject<SectionChangedEvent>();
    private String pageKey;
    private String themeOverride;
    private flipboard.model.AdMetricValues adMetricValues;
    private List<SidebarGroup> sidebarGroups = new ArrayList<SidebarGroup>();
    private boolean dirty;
    private boolean subscribed;
    private boolean profileSection;
    private boolean loading;
    private boolean eof;
    private boolean actionRefresh;
    private long adId;
    private String adType;
    private String partnerId;
    private String referringSectionId;
    private String fetchPath;
    private long lastFetchTime;
    public String favoriteKey;
    public boolean isFavorite;

    public Section(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        this(new TocSection(remoteId));
        tocSection.setFeedType(feedType);
        tocSection.setTitle(title);
        tocSection.setService(service);
        tocSection.setImage(imageUrl);
        tocSection.set_private(isPrivate);
    }

    public Section(TocSection tocSection) {
        this.tocSection = tocSection;
    }

    public Section(FeedSectionLink link) {
        this(link.remoteid, link.feedType, link.title, link.service, null, false);
        tocSection.userid = link.userID;
    }

    public Section(FirstRunSection section, String title) {
        this(section.remoteid, null, title, "flipboard", null, false);
    }

    /**
     * The profile section of an account: the items its user flipped.
     */
    public Section(Account account) {
        this("flipboard/user%2F" + account.getUserService().getUserid(), "profile", account.getName(), account.getService(), account.getImageUrl(), false);
        tocSection.userid = account.getUserService().getUserid();
    }

    public Section(flipboard.model.TopicInfo topic) {
        this(topic.remoteid, topic.feedType, topic.title, topic.service != null ? topic.service : "flipboard", topic.imageURL, false);
    }

    /**
     * Reads the section of the handler's current row of the sections table.
     */
    public static Section fromDatabase(DatabaseHandler handler) {
        byte[] descriptor = handler.getBlob("descriptor");
        TocSection toc = descriptor == null ? null : JsonSerializer.fromJson(descriptor, TocSection.class);
        Section section;
        if (toc != null) {
            section = new Section(toc);
        } else {
            // rows written before the descriptor column keep the section in single columns
            String remoteId = handler.getString("remoteId");
            if (remoteId == null) {
                return null;
            }
            section = new Section(remoteId, null, handler.getString("title"), handler.getString("service"), handler.getString("image"), handler.getBoolean("private"));
        }
        section.id = handler.getLong("id");
        section.position = handler.getInt("pos");
        return section;
    }

    // Identity

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRemoteId() {
        return tocSection.getRemoteid();
    }

    public String getSectionId() {
        return getRemoteId();
    }

    public String getTitle() {
        return tocSection.getTitle();
    }

    public String getService() {
        return tocSection.getService();
    }

    public String getImage() {
        return tocSection.getImage();
    }

    public String getFeedType() {
        return tocSection.feedType;
    }

    public String getBoardId() {
        return tocSection.getBoardId();
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public long getAdId() {
        return adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getReferringSectionId() {
        return referringSectionId;
    }

    public void setReferringSectionId(String referringSectionId) {
        this.referringSectionId = referringSectionId;
    }

    /**
     * The service of the author whose section this is: the part of "auth/service/..." ids.
     */
    public String getAuthorService() {
        String remoteId = getRemoteId();
        if (remoteId != null && remoteId.startsWith("auth/")) {
            int end = remoteId.indexOf('/', 5);
            return end < 0 ? remoteId.substring(5) : remoteId.substring(5, end);
        }
        return getService();
    }

    // Position and flags

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isProfileSection() {
        return profileSection;
    }

    public void setProfileSection(boolean profileSection) {
        this.profileSection = profileSection;
    }

    public boolean isCoverStories() {
        return COVER_STORIES_ID.equals(getRemoteId());
    }

    /** Cover stories stay first in the user's sections: not moved, no tile options. */
    public boolean isPinned() {
        return isCoverStories();
    }

    /**
     * Sections opened from a link or a search, not followed; they are not kept across starts.
     */
    public boolean isTemporary() {
        return !subscribed && !isCoverStories() && !profileSection && id < 0;
    }

    /**
     * Feeds of another service ("auth/..." ids other than the app's own) need that service's account.
     */
    public boolean isAuthRequired() {
        String remoteId = getRemoteId();
        return remoteId != null && remoteId.startsWith("auth/") && !"flipboard".equals(getService());
    }

    public boolean isAuthorSection() {
        return "profile".equals(getFeedType()) || (getRemoteId() != null && getRemoteId().contains("/user/"));
    }

    public boolean isFollowing() {
        return subscribed || tocSection.isFollowingAuthor();
    }

    public boolean isMagazine() {
        return "magazine".equals(getFeedType());
    }

    /** A magazine of the current user (the owner may edit or delete it). */
    public boolean isUserMagazine() {
        return isMagazine() && tocSection.userid != null && tocSection.userid.equals(FlipboardManager.getInstanceOrCreate().getCurrentUser().userId);
    }

    public boolean isPrivate() {
        return tocSection._private;
    }

    /** Sections the app itself keeps in place (cover stories, the user's profile); the user does not move or remove them. */
    public boolean isSystemSection() {
        return isCoverStories() || profileSection;
    }

    public boolean isTopic() {
        return "topic".equals(getFeedType()) || (getRemoteId() != null && getRemoteId().startsWith("flipboard/topic"));
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyObservers(loading ? Message.LOADING_STARTED : Message.LOADING_FINISHED, null);
    }

    public boolean isInUserToc() {
        // findSection also finds pending sections (opened, not followed)
        UserSessionManager user = FlipboardManager.getInstanceOrCreate().getCurrentUser();
        return user.sections.contains(user.findSection(getRemoteId()));
    }

    public boolean isEof() {
        return eof;
    }

    public void setEof(boolean eof) {
        this.eof = eof;
    }

    public boolean isActionRefresh() {
        return actionRefresh;
    }

    public void setActionRefresh(boolean actionRefresh) {
        this.actionRefresh = actionRefresh;
    }

    /**
     * Likes in the app's own feeds may be shared to a connected service; private sections never.
     */
    public boolean allowsImplicitShare() {
        return !tocSection._private && !isAuthRequired();
    }

    // Content

    public List<FeedItem> getItems() {
        return items;
    }

    /** The item that stands for the section on tiles: the first one loaded, if any. */
    public FeedItem getCoverItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    public List<FeedItem> getFeedItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items == null ? new ArrayList<FeedItem>() : items;
        notifyObservers(Message.ITEMS_CHANGED, null);
    }

    /** Where the next page of items starts; null when the feed has no more. */
    public String getPageKey() {
        return pageKey;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public rx.Observable<SectionChangedEvent> getSectionChangedObservable() {
        return sectionChanges.events();
    }

    public void postSectionChanged(SectionChangedEvent event) {
        sectionChanges.post(event);
    }

    public boolean hasId(String remoteId) {
        return matchesId(remoteId);
    }

    /** Dark sections draw on black; none of the stand-in server's feeds asks for one. */
    public boolean isDarkSection() {
        return "dark".equals(themeOverride);
    }

    public String getThemeOverride() {
        return themeOverride;
    }

    public void setThemeOverride(String themeOverride) {
        this.themeOverride = themeOverride;
    }

    /** The tracking URLs of the ad this section was reached from (follow, unfollow, ...). */
    public void setAdMetricValues(flipboard.model.AdMetricValues adMetricValues) {
        this.adMetricValues = adMetricValues;
    }

    public flipboard.model.AdMetricValues getAdMetricValues() {
        return adMetricValues;
    }

    public List<String> getItemIds() {
        List<String> ids = new ArrayList<String>(items.size());
        for (FeedItem item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    public List<SidebarGroup> getSidebarGroups() {
        return sidebarGroups;
    }

    public List<SidebarGroup> getSidebar() {
        return sidebarGroups;
    }

    public void setSidebarGroups(List<SidebarGroup> groups) {
        sidebarGroups = groups == null ? Collections.<SidebarGroup>emptyList() : groups;
    }

    public String getFetchPath() {
        return fetchPath;
    }

    public void setFetchPath(String fetchPath) {
        this.fetchPath = fetchPath;
    }

    /** Whether the section's feed has come from the server at least once. */
    public boolean isLoaded() {
        return lastFetchTime > 0;
    }

    /** A section the app keeps on the device only (remote ids under "local/"), with no feed on the server. */
    public boolean isLocal() {
        return getRemoteId() != null && getRemoteId().startsWith("local/");
    }

    public long getLastFetchTime() {
        return lastFetchTime;
    }

    public void setLastFetchTime(long lastFetchTime) {
        this.lastFetchTime = lastFetchTime;
    }

    // Descriptor and meta

    public TocSection getDescriptor() {
        return tocSection;
    }

    public TocSection getTocSection() {
        return tocSection;
    }

    public TocSection getTocData() {
        return tocSection;
    }

    public TocSection toTocSection() {
        return tocSection;
    }

    public synchronized Meta getMeta() {
        if (meta == null) {
            meta = ItemCache.INSTANCE.readMeta(this);
            if (meta == null) {
                meta = new Meta();
            }
        }
        return meta;
    }

    // Boards: personalization and follow discovery

    /** A publisher offered for following inside the section's feed. */
    public static class FollowDiscoveryItem {
        public final flipboard.model.ConfigSection section;

        public FollowDiscoveryItem(flipboard.model.ConfigSection section) {
            this.section = section;
        }
    }

    private transient boolean needsTopicPreselection;
    private transient List<FollowDiscoveryItem> followDiscoveryItems = new ArrayList<FollowDiscoveryItem>();

    /** Whether the personalization sheet should start with the board's topics selected (a new board). */
    public boolean needsTopicPreselection() {
        return needsTopicPreselection;
    }

    public void setNeedsTopicPreselection(boolean needsTopicPreselection) {
        this.needsTopicPreselection = needsTopicPreselection;
    }

    /** A board whose root topic is not known yet: its board info has to be fetched (FlapService.fetchBoardInfo). */
    public boolean needsSync() {
        return getBoardId() != null && getMeta().getRootTopic() == null;
    }

    public List<FollowDiscoveryItem> getFollowDiscoveryItems() {
        return followDiscoveryItems;
    }

    /** Replaces the publishers offered in the feed and stamps the time, so they are not fetched again too soon. */
    public void updateFollowDiscoveryItems(List<FollowDiscoveryItem> items) {
        followDiscoveryItems = new ArrayList<FollowDiscoveryItem>(items);
        getMeta().lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis();
        getMeta().setModified(true);
        saveChanges();
    }

    // Actions

    /**
     * Writes the descriptor, position and meta (when changed) of a followed section.
     */
    public void saveChanges() {
        UserSessionManager user = FlipboardManager.getInstanceOrCreate().getCurrentUser();
        if (id >= 0 && user != null) {
            user.saveSection(this);
        } else if (meta != null && meta.isModified()) {
            ItemCache.INSTANCE.saveMeta(this);
            meta.setModified(false);
        }
    }

    /**
     * Forgets what was fetched with the old credentials, so the next refresh starts afresh.
     */
    public void resetAuthState() {
        clearCaches();
        eof = false;
        dirty = true;
    }

    public void clearCaches() {
        items = new ArrayList<FeedItem>();
        sidebarGroups = new ArrayList<SidebarGroup>();
        notifyObservers(Message.ITEMS_CHANGED, null);
    }

    public boolean matchesId(String remoteId) {
        String own = getRemoteId();
        if (own == null || remoteId == null) {
            return false;
        }
        return own.equals(remoteId) || toggleAuth(own).equals(remoteId);
    }

    private static String toggleAuth(String remoteId) {
        return remoteId.startsWith("auth/") ? remoteId.substring(5) : "auth/" + remoteId;
    }

    public boolean isSameAs(Section other) {
        return other != null && (other == this || matchesId(other.getRemoteId()));
    }

    public boolean isSame(Section other) {
        return isSameAs(other);
    }

    @SuppressWarnings("unchecked")
    public void removeListener(flipboard.toolbox.EventListener<Section, ?, Object> listener) {
        removeObserver((flipboard.toolbox.EventListener<Section, Message, Object>) listener);
    }

    @Override
    public String toString() {
        return "Section[" + id + ": " + getRemoteId() + ", " + getTitle() + "]";
    }
}
