package com.rallelio.sdk.user;

/**
 * Stand-in for the purchase-path SDK's user interface (com.rallelio.sdk.user.User, not in the
 * first commit), which UserImpl implements.
 */
public interface User {
    void setIdentifier(String userIdentifier);

    void setAutofillEnabled(boolean enabled);

    void setFirstName(String firstName);

    void setLastName(String lastName);

    void setEmail(String email);
}
