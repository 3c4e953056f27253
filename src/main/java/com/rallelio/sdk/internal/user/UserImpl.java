/*
 * Keeps one shared user record whose name and email are buffered in memory until a secure store is
 * attached, then kept as JSON under one of two store keys. Setters go through updateUserProfile,
 * which writes to cachedUserProfile while no store exists; the first getInstance call with a
 * non-null store attaches it and replays the buffered fields into the publisher profile.
 * savePersonalData merges a flat map of dotted keys into a second, personal profile. getProfile
 * prefers the personal profile over the publisher one, and the getters fall back to the buffer
 * only when getProfile yields null.
 */
package com.rallelio.sdk.internal.user;

import com.rallelio.sdk.internal.ButtonPrivate;
import com.rallelio.sdk.internal.secure.SecureStore;
import com.rallelio.sdk.user.User;

import java.util.Map;

public class UserImpl implements User {

    static final String PUBLISHER_USER_PROFILE_KEY = "btn_user_profile";
    static final String PERSONAL_USER_PROFILE_KEY = "btn_personal_user_profile";

    static UserImpl instance;

    private SecureStore secureStore;
    private boolean isAutofillEnabled = false;
    private UserProfile cachedUserProfile = new UserProfile();

    /**
     * Only the first non-null store is kept; later calls with another store still return the
     * instance bound to the first one. Calls with null return the instance without a store, so
     * setters keep buffering.
     */
    public static synchronized UserImpl getInstance(final SecureStore secureStore) {
        if (instance == null) {
            // First call
            instance = new UserImpl();
        }

        // The store must be assigned before saveCachedValues runs, because each setter checks
        // secureStore for null; in the other order the replay would only rewrite the buffer.
        if (instance.secureStore == null && secureStore != null) {
            // Attach the provided secure store
            instance.secureStore = secureStore;

            // Store latest cached values
            instance.saveCachedValues();
        }

        return instance;
    }

    @Override
    public void setIdentifier(String userIdentifier) {
        // The identifier is not kept in this object; it is handed to the object returned by
        // ButtonPrivate.getButton().
        ButtonPrivate.getButton().setUserIdentifier(userIdentifier);
    }

    @Override
    public void setAutofillEnabled(boolean newValue) {
        // Held only in memory and never written to the store.
        isAutofillEnabled = newValue;
    }

    @Override
    public void setFirstName(final String firstName) {
        updateUserProfile("first_name", PUBLISHER_USER_PROFILE_KEY, firstName);
    }

    @Override
    public void setLastName(final String lastName) {
        updateUserProfile("last_name", PUBLISHER_USER_PROFILE_KEY, lastName);
    }

    @Override
    public void setEmail(final String email) {
        updateUserProfile("email", PUBLISHER_USER_PROFILE_KEY, email);
    }

    /**
     * Needs an attached store, since secureStore is used here without a null check. Each field
     * takes the map's value when its key is present, even if that value is null, and otherwise
     * keeps the stored personal value.
     */
    public void savePersonalData(Map<String, String> data) {
        UserProfile profile = new UserProfile();

        UserProfile oldProfile;
        if (secureStore.has(PERSONAL_USER_PROFILE_KEY)) {
            oldProfile = UserProfile.fromJson(secureStore.retrieve(PERSONAL_USER_PROFILE_KEY));
        } else {
            oldProfile = new UserProfile();
        }

        // Example: with data holding only PersonalDetails.FirstName set to Ann and a stored last
        // name of Lee, the saved profile has first name Ann and last name Lee.
        profile.setFirstName(data.containsKey("PersonalDetails.FirstName")
                ? data.get("PersonalDetails.FirstName")
                : oldProfile.getFirstName());
        profile.setLastName(data.containsKey("PersonalDetails.LastName")
                ? data.get("PersonalDetails.LastName")
                : oldProfile.getLastName());

        profile.setEmail(data.containsKey("ContactDetails.Emails.Email.Address")
                ? data.get("ContactDetails.Emails.Email.Address")
                : oldProfile.getEmail());
        profile.setAddressLineOne(data.containsKey("AddressDetails.PostalAddress.AddressLine1")
                ? data.get("AddressDetails.PostalAddress.AddressLine1")
                : oldProfile.getAddressLineOne());
        profile.setAddressLineTwo(data.containsKey("AddressDetails.PostalAddress.AddressLine2")
                ? data.get("AddressDetails.PostalAddress.AddressLine2")
                : oldProfile.getAddressLineTwo());
        // The Suburb entry fills the city field and AdministrativeArea fills the state field.
        profile.setCity(data.containsKey("AddressDetails.PostalAddress.Suburb")
                ? data.get("AddressDetails.PostalAddress.Suburb")
                : oldProfile.getCity());
        profile.setState(data.containsKey("AddressDetails.PostalAddress.AdministrativeArea")
                ? data.get("AddressDetails.PostalAddress.AdministrativeArea")
                : oldProfile.getState());
        profile.setPostalCode(data.containsKey("AddressDetails.PostalAddress.PostalCode")
                ? data.get("AddressDetails.PostalAddress.PostalCode")
                : oldProfile.getPostalCode());
        profile.setCountry(data.containsKey("AddressDetails.PostalAddress.Country")
                ? data.get("AddressDetails.PostalAddress.Country")
                : oldProfile.getCountry());

        // The whole merged profile replaces whatever JSON was under the personal key.
        secureStore.save(PERSONAL_USER_PROFILE_KEY, profile.toJson());
    }

