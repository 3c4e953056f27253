package com.rallelio.sdk.internal.user;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * Stand-in for the purchase-path SDK's user profile (not in the first commit): name, email and
 * shipping address, stored as JSON, compared by value.
 */
public class UserProfile {

    private String firstName;
    private String lastName;
    private String email;
    private String addressLineOne;
    private String addressLineTwo;
    private String city;
    private String state;
    private String postalCode;
    private String country;

    /** Null when the string is not a JSON object. */
    public static UserProfile fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            UserProfile profile = new UserProfile();
            profile.firstName = o.optString("first_name", null);
            profile.lastName = o.optString("last_name", null);
            profile.email = o.optString("email", null);
            profile.addressLineOne = o.optString("address_line_one", null);
            profile.addressLineTwo = o.optString("address_line_two", null);
            profile.city = o.optString("city", null);
            profile.state = o.optString("state", null);
            profile.postalCode = o.optString("postal_code", null);
            profile.country = o.optString("country", null);
            return profile;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("first_name", firstName);
            o.putOpt("last_name", lastName);
            o.putOpt("email", email);
            o.putOpt("address_line_one", addressLineOne);
            o.putOpt("address_line_two", addressLineTwo);
            o.putOpt("city", city);
            o.putOpt("state", state);
            o.putOpt("postal_code", postalCode);
            o.putOpt("country", country);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getAddressLineOne() { return addressLineOne; }
    public void setAddressLineOne(String addressLineOne) { this.addressLineOne = addressLineOne; }
    public String getAddressLineTwo() { return addressLineTwo; }
    public void setAddressLineTwo(String addressLineTwo) { this.addressLineTwo = addressLineTwo; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UserProfile)) {
            return false;
        }
        UserProfile p = (UserProfile) other;
        return Objects.equals(firstName, p.firstName) && Objects.equals(lastName, p.lastName)
                && Objects.equals(email, p.email) && Objects.equals(addressLineOne, p.addressLineOne)
                && Objects.equals(addressLineTwo, p.addressLineTwo) && Objects.equals(city, p.city)
                && Objects.equals(state, p.state) && Objects.equals(postalCode, p.postalCode)
                && Objects.equals(country, p.country);
    }

    @Override
    public int hashCode() {
        return Objects.hash(firstName, lastName, email, addressLineOne, addressLineTwo, city, state,
                postalCode, country);
    }
}
