/*
 * Builds usage events from a small pool of reused instances. create takes a pooled event or makes
 * a new one, stamps the action, category and time, and copies the session facts from the manager
 * that getUsageManager returns, if there is one. set adds entries to event_data, submit hands the
 * event to that manager, and recycle resets sent events and puts them back in the pool, up to
 * twenty. Only the pool itself is guarded, by its own lock in create and recycle; the fields of an
 * event in use are not.
 */
package flipboard.toolbox.usage;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Func0;

/**
 * One usage (analytics) event: what was done ({@link EventAction}) where ({@link EventCategory}),
 * with its data, stamped with the facts of the {@link UsageManager} that sends it. Sent as JSON, so
 * the field names are the keys of the upload.
 */
public class UsageEvent {

    public enum ProductType {android, briefing_plus, notification}

    public enum EventAction {
        accept_contributor_invite, activated, associate_board, click, crash_report, create, display, display_error, edit, edit_home,
        enter, exit, favorite, follow, leave_group, like, mute, read_later, reload, report, share, show_less, subscribe,
        swipe, system_notification, tap_action, tap_adds, tap_fast_section_switcher, tap_followers, tap_item_overflow,
        tap_likes, tap_report, tap_show_less, tap_view_on_web, unfavorite, unlike, unsubscribe,
        // profile tabs and community groups
        join_group, tap_groups, tap_magazines
    }

    public enum EventCategory {app, email, firstlaunch, general, item, magazine, profile, push_message, section, social, toc}

    public enum CommonEventData {
        ad_id, ad_type, item_id, item_type, magazine_id, method, nav_from, number_items, page_num, partner_id,
        referring_section_id, section_id, success, target_id, time_spent, type, url, view_count
    }

    public enum MethodEventData {
        anonymous_user, cover, existing_user, favorites_full, group_magazine_invite_accept, home_carousel, new_user,
        overflow_menu, personalize, unknown
    }

    public enum EventDataType {
        add_another_magazine, add_to_home, category_selector, connect, create_account, delete, edit_sources,
        edit_title_description, empty_token, group_magazine_invite_accept, no_network, personalize, private_mag, public_mag,
        remove_from_home, user_cancelled, user_cancelled_smartlock
    }

    /** Gives the manager that stamps and sends the events; set when the app starts. */
    public static Func0<? extends UsageManager> getUsageManager;

    /**
     * Caps the pool: recycle stops adding once it holds this many, and the remaining events are
     * dropped.
     */
    private static final int POOL_SIZE = 20;
    private static final ArrayDeque<UsageEvent> pool = new ArrayDeque<>();

    public String event_category;
    public String event_action;
    public String prod_type;
    public String ver;
    public long userid;
    public String udid;
    public String session_id;
    public String network;
    public String network_operator;
    public String app_mode;
    public String campaign;
    public Boolean from_briefing;
    public String content_guide_edition;
    public String activated_version;
    public String experiments;
    public int utc_offset;
    public long time;
    /**
     * Starts empty for each new event; recycle gives a reused event a fresh map instead of
     * clearing the old one.
     */
    public Map<String, Object> event_data = new HashMap<>();

    public static UsageEvent create(EventAction action, EventCategory category) {
        return create(action, category, null);
    }

    /**
     * A null productType falls back to the manager's product type. With no manager, prod_type is
     * set only when productType is given.
     */
    public static UsageEvent create(EventAction action, EventCategory category, ProductType productType) {
        UsageEvent event;
        synchronized (pool) {
            event = pool.poll();
        }
        if (event == null) {
            event = new UsageEvent();
        }
        event.event_action = action.name();
        event.event_category = category.name();
        event.time = System.currentTimeMillis();
        // The supplier is asked again on every call, so events created before it is set get no
        // session facts from a manager.
        UsageManager manager = getUsageManager != null ? getUsageManager.call() : null;
        if (manager != null) {
            event.prod_type = (productType != null ? productType : manager.getProductType()).name();
            event.ver = manager.getVersion();
            event.userid = manager.getUserId();
            event.udid = manager.getUdid();
            event.session_id = manager.getSessionId();
            event.network = manager.getNetwork();
            event.network_operator = manager.getNetworkOperatorName();
            event.app_mode = manager.getAppMode();
            event.campaign = manager.getReferringCampaign();
            event.from_briefing = manager.getFromBriefing();
            event.content_guide_edition = manager.getContentGuideEdition();
            event.activated_version = manager.getActivatedVersion();
            event.experiments = manager.getRunningExperiments();
            event.utc_offset = manager.getUtcOffsetMinutes();
        } else if (productType != null) {
            event.prod_type = productType.name();
        }
        return event;
    }

    public UsageEvent set(CommonEventData key, Object value) {
        return set(key.name(), value);
    }

    /**
     * Null values are skipped, so an absent key stays absent instead of mapping to null. Enum
     * values are stored by name, e.g. MethodEventData.new_user becomes "new_user". Returns this so
     * calls chain.
     */
    public UsageEvent set(String key, Object value) {
        if (value != null) {
            event_data.put(key, value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
        return this;
    }

    public void submit() {
        submit(false);
    }

    /** Hands the event to the usage manager, and to Firebase too when {@code toFirebase}. */
    public void submit(boolean toFirebase) {
        UsageManager manager = getUsageManager != null ? getUsageManager.call() : null;
        // Without a manager the event is not sent anywhere.
        if (manager != null) {
            manager.submit(this, toFirebase);
        }
    }

    /** Returns sent events to the pool that {@link #create} takes from. */
    public static void recycle(List<UsageEvent> events) {
        // Stops at the first event that would grow the pool past POOL_SIZE. For example, with 18
        // pooled and 5 given, two are kept and three are dropped.
        synchronized (pool) {
            for (UsageEvent event : events) {
                if (pool.size() >= POOL_SIZE) {
                    return;
                }
                // Only these three fields are reset here; create overwrites the action, category
                // and time, and the manager's facts when it has one.
                event.event_data = new HashMap<>();
                event.userid = 0;
                event.from_briefing = null;
                pool.add(event);
            }
        }
    }
}
