package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.json.BaseModel;

/**
 * The user's account facts as the server sends them (login, userInfo, profile updates).
 */
public class UserInfo extends BaseModel {
    public boolean success;
    public int errorcode;
    public String errormessage;
    public LoginDetails loginDetails;
    public Map<String, Object> experiments;
    /** Some replies carry the user's info one level down. */
    public UserInfo userInfo;
    public long userid;
    public boolean hasToc;
    public boolean privateProfile;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;
    public List<Magazine> magazines;
    /** The user's counters; kept with the user state as its statistics. */
    public Map<String, Object> userState;
    /** The user's synced states the server sends with the info (states=user). */
    public List<UserState.State> states;

    public static class LoginDetails extends BaseModel {
        public int error;
    }

    /** The info itself: the nested one when the reply has it. */
    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }

    /** True when the reply holds no user. */
    public boolean empty() {
        return userid == 0 && (myServices == null || myServices.isEmpty());
    }
}