    /**
     * getLastName and getEmail below follow the same pattern: store data first, then the in-memory
     * buffer.
     */
    public String getFirstName() {
        UserProfile profile = getProfile();
        if (profile == null) {
            return cachedUserProfile.getFirstName();
        } else {
            return profile.getFirstName();
        }
    }

    public String getLastName() {
        UserProfile profile = getProfile();
        if (profile == null) {
            return cachedUserProfile.getLastName();
        } else {
            return profile.getLastName();
        }
    }

    public String getEmail() {
        UserProfile profile = getProfile();
        if (profile == null) {
            return cachedUserProfile.getEmail();
        } else {
            return profile.getEmail();
        }
    }

    public boolean isAutofillEnabled() {
        return isAutofillEnabled;
    }

    /**
     * Changes one field by reading the stored JSON, setting the field and writing all of it back.
     * Null or empty JSON, or a parse that gives null, starts from an empty profile, so only the
     * new field is saved.
     */
    private void updateUserProfile(String key, String profileKey, String newValue) {
        if (secureStore == null) {
            setJsonFieldValue(cachedUserProfile, key, newValue);
            return;
        }

        String json = secureStore.retrieve(profileKey);
        UserProfile profile;
        if (json == null || json.isEmpty()) {
            profile = new UserProfile();
        } else {
            profile = UserProfile.fromJson(json);
        }

        if (profile == null) {
            profile = new UserProfile();
        }
        setJsonFieldValue(profile, key, newValue);
        secureStore.save(profileKey, profile.toJson());
    }

    private void setJsonFieldValue(final UserProfile profile,
                                   final String key,
                                   final String newValue) {
        // An unrecognised key matches no case and leaves the profile unchanged.
        switch (key) {
            case "first_name":
                profile.setFirstName(newValue);
                break;
            case "last_name":
                profile.setLastName(newValue);
                break;
            case "email":
                profile.setEmail(newValue);
                break;
        }
    }

    /**
     * Only non-null fields are replayed, each through its setter, so each one causes its own read
     * and write of the publisher profile.
     */
    private void saveCachedValues() {
        if (cachedUserProfile.getFirstName() != null) {
            setFirstName(cachedUserProfile.getFirstName());
        }

        if (cachedUserProfile.getLastName() != null) {
            setLastName(cachedUserProfile.getLastName());
        }

        if (cachedUserProfile.getEmail() != null) {
            setEmail(cachedUserProfile.getEmail());
        }
    }

    public boolean hasPersonalData() {
        return secureStore != null && secureStore.has(PERSONAL_USER_PROFILE_KEY);
    }

    public boolean hasPublisherData() {
        return secureStore != null && secureStore.has(PUBLISHER_USER_PROFILE_KEY);
    }

    /**
     * Profiles are not merged field by field: if the personal JSON is non-empty it wins entirely.
     * For example, a personal profile holding only an address returns a null first name even when
     * the publisher profile has one.
     */
    public UserProfile getProfile() {
        if (secureStore == null) {
            return null;
        }

        // Check for personal data first
        String personalProfileJson = secureStore.retrieve(PERSONAL_USER_PROFILE_KEY);
        if (personalProfileJson != null && !personalProfileJson.isEmpty()) {
            UserProfile personalProfile = UserProfile.fromJson(personalProfileJson);
            return personalProfile;
        }
        // Check for publisher data if personal data is missing
        String publisherProfileJson = secureStore.retrieve(PUBLISHER_USER_PROFILE_KEY);
        if (publisherProfileJson != null && !publisherProfileJson.isEmpty()) {
            UserProfile publisherProfile = UserProfile.fromJson(publisherProfileJson);
            return publisherProfile;
        }

        return null;
    }
}
