/*
 * Holds one linked account parsed from JSON, with accessors over its fields. Equality and hash use
 * only the service name and user id, so two objects for one account match whatever else differs.
 * The profile getter builds a Profile lazily from the top-level description, and the image pair
 * converts between an Image object and a URL.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * One of the user's accounts on a service (the app's own, a social network, a read-later service).
 */
public class UserService extends BaseModel {
    public String service;
    public String userid;
    public String name;
    public String screenname;
    public String email;
    public boolean confirmedEmail;
    public Image profileImage;
    public String description;
    public Profile profile;
    public List<WebLink> links;
    public boolean allowedToSubscribe;
    public boolean isSubscriber;
    public boolean isEntitled;
    public String subscriptionType;

    public static class Profile extends BaseModel {
        public String description;
    }

    public String getService() {
        return service;
    }

    public String getUserid() {
        return userid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScreenname() {
        return screenname;
    }

    public void setScreenname(String screenname) {
        this.screenname = screenname;
    }

    public String getEmail() {
        return email;
    }

    /** The URL of the profile picture. */
    public String getProfileImage() {
        return profileImage != null ? profileImage.getImage() : null;
    }

    public void setProfileImage(String url) {
        profileImage = url != null ? new Image(url) : null;
    }

    /**
     * Builds the Profile on the first call, only when none was parsed and a top-level description
     * exists; later calls return that same object, so a description set afterwards is not copied
     * in.
     */
    public Profile getProfile() {
        if (profile == null && description != null) {
            profile = new Profile();
            profile.description = description;
        }
        return profile;
    }

    public boolean isSubscriber() {
        return isSubscriber;
    }

    public boolean isEntitled() {
        return isEntitled;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public List<WebLink> getLinks() {
        return links;
    }

    public boolean getAllowedToSubscribe() {
        return allowedToSubscribe;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserService)) {
            return false;
        }
        UserService other = (UserService) o;
        // Compares the joined key "service:userid"; a null field joins as the text null, so two
        // objects with both fields null are equal.
        return (service + ":" + userid).equals(other.service + ":" + other.userid);
    }

    @Override
    public int hashCode() {
        return (service + ":" + userid).hashCode();
    }
}
