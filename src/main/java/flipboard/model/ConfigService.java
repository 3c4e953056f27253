/*
 * Holds one service's settings as read from the services config, chiefly the HTML shown for each
 * sign-in and subscription state on phones and tablets. Each per-state accessor takes whether the
 * user may subscribe and goes through offer, which puts the subscription-not-allowed HTML in place
 * of the state's own text when that flag is false. Callers pick a state and a device and get back
 * one HTML string.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * A service the app can sign in to or read from, as described by the services config file.
 */
public class ConfigService extends BaseModel {
    public String id;
    public String name;
    public boolean fromServer;
    public List<String> contentDomainURLs;
    public String authenticationUserNameKey;
    public String authenticationEndPoint;
    public String subsectionMethodName;
    public boolean isSubscriptionService;
    public boolean newestCommentsFirst;
    public String icon32URL;
    public String iconAttributionGrayURL;
    public String pastTenseShareAlertTitle;
    /**
     * Unlike the device-specific state texts, this one has no accessor taking the subscribe flag,
     * so it is read directly and never replaced by the not-allowed text.
     */
    public String stateNonAuthenticatedHTML;
    public String stateNonAuthenticatedSmartphoneHTML;
    public String stateNonAuthenticatedTabletHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneHTML;
    public String stateAuthenticatedNonSubscriberTabletHTML;
    public String stateAuthenticatedNonEntitledSmartphoneHTML;
    public String stateAuthenticatedNonEntitledTabletHTML;
    /** Shown instead of the subscription offers where subscribing is not allowed. */
    public String stateSubscriptionNotAllowedHTML;

    /**
     * Returns html unchanged when subscribing is allowed, else the not-allowed text even if that
     * is null; e.g. offer(x, false) gives stateSubscriptionNotAllowedHTML whatever x is.
     */
    private String offer(String html, boolean allowedToSubscribe) {
        return allowedToSubscribe ? html : stateSubscriptionNotAllowedHTML;
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean allowedToSubscribe) {
        return offer(stateNonAuthenticatedSmartphoneHTML, allowedToSubscribe);
    }

    public String stateNonAuthenticatedTabletHTML(boolean allowedToSubscribe) {
        return offer(stateNonAuthenticatedTabletHTML, allowedToSubscribe);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean allowedToSubscribe) {
        return offer(stateAuthenticatedNonSubscriberSmartphoneHTML, allowedToSubscribe);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean allowedToSubscribe) {
        return offer(stateAuthenticatedNonSubscriberTabletHTML, allowedToSubscribe);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean allowedToSubscribe) {
        return offer(stateAuthenticatedNonEntitledSmartphoneHTML, allowedToSubscribe);
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean allowedToSubscribe) {
        return offer(stateAuthenticatedNonEntitledTabletHTML, allowedToSubscribe);
    }

    public String pastTenseShareAlertTitle() {
        return pastTenseShareAlertTitle;
    }

    /** The name the service goes by in menus ("Save to <name>"). */
    public String displayName() {
        // Falls back to the id when no name was configured; null only when both are null.
        return name != null ? name : id;
    }
}
