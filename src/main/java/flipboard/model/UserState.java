package flipboard.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.json.BaseModel;
import flipboard.json.JsonSerializer;

/**
 * The user's synced state (table of contents, mutes, hidden items, settings) with its revision, as
 * stored in the userstate table and exchanged with the server (getState/putState).
 */
public class UserState extends BaseModel {
    public boolean success;
    public String errormessage;
    public long userid;
    /** The new revision a putState reply reports. */
    public int revision;
    public State state;
    /** The server's counters for the user (the userInfo reply's userState). */
    public Map<String, Object> statistics;

    public static class State extends BaseModel {
        public Data data;
        public int revision;
        /** Set by the server when a put changed nothing; set back to false by local changes. */
        public boolean unmodified;
    }

    public static class Data extends BaseModel {
        public List<TocSection> tocSections = new ArrayList<>();
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<MutedAuthor> mutedAuthors = new ArrayList<>();
        public List<String> hiddenURLs = new ArrayList<>();
        public String rateMeReply;
        public List<String> emailAddressesForBugReporting;
        public String prominenceOverrideType;
        public Map<String, Boolean> pushNotificationSettings;
        public List<String> selectedShareServices;

        public List<MutedAuthor> getMutedAuthors() {
            if (mutedAuthors == null) {
                mutedAuthors = new ArrayList<>();
            }
            return mutedAuthors;
        }
    }

    public static class MutedAuthor extends BaseModel {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;

        /** The same author: same service, and the same id (or, without ids, the same username). */
        boolean matches(MutedAuthor other) {
            if (serviceName == null ? other.serviceName != null : !serviceName.equals(other.serviceName)) {
                return false;
            }
            if (authorID != null || other.authorID != null) {
                return authorID != null && authorID.equals(other.authorID);
            }
            return authorUsername != null && authorUsername.equals(other.authorUsername);
        }
    }

    public UserState() {
    }

    /** The state the server sent with the user's info. */
    public UserState(UserInfo info) {
        UserState sent = info.states != null && !info.states.isEmpty() ? info.states.get(0) : null;
        success = info.success;
        errormessage = info.errormessage;
        userid = info.userid;
        state = sent != null ? sent.state : null;
        statistics = info.userState;
    }

    /**
     * A new state of user {@code uid} to be uploaded: the previous state's data and revision, with
     * an empty table of contents that the caller fills.
     */
    public UserState(long uid, UserState previous) {
        userid = uid;
        state = new State();
        state.data = new Data();
        if (previous != null && previous.state != null) {
            state.revision = previous.state.revision;
            Data old = previous.state.data;
            if (old != null) {
                state.data.mutedSourceDomains = old.mutedSourceDomains;
                state.data.mutedAuthors = old.mutedAuthors;
                state.data.hiddenURLs = old.hiddenURLs;
                state.data.rateMeReply = old.rateMeReply;
                state.data.emailAddressesForBugReporting = old.emailAddressesForBugReporting;
                state.data.prominenceOverrideType = old.prominenceOverrideType;
                state.data.pushNotificationSettings = old.pushNotificationSettings;
                state.data.selectedShareServices = old.selectedShareServices;
            }
            statistics = previous.statistics;
        }
    }

    public int getRevision() {
        return state == null ? revision : state.revision;
    }

    /** True when the server sent no state. */
    public boolean empty() {
        return state == null || state.data == null;
    }

    private Data data() {
        if (state == null) {
            state = new State();
        }
        if (state.data == null) {
            state.data = new Data();
        }
        return state.data;
    }

    public void addSection(TocSection section) {
        data().tocSections.add(section);
    }

    /** Adds the authors not muted yet; true when any was added. */
    public boolean muteAuthors(List<MutedAuthor> authors) {
        boolean modified = false;
        for (MutedAuthor author : authors) {
            if (!isAuthorMuted(author)) {
                data().getMutedAuthors().add(author);
                modified = true;
            }
        }
        if (modified) {
            state.unmodified = false;
        }
        return modified;
    }

    /** Removes the given authors; true when any was muted. */
    public boolean unmuteAuthors(List<MutedAuthor> authors) {
        boolean modified = false;
        List<MutedAuthor> muted = data().getMutedAuthors();
        for (MutedAuthor author : authors) {
            for (int i = muted.size() - 1; i >= 0; i--) {
                if (muted.get(i).matches(author)) {
                    muted.remove(i);
                    modified = true;
                }
            }
        }
        if (modified) {
            state.unmodified = false;
        }
        return modified;
    }

    public boolean isAuthorMuted(MutedAuthor author) {
        if (state == null || state.data == null) {
            return false;
        }
        for (MutedAuthor muted : state.data.getMutedAuthors()) {
            if (muted.matches(author)) {
                return true;
            }
        }
        return false;
    }

    public boolean isHiddenURL(String url) {
        return state != null && state.data != null && state.data.hiddenURLs != null && state.data.hiddenURLs.contains(url);
    }

    /** Hides the item with this source URL; true when it was not hidden yet. */
    public boolean addHiddenURL(String url) {
        Data data = data();
        if (data.hiddenURLs == null) {
            data.hiddenURLs = new ArrayList<>();
        }
        if (data.hiddenURLs.contains(url)) {
            return false;
        }
        data.hiddenURLs.add(url);
        state.unmodified = false;
        return true;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        return state == null || state.data == null ? null : state.data.pushNotificationSettings;
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        data().pushNotificationSettings = settings == null ? null : new HashMap<>(settings);
        state.unmodified = false;
    }

    public List<String> getSelectedShareServices() {
        return state == null || state.data == null ? null : state.data.selectedShareServices;
    }

    @Override
    public String toString() {
        return JsonSerializer.toJson(this);
    }
}
