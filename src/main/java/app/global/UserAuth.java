/*
 * Sends a username and password to the auth path and stores the verdict in Global.userAuth before
 * the callback runs. "status" is read with getString, so an answer without it goes to onError and
 * leaves the previous Global.userAuth untouched. The expiry fields are read leniently, and they
 * can be overwritten through the setters after parsing.
 */
package app.global;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The backend's verdict on an account: OK, FirstUse, Expired, or anything else for a wrong name or password. */
public class UserAuth {
    private final String status;
    private int expireAt;
    private String firstLogin;
    private String expireDate;
    private String expireTime;

    private UserAuth(String status, int expireAt, String firstLogin, String expireDate, String expireTime) {
        this.status = status;
        this.expireAt = expireAt;
        this.firstLogin = firstLogin;
        this.expireDate = expireDate;
        this.expireTime = expireTime;
    }

    public static void auth(Context context, VolleyCallback cb, String username, String password) {
        Map<String, String> params = new HashMap<>();
        // Both values are sent as given; this method does not check for empty input.
        params.put("username", username);
        params.put("password", password);
        // optInt gives 0 and optString gives an empty string for absent keys, so a missing
        // expireAt cannot be told apart from a real 0.
        Global.post(context, "auth", params, json -> Global.userAuth = new UserAuth(json.getString("status"),
                json.optInt("expireAt"), json.optString("firstLogin"), json.optString("expireDate"), json.optString("expireTime")), cb);
    }

    public String getStatus() {
        return status;
    }

    public int getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(int expireAt) {
        this.expireAt = expireAt;
    }

    public void setFirstLogin(String firstLogin) {
        this.firstLogin = firstLogin;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }
}
